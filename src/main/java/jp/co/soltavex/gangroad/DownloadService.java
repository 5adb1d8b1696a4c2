/*
 * Bound service that fetches the resource and image update lists as JSON over HTTP and reports the
 * stored content keys. A client binds through DownloadBinder, then startDownload records the
 * caller's context and runs a DownloadTask with this service. Both fetch methods pick their source
 * from the static useDropboxSource flag and catch every exception. A non-200 status or an
 * exception becomes a one-element list whose entry carries an error marker. The key getters open
 * their preferences on first use and keep them in fields.
 */
package jp.co.soltavex.gangroad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

/**
 * ファイルダウンロード
 *
 */
public class DownloadService extends Service {

	static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Static, so the source choice is shared by every instance and read by both fetch methods.
     */
    public static boolean useDropboxSource = false; // dropbox
    public static boolean serviceRunning = false;

	Context context = null;
	/**
	 * Both start null and are cached by the key getters on their first call.
	 */
	SharedPreferences legendPrefs, gangroadPrefs = null;
	
	boolean enabled = true;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return new DownloadBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
	/**
	 * ファイルダウンロード
	 */
	public void startDownload(Context context, boolean rebootMode) {
		
		// The context is kept in a field, where the task can reach it through the service it is
		// given.
		this.context = context;
		
        DownloadTask task = new DownloadTask(this);
        task.execute();
	}
    
	/**
	 * Returns every key in the legend_contents preferences, or null rather than an empty list when
	 * there are none.
	 */
	final ArrayList getLegendKeys(Context context) {
		ArrayList ret = null;
		if (legendPrefs == null) {
			legendPrefs = context.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
		}
		Map map = legendPrefs.getAll();
		if (map != null && map.size() > 0) {
			ret = new ArrayList();
			java.util.Set<String> set = map.keySet();
			for (String key : set) {
				ret.add(key);
			}
		}
		return ret;
	}
	
	/**
	 * Same as getLegendKeys but for gangroad_contents_ei; an empty store also yields null.
	 */
	final ArrayList getGangroadKeys(Context context) {
		ArrayList ret = null;
		if (gangroadPrefs == null) {
			gangroadPrefs = context.getSharedPreferences("gangroad_contents_ei", Context.MODE_PRIVATE);
		}
		
		Map map = gangroadPrefs.getAll();
		if (map != null && map.size() > 0) {
			ret = new ArrayList();
			java.util.Set<String> set = map.keySet();
			for (String key : set) {
				ret.add(key);
			}
		}
		return ret;
	}
	
	/**
	 * リソースJsonリストの取得
	 * @return JSONリスト
	 */
	final ArrayList fetchResourceList() {

        ArrayList list = null;

		HttpClient httpClient = new DefaultHttpClient();

        HttpGet httpGet;
        if(useDropboxSource) {
            httpGet = new HttpGet("https://dl.example/u/00000000/Gangroad/UPLOAD_SOUND/updateResources.json");
        } else {
            httpGet = new HttpGet("http://cdn.example/5xhaz/android/updateResources.json");
        }
		try {
			// サーバーにリクエスト
			HttpResponse res = httpClient.execute(httpGet);
			int status = res.getStatusLine().getStatusCode();
            // Only 200 is parsed; any other status, including other 2xx codes, yields the status
            // ng marker entry.
            if(HttpURLConnection.HTTP_OK == status) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				HttpEntity entity = res.getEntity();
				entity.writeTo(outputStream);
                // The whole body is buffered in memory and decoded by toString with the platform
                // default charset before parsing.
                list = AppUtils.parseDownloadEntryList(outputStream.toString());
            } else {
                list = new ArrayList();
                DownloadEntry errEntry = new DownloadEntry();
                errEntry.error = "status ng";
                list.add(errEntry);
            }

		} catch (UnknownHostException e) {
            // An unresolvable host gets the same handling as any other exception, with the
            // exception marker.
            AppLog.error(TAG, e.getMessage(), e);
            list = new ArrayList();
            DownloadEntry errEntry = new DownloadEntry();
            errEntry.error = "exception";
            list.add(errEntry);
		} catch (Exception e) {
            AppLog.error(TAG, e.getMessage(), e);
            list = new ArrayList();
            DownloadEntry errEntry = new DownloadEntry();
            errEntry.error = "exception";
            list.add(errEntry);
		}

		return list;
	}
	
	/**
	 * リソースJsonリストの取得
	 * @return JSONリスト
	 */
	final ArrayList fetchImageResourceList() {
		
		// Mirrors fetchResourceList for the image list, producing ImageEntry items and the same
		// error markers.
		ArrayList list = null;

		HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet;

        if(this.useDropboxSource) {
            httpGet = new HttpGet("https://dl.example/u/00000000/Gangroad/UPLOAD_IMAGE/updateImgResources.json");
        } else {
            httpGet = new HttpGet("http://cdn.example/5xhaz/android/anim_image/updateImgResources.json");
        }

		try {

			// サーバーにリクエスト
			HttpResponse res = httpClient.execute(httpGet);
			int status = res.getStatusLine().getStatusCode();
            if(HttpURLConnection.HTTP_OK == status) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				HttpEntity entity = res.getEntity();
				entity.writeTo(outputStream);
                list = AppUtils.parseImageEntryList(outputStream.toString());
            } else {
                list = new ArrayList();
				ImageEntry errEntry = new ImageEntry();
				errEntry.error = "status ng";
                list.add(errEntry);
            }

		} catch (UnknownHostException e) {
            AppLog.error(TAG, e.getMessage(), e);
			list = new ArrayList();
			ImageEntry errEntry = new ImageEntry();
			errEntry.error = "exception";
			list.add(errEntry);
		} catch (Exception e) {
            AppLog.error(TAG, e.getMessage(), e);
            list = new ArrayList();
			ImageEntry errEntry = new ImageEntry();
			errEntry.error = "exception";
            list.add(errEntry);
		}

		return list;
	}
}
