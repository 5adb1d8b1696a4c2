/*
 * Handles the choice made in the host selection dialog. Indexes 0 to 2 and 4 to 8 write a host
 * string into the default shared preferences. Index 3 opens a second dialog whose OK button
 * LocalIpInputListener handles. For every index except 3, it then dismisses the dialog, stores the
 * index in SplashActivity.splashMode and calls showVideoSplash.
 */
package jp.co.soltavex.gangroad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

class HostSelectListener implements DialogInterface.OnClickListener {
    final HostSelectRunnable parent;

    HostSelectListener(HostSelectRunnable parent){
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(parent.activity);
        // which is the position in activity.environments, the list HostSelectRunnable passes to
        // setItems.
        if (which == 0) {
            prefs.edit().putString("host", "dev.game-server.example")
                    .commit();
            SplashActivity.splashMode = which;

        } else if (which == 1) {
            // Indexes 1 and 2 set no splash mode here; the block at the end sets it for them.
            prefs.edit()
                    .putString("host", "staging.game-server.example")
                    .commit();

        } else if (which == 2) {
            prefs.edit().putString("host", "game-server.example")
                    .commit();

        } else if (which == 3) { // ローカルIP入力
            // Prefilled with the current AppConfig.localHost; no host preference is written for
            // this index.
            final EditText input = new EditText(parent.activity);
            input.setText(AppConfig.localHost);

            new AlertDialog.Builder(parent.activity).setTitle("input local ip")
                    .setView(input)

                    .setPositiveButton(
                            parent.activity.getString(R.string.dialog_btn_ok),
                            new LocalIpInputListener(this, input)).show();

        } else if (which == 4) {
            prefs.edit().putString("host", "dev2.game-server.example")
                    .commit();
            SplashActivity.splashMode = which;
        } else if (which == 5) {
            prefs.edit().putString("host", "dev3.game-server.example")
                    .commit();
            SplashActivity.splashMode = which;
        } else if (which == 6) {
            prefs.edit().putString("host", "dev4.game-server.example")
                    .commit();
            SplashActivity.splashMode = which;
        } else if (which == 7) {
            prefs.edit().putString("host", "dev5.game-server.example")
                    .commit();
            SplashActivity.splashMode = which;
        } else if (which == 8) {
            prefs.edit().putString("host", "dev6.game-server.example")
                    .commit();
            SplashActivity.splashMode = which;
        }

        // Index 3 is left to LocalIpInputListener, which sets the mode and shows the splash after
        // input. An index outside 0 to 8 writes no host but still reaches this step.
        if (which != 3) {
            dialog.dismiss();
            SplashActivity.splashMode = which;
            parent.activity.showVideoSplash();
        }
    }
}
