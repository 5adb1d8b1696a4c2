/*
 * Started service that launches a CacheCleanupRunnable on a new thread each time it is started.
 * cacheImages turns each asset listed in R.array.img_cash_target into a Base64 data URI and stores
 * it in the gangroad_contents_img_cash preferences. It does so only when the stored version
 * differs from the app's version name or SplashActivity.forceUpdate is set. onBind returns null,
 * so clients get no binder.
 */
package jp.co.soltavex.gangroad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

public class ImageCashService extends Service {

	private static final String TAG = ImageCashService.class.getSimpleName();
	
	private SharedPreferences cashPrefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 最初の起動時のみ呼ばれる
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
	public void onStart(Intent intent, int startId) {
		AppLog.info(TAG, "onStart");
		super.onStart(intent, startId);
		Thread t = new Thread(new CacheCleanupRunnable(this));
		t.start();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        AppLog.info(TAG, "onDestroy");
    }
    
    /**
     * イメージキャッシュ処理
     */
    final void cacheImages() {
    	AppLog.info(TAG, "setImgCash start");
		AssetManager assetManager = getApplication().getAssets();
		InputStream inputStream;
		
        String versionName = AppUtils.getAppVersionName(getPackageManager());

		if(this.cashPrefs == null) {
	        this.cashPrefs = getSharedPreferences("gangroad_contents_img_cash", Context.MODE_PRIVATE);
        }
		
		String prevVersionName = cashPrefs.getString("version", "");
	    // On first run the stored version is empty, so any non-empty version name triggers a
	    // rebuild.
	    if (!prevVersionName.equals(versionName) || SplashActivity.forceUpdate) {
	    	
	    	AppLog.info(TAG, "new version!!!");
	    	
	    	SharedPreferences.Editor ed = cashPrefs.edit();
	    	Resources res = getResources();
	    	String[] cashTargetArray = res.getStringArray(R.array.img_cash_target);
	    	for(String fileName : cashTargetArray) {
	    		AppLog.info(TAG, "cash fileName=" + fileName);
	    		try {
					inputStream = assetManager.open("image/" +fileName);
				} catch (IOException e) {
					e.printStackTrace();
					// Missing or unreadable assets are skipped, but the version is still written
					// below, so they are not retried until the version changes or an update is
					// forced.
					continue;
				}
				String encodeStrBase64;
				try {
					encodeStrBase64 = AppUtils.encodeStreamBase64(inputStream);
				} catch (RuntimeException e) {
					e.printStackTrace();
					continue;
				}
				String dataUri = AppUtils.getDataUriPrefix(fileName) + encodeStrBase64;
				// The key comes from AppUtils.removeImageExtensions applied to the file name, and
				// the value is the prefix from AppUtils.getDataUriPrefix followed by the encoded
				// bytes.
				ed.putString(AppUtils.removeImageExtensions(fileName), dataUri);
	    	}
	    	ed.putString("version", versionName);
	    	ed.commit();
	    }
    }
}
