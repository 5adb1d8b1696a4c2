/*
 * On its first run only, fills the static fields of jp.co.CAReward_Ack.d from app string, bool and
 * integer resources plus the i4sa parameter, then calls d.a with the application context and the
 * launch intent. The "install_tracking" value in the private "start_careward" preferences decides
 * whether this runs, and it is set afterwards.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.content.SharedPreferences;

class AckSetupRunnable implements Runnable {
    final SplashActivity activity;

    AckSetupRunnable(SplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // インストール計測処理
        final SharedPreferences prefs = activity.getSharedPreferences("start_careward", Context.MODE_PRIVATE);
        // An empty default means the flag was never written, which is the only case that runs the
        // setup.
        final String installTrackingFlag = prefs.getString("install_tracking", "");
        if (installTrackingFlag.equals("")) {
            // i4saパラメータ取得
            final String i4saParam = jp.co.b.a.tracking.CampCvTracking.getI4saParam(activity);
            // CaRewardアプリ計測 SDK初期化 （インストール計測）
            jp.co.CAReward_Ack.d.a = (String) activity.getResources().getText(R.string.ack_appkey);
            jp.co.CAReward_Ack.d.b = (String) activity.getResources().getText(R.string.ack_cid);
            jp.co.CAReward_Ack.d.c = (String) activity.getResources().getText(R.string.ack_pid);
            jp.co.CAReward_Ack.d.e = activity.getResources().getBoolean(R.bool.ack_mcwait);
            jp.co.CAReward_Ack.d.d = activity.getResources().getInteger(R.integer.ack_nor);
            jp.co.CAReward_Ack.d.f = (String) activity.getResources().getText(R.string.ack_cpi);
            jp.co.CAReward_Ack.d.i = i4saParam;
            jp.co.CAReward_Ack.d.a(activity.getApplicationContext(), activity.getIntent());
            // インストール計測フラガをon
            final SharedPreferences.Editor editor = prefs.edit();
            // Committed only after d.a returns, so if anything above throws, the flag stays empty
            // and the setup runs again next time.
            editor.putString("install_tracking", "OK");
            editor.commit();
        }
    }
}
