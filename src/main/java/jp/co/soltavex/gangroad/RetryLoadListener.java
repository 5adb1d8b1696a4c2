/*
 * Dialog button handler that retries loading the top page. It re-reads the stored identifier into
 * the activity and reloads the web view with a newly built URL.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;

import java.util.Locale;

import jp.co.soltavex.gangroad.dao.InfoDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.DeviceInfo;

class RetryLoadListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	final String url;

	RetryLoadListener(final MainActivity a, final String u) {
		activity = a;
		url = u;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The stored url is used only in this log line; the page loaded below is built again from
		// current values.
		AppLog.debug(MainActivity.TAG, "webview load retry:" + url);
		InfoDao infoDao = new InfoDao();
		// activity.uuid becomes null if the info table is empty or the read fails, and that value
		// then feeds both the URL and the device key.
		activity.uuid = infoDao.getFirstInfo(activity);
		activity.webView
				.loadUrl(AppUtils.buildTopUrl(activity.uuid,
						"169", Locale.getDefault()
								.getLanguage(), DeviceInfo.getDeviceKey(activity.uuid),
						AppUtils.getServerEnv(),
						activity.extraParams.toString(), activity));
	}

}
