/*
 * Sends one device-info GET request to the API host for the current server environment and logs
 * whether it answered HTTP 200. The scheduler creates an instance with a uuid and token and posts
 * it to its handler. run then builds the URL, executes it on that handler's thread and writes the
 * boolean to the debug log. Nothing is reported back to the owner.
 */
package jp.co.soltavex.gangroad;

import java.util.Locale;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.DeviceInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DeviceInfoRequest implements Runnable {
  final DeviceInfoScheduler owner;
  final String uuid;
  final String token;
  
  public void run()
  {
    boolean isOk = fetchDeviceInfo(this.uuid, this.token);
    AppLog.debug("----------- DI ---------", "DI:" + isOk);
  }

  /**
   * Returns true only when the status is exactly 200. Any other status, or any exception while
   * executing, yields false. The path segments are uuid, the key derived from uuid, the fixed
   * value 169, the default locale's language and the token, each separated by a slash. For a
   * language of "ja" the tail reads .../169/ja/token.
   */
  private boolean fetchDeviceInfo(String uuid, String token) {
		boolean isOk = false;
		HttpClient httpclient = new DefaultHttpClient();

		int env = AppUtils.getServerEnv();

		StringBuilder url = new StringBuilder();
		// Environment 3 is reached over plain http.
		if (3 == env) {
			url.append("http://");
		} else {
			url.append("https://");
		}
		url.append(AppUtils.getApiHost(env));
		url.append("/api/dinf");
		url.append("/");
		url.append(uuid);
		url.append("/");
		url.append(DeviceInfo.getDeviceKey(uuid));
		url.append("/");
		url.append("169");
		url.append("/");
		url.append(Locale.getDefault().getLanguage());
		url.append("/");
		url.append(token);
		AppLog.debug("------------ DI --------", "url.toString():" + url.toString());
		HttpGet get = new HttpGet(url.toString());
		try {
			HttpResponse response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			AppLog.debug("------------ DI --------", "mGet.result:" + code);
			if (HttpStatus.SC_OK == code) {
				isOk = true;
			}
		} catch (Exception e) {
			AppLog.error(MainActivity.TAG, e.getMessage(), e);
		}

		return isOk;
	}
  
  DeviceInfoRequest(DeviceInfoScheduler owner, String uuid, String token) {
    this.owner = owner;
    this.uuid = uuid;
    this.token = token;
  }
}
