/*
 * Runnable that reads the facebook_app_id string resource, logs it and passes it with the context
 * to ad.a. Any exception from that call is logged and not rethrown, so the thread running the task
 * does not end with that error.
 */
package jp.co.soltavex.gangroad.tasks;

import android.content.Context;

import com.b.ad;

import jp.co.soltavex.gangroad.R;

final class FacebookInstallTask implements Runnable {

    final Context context;

    FacebookInstallTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String fbId = context.getResources().getString(R.string.facebook_app_id);
        AppLog.debug(AppUtils.TAG, "facebookAppId:" + fbId);
        try {
            ad.a(context, fbId);
        } catch (Exception e) {
            AppLog.error(AppUtils.TAG, "sendFacebookPublishInstall error", e);
        }
    }
}
