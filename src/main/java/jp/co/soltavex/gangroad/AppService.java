/*
 * Service that receives the forwarded billing intents in onStart and routes each action in
 * handleCommand, either to a request object or to local purchase processing. Requests wait in the
 * static pendingRequests queue. drainRequests takes ready requests from the front, binds to the
 * Market billing service when it meets one that is not ready, and stops the service once the queue
 * empties. Each new connection triggers another drain. RESPONSE_CODE results are matched to their
 * request through requestCallbacks.
 */
package jp.co.soltavex.gangroad;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This is the main Service that talks to Android Market.
 */
public class AppService extends Service implements ServiceConnection {

    // Maps request ids to the requests waiting for a response
    private static HashMap requestCallbacks = new HashMap();
    /**
     * Static, so it is shared by all instances and survives the service being stopped.
     * drainRequests only peeks at and removes its head.
     */
    static LinkedList pendingRequests = new LinkedList();
    /**
     * -1 means no request. AppReceiver compares incoming request ids with this value.
     */
    public static long requestId = -1;

    public void attach(Context context) {
        // Gives an AppService built directly with new a Context, which it needs before calling
        // bindService or unbindService.
        this.attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        this.handleCommand(intent, startId);
    }

    // This is the entry point for all the incoming requests
    public void handleCommand(Intent intent, int startId) {
        // A null intent returns without calling stopSelf.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.i("AppService", "handleCommand() action: " + action);
        if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
            this.confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
        } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // The single notification id is wrapped in a one-element array.
            this.requestPurchaseInfo(startId, new String[] {notifyId});
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            this.processPurchaseData(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code", BillingResult.RESULT_ERROR.ordinal());
            this.handleResponse(requestId, BillingResult.fromIndex(responseCodeIndex));
        }
    }

    // Binds to the Market billing service
    final boolean bindBillingService() {
        try {
            Log.i("AppService", "binding to Market billing service");
            // A true result only means the bind was accepted. Draining resumes when
            // onServiceConnected runs.
            boolean bindResult = this.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
            if (bindResult) {
                return true;
            }
            Log.e("AppService", "Could not bind to service.");
        } catch (SecurityException e) {
            Log.e("AppService", "Security exception: " + e);
        }
        return false;
    }

    public boolean checkBillingSupported() {
        return new CheckSupportedRequest(this).enqueue();
    }

    private boolean confirmNotifications(int startId, String[] notifyId) {
        return new ConfirmNotificationsRequest(this, startId, notifyId).enqueue();
    }

    // This is called when we receive a IN_APP_NOTIFY broadcast from Market.
    private boolean requestPurchaseInfo(int startId, String[] notifyId) {
        return new GetPurchaseInformationRequest(this, startId, notifyId).enqueue();
    }

    // This is called when we receive a PURCHASE_STATE_CHANGED broadcast from Market.
    private void processPurchaseData(int startId, String signedData, String signature) {
        // A null result means nothing is dispatched or confirmed.
        ArrayList params = PurchaseVerifier.verifyPurchase(signedData, signature);
        if (params != null) {
            ArrayList confirmedNotifs = new ArrayList();
            Iterator iter = params.iterator();
            while (iter.hasNext()) {
                VerifiedPurchase data = (VerifiedPurchase)iter.next();
                // Purchases without a notification id are still dispatched but are not confirmed.
                if (data.notificationId != null) {
                    confirmedNotifs.add(data.notificationId);
                }
                IntentSenderDispatcher.dispatchAsync(this, data.purchaseState, data.productId, data.orderId, data.purchaseTime, data.developerPayload);
            }
            if (!confirmedNotifs.isEmpty()) {
                String[] confirmList = new String[confirmedNotifs.size()];
                confirmedNotifs.toArray(confirmList);
                // All collected ids are confirmed in one request under the same startId.
                this.confirmNotifications(startId, confirmList);
            }
        }
    }

    // Delivers a RESPONSE_CODE result to the matching request
    private void handleResponse(long requestId, BillingResult responseCode) {
        // requestId is boxed to Long, so entries must be stored under Long keys to be found.
        BillingRequest billingRequest = (BillingRequest)requestCallbacks.get(requestId);
        if (billingRequest != null) {
            Log.d("AppService", billingRequest.getClass().getSimpleName() + ": " + responseCode);
            billingRequest.onResult(responseCode);
        }
        // The entry is removed even when no request matched, so each id is answered at most once.
        requestCallbacks.remove(requestId);
    }

    // Runs queued requests; binds again if one is not ready, stops the service when the queue is empty
    private void drainRequests() {
        // Example: ready requests with ids 3 and then 5, followed by an empty queue, leave
        // lastStartId at 5, so stopSelf(5) runs. If the queue is empty from the start, the service
        // is not stopped.
        int lastStartId = -1;
        while (true) {
            BillingRequest request = (BillingRequest)pendingRequests.peek();
            if (request == null) {
                if (lastStartId >= 0) {
                    Log.i("AppService", "stopping service, startId: " + lastStartId);
                    this.stopSelf(lastStartId);
                }
                return;
            }
            if (!request.isReady()) {
                // The first request that is not ready stays at the head and ends the loop. Later
                // requests wait behind it.
                break;
            }
            pendingRequests.remove();
            if (lastStartId < request.getRequestId()) {
                lastStartId = request.getRequestId();
            }
        }
        // Reached only through the break above, so binding happens only when a request is waiting.
        this.bindBillingService();
    }

    // This is called when the service has been connected to the MarketBillingService
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("AppService", "Billing service connected");
        this.drainRequests();
    }

    // This is called when the service has been disconnected from the MarketBillingService
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Nothing is reset here. Queued requests remain until the next connection drains them.
        Log.w("AppService", "Billing service disconnected");
    }

    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when this service is not bound, so
            // that case is ignored.
            this.unbindService(this);
        } catch (IllegalArgumentException e) {}
    }

}
