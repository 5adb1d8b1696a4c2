/*
 * Receives the three Market billing broadcasts and relays each one to AppService as an explicit
 * service intent with the same extras. For purchase data whose nonce PurchaseVerifier recognises,
 * it also schedules a delayed task. handlePurchaseData takes the first order of the signed data
 * and reports it to the app's server through sendPurchaseRequest. On an accepted result it matches
 * the developer payload against MainActivity.pendingItems, marks the order completed, broadcasts a
 * page reload and records the price. Failures schedule a RetryScheduler and set the static
 * hasError flag, which a later completed purchase clears.
 */
package jp.co.soltavex.gangroad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.soltavex.gangroad.dao.InfoDao;
import jp.co.soltavex.gangroad.dao.OrderDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.DeviceInfo;

public class AppReceiver extends BroadcastReceiver {

    /**
     * Shared by every receiver instance. It becomes true whenever a retry is scheduled and false
     * after a completed purchase; it is left as it was when the payload is unmatched or the
     * purchase state is not "0".
     */
    public static boolean hasError = false;

    private void enableStrictMode() {
        // Detects every thread-policy violation on the calling thread but only logs it, so nothing
        // is thrown or killed.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The policy is set again on each broadcast, only on API levels above 9.
        if (Build.VERSION.SDK_INT > 9) {
            enableStrictMode();
        }
        String action = intent.getAction();
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            // Forwarding happens before any parsing, so AppService gets the data even when the
            // JSON or nonce below is unreadable.
            this.forwardPurchaseData(context, signedData, signature);
            try {
                JSONObject json = new JSONObject(signedData);
                String nonceStr = json.getString("nonce");
                // A non-numeric or missing nonce throws here and is swallowed by the empty catch,
                // so no delayed task is scheduled.
                long nonce = Long.parseLong(nonceStr);

                // Only data with a nonce known to PurchaseVerifier gets the delayed task, which is
                // handed this receiver instance.
                if (PurchaseVerifier.isKnownNonce(nonce)) {
                    DelayedTaskHelper task = new DelayedTaskHelper(AppReceiver.this);
                    task.schedule(context, signedData, signature);
                }
            } catch (Exception e1) {
            }
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            Log.i("AppReceiver", "notifyId: " + notifyId);
            this.forwardNotification(context, notifyId);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // Defaults to -1 when the extra is absent, the same default AppService uses.
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing response code falls back to RESULT_ERROR's ordinal.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    BillingResult.RESULT_ERROR.ordinal());
            if (AppService.requestId == requestId && responseCodeIndex != 0
                    && BillingResult.fromIndex(responseCodeIndex) !=
                        BillingResult.RESULT_USER_CANCELED) {
            }
            if (BillingResult.fromIndex(responseCodeIndex) == BillingResult.RESULT_USER_CANCELED) {
            }

            // The response code is forwarded in every case, whatever the checks above found.
            this.forwardResponseCode(context, requestId, responseCodeIndex);
        } else {
            Log.w("AppReceiver", "unexpected action: " + action);
        }
    }

    /**
     * This is called when we receive a PURCHASE_STATE_CHANGED broadcast from Market.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the signedData
     */
    private synchronized void forwardPurchaseData(Context context, String signedData, String signature) {
        // setClass makes the intent reach AppService only. The action is kept so that
        // handleCommand routes it to processPurchaseData.
        Intent purchaseIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        purchaseIntent.setClass(context, AppService.class);
        purchaseIntent.putExtra("inapp_signed_data", signedData);
        purchaseIntent.putExtra("inapp_signature", signature);
        context.startService(purchaseIntent);
    }

    /**
     * Synchronized, so calls on the same receiver instance run one at a time. Any JSON or other
     * exception is logged by the outer catch and ends the call without a retry.
     */
    public synchronized void handlePurchaseData(Context context, String signedData) {
        try {
            JSONObject json = new JSONObject(signedData);
            String nonceStr = json.getString("nonce");
            JSONArray jsonArray = json.getJSONArray("orders");
            // An empty orders array or an empty nonce ends the call silently. A missing "orders"
            // or "nonce" key throws and reaches the outer catch.
            if (jsonArray != null
                    && jsonArray.length() > 0
                    && nonceStr != null
                    && !"".equals(nonceStr)) {
                JSONObject oneOrder = jsonArray.getJSONObject(0); // only the first order is processed.
                String orderId = oneOrder.getString("orderId");
                String purchaseState = oneOrder.getString("purchaseState");
                String productId = oneOrder.getString("productId");
                String packageName = oneOrder.getString("packageName");
                String developerPayload = oneOrder.getString("developerPayload");
                MainActivity.isActive = true;
                // Orders for another package name are ignored without a toast.
                if (packageName.equals(context.getPackageName())) {
                    // Only purchaseState "0" is reported to the server; any other state just shows
                    // a failure toast.
                    if ("0".equals(purchaseState)) {
                        OrderDao orderDao = new OrderDao();
						PurchaseInfo info = new PurchaseInfo();
                        info.orderId = orderId;
                        info.productId = productId;
                        // The map holds json_result_key for a 2xx body or connection_error_key for
                        // a failed status or timeout. It can also be empty after other I/O errors.
                        HashMap map = this.sendPurchaseRequest(context, orderId, productId);
                        // A connection failure stops processing here. The order is left for
                        // RetryScheduler with the same developer payload.
                        if(map.get("connection_error_key") != null){
							RetryScheduler task = new RetryScheduler(AppReceiver.this);
							task.scheduleRetry(info,context, developerPayload);
							hasError = true;
                            return;}

                        String result = AppUtils.getCheckResult((String)map.get("json_result_key"));
                        if(result == null || "".equals(result)){
							RetryScheduler task = new RetryScheduler(AppReceiver.this);
							task.scheduleRetry(info,context, developerPayload);
							hasError = true;
                            return;}

						// "0" and "100" are both treated as success. "200" and any other non-empty
						// value fall through to a retry.
						if ("0".equals(result) || "100".equals(result)) {
							boolean payloadFound = false;
							// Example: with pendingItems [12, 34] and payload "34", index 1
							// matches and is removed. The break then ends the loop, so removing
							// during iteration skips nothing.
							for(int i = 0 ; i < MainActivity.pendingItems.size(); i++) {
								AppLog.debug("---purchase send devpay info---", "send0" + i + ":" + MainActivity.pendingItems.get(i));
								AppLog.debug("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(developerPayload));
								if (developerPayload.equals(Integer.toString(MainActivity.pendingItems.get(i)))) {
									MainActivity.pendingItems.remove(i);
									payloadFound = true;
									AppLog.debug("----purchase devloperPayload check----", "find devpayload!!");
									break;
								}
							}
							// An unmatched payload returns without marking the order, without a
							// toast and without a retry.
							if(!payloadFound) {
									AppLog.debug("----purchase devloperPayload check----", "illegal devpayload!!");
									return;
							}
							AppLog.debug("AppReceiver",  "kakin ok");
							// The order is marked completed before the reload broadcast, so the
							// reloaded page can see it.
							orderDao.markCompleted(context, orderId);
							this.notifyPageLoad(context);
							Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();
                            // A failure while recording the price is only printed, so hasError is
                            // still cleared below.
                            try {
                                recordPurchase(context, productId); }
                            catch (Exception e) {
                                e.printStackTrace();}
                            hasError = false;

                        } else if("200".equals(result)){
                        	AppLog.debug("AppReceiver",  "kakin NG");
							RetryScheduler task = new RetryScheduler(AppReceiver.this);
							task.scheduleRetry(info,context, developerPayload);
							hasError = true;
                        } else  {
							RetryScheduler task = new RetryScheduler(AppReceiver.this);
							task.scheduleRetry(info,context, developerPayload);
							hasError = true;
                        }
                    } else {
                        Toast.makeText(context, "Unable to complete purchase", Toast.LENGTH_SHORT).show();
                        AppLog.debug("AppReceiver:purchase end NG", "purchaseState:" + purchaseState);
                    }
                }
            }
        } catch (Exception e) {Log.e("AppReceiver", getClass().getSimpleName(), e);}
    }

    /**
     * Posts the signature and signed data to the verify endpoint with a 30-second connect timeout.
     * Every failure path puts connection_error_key, so the returned map always holds exactly one
     * of the two keys.
     */
    final HashMap verifyPurchase(Context context, String signedData, String signature){
        AppLog.debug("AppReceiver", "---- verify api start ----");
        AppLog.debug("AppReceiver", "sData:" + signedData);
        AppLog.debug("AppReceiver", "sig:"   + signature);

        HashMap map = new HashMap();
        int serverEnv = AppUtils.getServerEnv();
        StringBuilder url = new StringBuilder();
        // serverEnv 3 uses plain http; every other value uses https.
        if(3 == serverEnv) {
            url.append("http://");
        }else{
            url.append("https://");
        }
        url.append(AppUtils.getApiHost(serverEnv)).append("/api/kakin/androidVerify");

        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url.toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);

            OutputStream out = connection.getOutputStream();

            StringBuilder postStr = new StringBuilder();
            // The signature is URL-encoded before it is appended.
            postStr.append("signature=").append(URLEncoder.encode(signature,"UTF-8") + "&");
            postStr.append("signedData=").append(signedData).append("&");
            postStr.append("version=").append("169");

            AppLog.debug("AppReceiver", "verify.post:" + postStr);
            PrintStream ps = new PrintStream(out);
            ps.print(postStr.toString());

            int rCode = connection.getResponseCode();
            AppLog.debug("AppReceiver", "kakin.vel.rCode:" + rCode);
            if (200 <= rCode && rCode < 300) {
                BufferedReader b = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String result;
                // readLine drops line breaks, so a multi-line body is joined into one string.
                while ((result = b.readLine()) != null) {
                    sb.append(result);
                }
                map.put("json_result_key", sb.toString());
                AppLog.debug("AppReceiver", "kakin.vel.json:" + sb);

            } else {
                map.put("connection_error_key", "connection_error");
            }
        } catch (SocketTimeoutException e) {
            AppLog.debug("AppReceiver", e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (MalformedURLException e) {
            Log.e("AppReceiver", e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (IOException e) {
            Log.e("AppReceiver", e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (Exception e) {
            Log.d("AppReceiver", e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        }

        return map;
    }

    /**
     * Loads SQLCipher's native libraries before InfoDao reads the stored uuid. It then posts the
     * uuid, the device key derived from it, the version, the default language, the order id and
     * the product id.
     */
    final HashMap sendPurchaseRequest(Context context, String orderId, String productId){
        AppLog.debug("AppReceiver", "callBillingReflectionApi() start....");
        SQLiteDatabase.loadLibs(context);
        HashMap map = new HashMap();
        InfoDao infoDao = new InfoDao();
        String uuid = null;

        uuid = infoDao.getFirstInfo(context);
        AppLog.debug("AppReceiver", "callBillingReflectionApi:uuid:" + uuid);

        OutputStream out = null;
        PrintStream ps = null;
        HttpURLConnection connection = null;
        StringBuilder postStr = null;

        int serverEnv = AppUtils.getServerEnv();
        StringBuilder url = new StringBuilder();
        // For serverEnv 0 or 4 to 8, the "host" preference only picks the scheme. A value
        // containing ":8080" gets http, anything else https. The host itself still comes from
        // getApiHost.
        if(0 == serverEnv | 4 == serverEnv | 5 == serverEnv | 6 == serverEnv | 7 == serverEnv | 8 == serverEnv ) {
			String devHost = PreferenceManager.getDefaultSharedPreferences(context).getString("host", context.getString(R.string.default_host));
            AppLog.debug("AppReceiver", "devHost:" + devHost);
            if(devHost.indexOf(":8080") < 0){
                url.append("https://");
            }else {
                url.append("http://");
            }
        }else if(3 == serverEnv){
            url.append("http://");
        }else {
            url.append("https://");
        }
        url.append(AppUtils.getApiHost(serverEnv)).append("/api/kakin/android");

        try {
            connection = (HttpURLConnection)new URL(url.toString()).openConnection();
            connection.setDoOutput(true);

            // Both timeouts are 30 seconds. A timeout is reported as connection_error_key.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            out = connection.getOutputStream();

            postStr = new StringBuilder();
            postStr.append("uuid="   ).append(uuid + "&");
            postStr.append("key="    ).append(DeviceInfo.getDeviceKey(uuid));
            postStr.append("&");
            postStr.append("version=").append("169");
            postStr.append("&");
            // This is the device's default language code, for example "en".
            postStr.append("lang=").append(Locale.getDefault().getLanguage());
            postStr.append("&");
            postStr.append("order_id="  ).append(orderId  );
            postStr.append("&");
            postStr.append("product_id=").append(productId);

            AppLog.debug("AppReceiver", "postStr:" + postStr);
            ps = new PrintStream(out);
            ps.print(postStr.toString());

            int resCode = connection.getResponseCode();
            AppLog.debug("AppReceiver", "resCode is " + resCode);
            if (200 <= resCode && resCode < 300) {
                BufferedReader b = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String s = null;
                while ((s = b.readLine()) != null) {
                    sb.append(s);
                }
                map.put("json_result_key", sb.toString());
                AppLog.debug("AppReceiver", "json:" + sb);
            } else {
                map.put("connection_error_key", "connection_error");
            }

        } catch (SocketTimeoutException e) {
            AppLog.debug("AppReceiver", e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (MalformedURLException e) {
            Log.e("AppReceiver", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("AppReceiver", e.getMessage(), e);
        } finally {
            // Closing the print stream also closes the output stream. The second close is a guard
            // for when the PrintStream was never created.
            if(ps != null ){
                ps.close();
            }
            if( out != null ){
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("AppReceiver", e.getMessage());
                }
            }
        }
        return map;
    }

    final void notifyPageLoad(Context context) {
        Intent intent = new Intent();
        // An implicit broadcast with no extras; any receiver registered for this action reloads.
        intent.setAction("jp.co.soltavex.gangroad.LOAD_PAGE");
        context.sendBroadcast(intent);
    }

    private void forwardNotification(Context context, String notifyId) {
        // Uses the action that AppService.handleCommand maps to requestPurchaseInfo.
        Intent notificationIntent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
        notificationIntent.setClass(context, AppService.class);
        notificationIntent.putExtra("notification_id", notifyId);
        context.startService(notificationIntent);
    }

    private void forwardResponseCode(Context context, long requestId, int responseCodeIndex) {
        Intent responseCodeIntent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        responseCodeIntent.setClass(context, AppService.class);
        responseCodeIntent.putExtra("request_id", requestId);
        responseCodeIntent.putExtra("response_code", responseCodeIndex);
        context.startService(responseCodeIntent);
    }

    /**
     * Cache of product prices, loaded on the first recordPurchase. This class never resets it, and
     * it is shared by all instances.
     */
    public static ArrayList priceList = null;

    /**
     * Example: with an entry whose key is "itemA" and value "100", productId "itemA" sends prc
     * "100". A product not in the list sends "0".
     */
    final void recordPurchase(Context context, String productId) {
        if(priceList == null){
            priceList = AppUtils.fetchPurchasePrices();}

        String prc = "0";
        for (Iterator i = priceList.iterator(); i.hasNext(); ) {
            StringPair sPair =  (StringPair) i.next();
            if (productId.equals(sPair.key)) {
                prc = sPair.value;
                break;}}
        Map map = new LinkedHashMap();
        map.put("prc", prc);
        AppUtils.sendCaSpConnectWithOptions(context, R.integer.casp_con_cid_kakin, map);
    }

}
