/*
 * Binds MainActivity to DownloadService. On connection it records the bound service on the
 * activity and starts a download when storage is mounted, no download has completed and none is
 * running. Disconnection does nothing, so isDownloadServiceBound stays true.
 */
package jp.co.soltavex.gangroad;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

class DownloadServiceConnection implements ServiceConnection {
    final MainActivity activity;

    DownloadServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.isDownloadServiceBound = true;
        activity.downloadService = ((DownloadBinder) service).getService();

        AppLog.debug("------------ complete_flg --------", "compFlg:"+MainActivity.downloadCompleted);
        AppLog.debug("------------ complete_flg --------", "compFlg.downloadService:"+activity.downloadService);

        // 未完了かつダウンロード中でなければダウンロードを開始する
        if(activity.downloadService != null && AppUtils.isExternalStorageMounted() && !MainActivity.downloadCompleted && !DownloadService.serviceRunning){
            activity.downloadService.startDownload(activity.getApplicationContext(), true);
        }
    }
}
