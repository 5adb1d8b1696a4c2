/*
 * Binder holding a DownloadService; DownloadServiceConnection casts the bound IBinder to it and
 * calls getService().
 */
package jp.co.soltavex.gangroad;

import android.os.Binder;

class DownloadBinder extends Binder {
    final DownloadService service;

    DownloadBinder(DownloadService service){
        this.service = service;
    }

    DownloadService getService() {
        return service;
    }
}
