/*
 * Handles OK in the local IP dialog: the typed text replaces AppConfig.localHost as entered, then
 * the dialog closes, splash mode 3 is set and the video splash is shown.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;
import android.widget.EditText;

class LocalIpInputListener implements DialogInterface.OnClickListener {
    final HostSelectListener hostListener;
    final EditText input;

    LocalIpInputListener(HostSelectListener hostListener, EditText input){
        this.hostListener = hostListener;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        AppConfig.localHost = input.getText().toString();
        dialog.dismiss();
        SplashActivity.splashMode = 3;
        hostListener.parent.activity.showVideoSplash();
    }
}
