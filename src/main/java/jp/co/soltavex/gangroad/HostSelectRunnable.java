/*
 * When SplashActivity.forceUpdate is true, shows a non-cancelable list of activity.environments
 * handled by HostSelectListener. Otherwise it sets splash mode 2 without writing a host and shows
 * the video splash.
 */
package jp.co.soltavex.gangroad;

import android.app.AlertDialog;

class HostSelectRunnable implements Runnable {
    final SplashActivity activity;

    HostSelectRunnable(SplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        if (SplashActivity.forceUpdate) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    activity);
            dialog.setTitle("接続ドメイン選択");
            dialog.setItems(activity.environments, new HostSelectListener(this));
            dialog.setCancelable(false);
            dialog.create().show();

        } else {
            SplashActivity.splashMode = 2;
            activity.showVideoSplash();
        }
    }
}
