/*
 * Calls cacheImages on the ImageCashService, then stops that service once the call returns.
 */
package jp.co.soltavex.gangroad;

class CacheCleanupRunnable implements Runnable {
    final ImageCashService service;

    CacheCleanupRunnable(ImageCashService service){
        this.service = service;
    }

    @Override
    public void run() {
        service.cacheImages();
        service.stopSelf();
    }
}
