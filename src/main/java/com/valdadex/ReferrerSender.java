/*
 * Background thread that either announces an app start with this app's package details or posts
 * one install-referrer record to the collector. It then reports the outcome to ReferrerService by
 * starting it with an action intent. run takes the boot path when no ReferrerInfo is held and the
 * send path otherwise. The send path skips the upload when the record is already sent or another
 * version was sent. Any exception that escapes either path becomes the NONE action.
 */
package com.valdadex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ReferrerSender extends Thread {
    static String logTag = ReferrerSender.class.getCanonicalName();
    /**
     * Static and not final, so one assignment changes the target for every later send from every
     * instance.
     */
    static String serverUrl = "http://collector.example/";
    private final String sendCompletedAction = "com.valdadex.action.SEND_COMPLETED";
    private final String sendFailedAction = "com.valdadex.action.SEND_FAILED";

    private final String bootedAction = "com.valdadex.action.APP_BOOTED";

    private final String noneAction = "com.valdadex.action.NONE";

    private Context context = null;
    private ReferrerInfo referrerInfo = null;

    public ReferrerSender(Context context) {
        this.setContext(context);
        // The one-argument constructor leaves referrerInfo null, so run takes the boot path.
        this.referrerInfo = null;
    }

    public ReferrerSender(Context context, ReferrerInfo info) {
        this.setContext(context);
        this.setReferrerInfo(info);
    }

    public void setContext(Context context) {
        // Only the first non-null context is kept; later calls are ignored.
        if (context != null && this.context == null) {
            this.context = context;
        }
    }

    public ReferrerInfo getReferrerInfo() {
        return referrerInfo;
    }

    public void setReferrerInfo(ReferrerInfo info) {
        // Only the first non-null record is kept, so a sender cannot be pointed at a second
        // record.
        if (info != null && this.referrerInfo == null) {
            this.referrerInfo = info;
        }
    }

    public boolean isReferrerDone() {
        boolean result = false;
        if (this.referrerInfo != null) {
            try {
                // An exception from isSent counts as not sent.
                result = this.referrerInfo.isSent();
            } catch (Exception e) {

            }
        }
        return result;
    }

    @Override
    public void run() {
        // Looper.prepare throws if the calling thread already has a looper, so run is meant to
        // execute on this thread via start; the quit below releases it.
        Looper.prepare();
        try {
            if (this.referrerInfo == null) {
                this.sendBootedAction();
            } else {
                this.sendReferrer();
            }
        } catch (Exception e) {
            // A failure in either path is logged and still reported to the service as the NONE
            // action; a failure while doing that is swallowed.
            try {
                Log.e("ERROR", e.toString());
                Context con = this.context;
                Intent intent = new Intent(con, ReferrerService.class);
                intent.setAction(this.noneAction);
                con.startService(intent);

            } catch (Exception e1) {
            }
        }
        Looper.myLooper().quit();
    }

    public void sendReferrer() {
        if (!this.needsSending()) {
            // run calls this only with referrerInfo set, and the failure intent needs it for its
            // extras.
            this.sendFailedAction();
        } else {
            this.postReferrer(ReferrerSender.serverUrl, this.referrerInfo.toString());
        }
    }

    private boolean needsSending() {
        boolean isSent = this.isReferrerDone();
        boolean isUnknownRef = this.referrerInfo == null;
        // isOtherVersionSent is asked only when a record exists, and all three checks must pass.
        // An unsent record whose other version was already sent still yields false and a failed
        // action.
        boolean isOtherVerSent = isUnknownRef ? false : this.referrerInfo.isOtherVersionSent();

        return !isSent && !isUnknownRef && !isOtherVerSent;
    }

    public void postReferrer(String url, String params) {
        try {
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParam = client.getParams();
            // Connect and read timeouts are both 10 000 ms; a timeout throws and ends in the
            // failed action.
            HttpConnectionParams.setConnectionTimeout(httpParam, 10 * 1000);
            HttpConnectionParams.setSoTimeout(httpParam, 10 * 1000);
            client.setParams(httpParam);
            StringEntity entity = new StringEntity(params, "UTF-8");
            entity.setChunked(false);
            entity.setContentType("application/x-www-form-urlencoded");

            httpPost.setEntity(entity);

            HttpResponse response = client.execute(httpPost);

            int statuscode = response.getStatusLine().getStatusCode();
            String str = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Success needs HTTP 200 and the exact body "correct!". Anything else, a failed
            // request included, reaches the catch below, which reports failure.
            if (statuscode == HttpStatus.SC_OK && this.isCorrectResponse(str)) {
                this.sendCompletedAction();
            } else {
                throw new Exception("sending referrer is faild.");
            }
        } catch (Exception e) {
            this.sendFailedAction();
        }
    }

    private boolean isCorrectResponse(String str) {
        // The match is exact and case-sensitive, so any extra whitespace in the reply counts as
        // failure.
        return str.equals("correct!");
    }

    @SuppressWarnings("deprecation")
    private void sendBootedAction() {
        Context context = this.context;
        PackageManager pm = context.getPackageManager();
        try {
            // This reads this app's own package; if the package is not found, nothing is sent.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            ApplicationInfo appInfo = pm.getApplicationInfo(packageInfo.packageName, 0);
            String packageName = packageInfo.packageName;
            String appName = (String) pm.getApplicationLabel(appInfo);
            int verCode = packageInfo.versionCode;
            String verName = packageInfo.versionName;
            // toGMTString renders the current time in its fixed GMT text form, which is sent as
            // installDate. Its deprecation warning is what the annotation suppresses.
            String dateString = new Date().toGMTString();
            String referrer = null;
            Intent intent = new Intent(context, ReferrerService.class);
            intent.setAction(this.bootedAction);
            intent.putExtra("pkgName", packageName);
            intent.putExtra("appName", appName);
            intent.putExtra("verCode", verCode);
            intent.putExtra("verName", verName);
            intent.putExtra("installDate", dateString);
            // The boot intent always carries a null referrer extra.
            intent.putExtra("referrer", referrer);
            context.startService(intent);
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    private void sendCompletedAction() {
        Context context = this.context;
        Intent intent = new Intent(context, ReferrerService.class);
        intent.setAction(this.sendCompletedAction);
        // Both result intents carry the package name and install date, the same pair of values
        // that ReferrerDatabase.markReferrerSent takes.
        intent.putExtra("pkgName", this.getReferrerInfo().getPackageName());
        intent.putExtra("installDate", this.getReferrerInfo().getInstallDate());
        context.startService(intent);
    }

    private void sendFailedAction() {
        Context context = this.context;
        Intent intent = new Intent(context, ReferrerService.class);
        intent.setAction(this.sendFailedAction);
        intent.putExtra("pkgName", this.getReferrerInfo().getPackageName());
        intent.putExtra("installDate", this.getReferrerInfo().getInstallDate());
        context.startService(intent);
    }
}
