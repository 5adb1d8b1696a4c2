/*
 * When a broadcast it is registered for arrives, loads a purchase-end URL into the activity's
 * WebView. The URL combines the uuid from InfoDao's first stored entry with the fixed value 169,
 * the locale language, the uuid-derived key, the server environment and its API host.
 */
package jp.co.soltavex.gangroad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import jp.co.soltavex.gangroad.dao.InfoDao;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.DeviceInfo;

class ReloadReceiver extends BroadcastReceiver
{
  final MainActivity activity;

  public void onReceive(Context context, Intent intent)
  {
    // Without a WebView the broadcast is ignored.
    if (this.activity.webView != null) {
      InfoDao dao = new InfoDao();
      String uuid = dao.getFirstInfo(context);
      int env = AppUtils.getServerEnv();
      String apiHost = AppUtils.getApiHost(env);
      String url = AppUtils.buildPurchaseEndUrl(uuid, "169", Locale.getDefault().getLanguage(), 
        DeviceInfo.getDeviceKey(uuid), env, apiHost);

      this.activity.webView.loadUrl(url);
    }
  }

  ReloadReceiver(MainActivity a) {
    this.activity = a;
  }
}
