/*
 * Runs the startup sequence on a background thread, then wires up the rest of the session on the
 * UI thread. onPreExecute shows a non-cancellable progress dialog. doInBackground loads the
 * SQLCipher libraries, reads settings and reuses a stored uuid if one exists; otherwise it
 * requests a new uuid from the server. onPostExecute dismisses the dialog, then either shows a
 * retry dialog or stores the uuid and starts polling, device-info reporting and device
 * registration. Each retry creates a fresh InitTask, since an AsyncTask instance can execute only
 * once.
 */
package jp.co.soltavex.gangroad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.UnknownHostException;
import java.util.Locale;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.DeviceInfo;
import jp.co.soltavex.gangroad.tasks.HashUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 起動時の初期処理を行う。
 *
 */
public class InitTask extends AsyncTask<Void, Void, InfoRecord> {

	final MainActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity the activity
	 */
	public InitTask(final MainActivity activity) {
		this.activity = activity;
	}

	/** {@inheritDoc} */
	@Override
	protected InfoRecord doInBackground(final Void... voids) {
		// The SQLCipher native libraries must be loaded before any encrypted database access,
		// including loadInitInfo below.
		SQLiteDatabase.loadLibs(activity);

		// 設定を初期化
		activity.initSettings();
		// 設定値を読み込む
		activity.host = activity.prefs.getString("host", activity.getString(R.string.default_host));
		AppLog.debug(MainActivity.TAG, "mHost:" + activity.host);

		// DBに保存済みの初期情報を取得する
		final InfoRecord storedInfo = activity.loadInitInfo();

		// The static invite code is upper-cased in place, so later readers, including the hash in
		// ReportDeviceRunnable, see the same form.
		if (null != MainActivity.inviteCode && !"".equals(MainActivity.inviteCode)) {
			MainActivity.inviteCode = MainActivity.inviteCode.toUpperCase();
			AppLog.debug(MainActivity.TAG, "doInBackground.toUpperCace.after:"
					+ MainActivity.inviteCode);
		}

		final String inviteCode = MainActivity.inviteCode;

		InfoRecord info;
		// 既に保存されているuuidがあれば、APIを呼ばずにDBの値をそのままとする
		if (null != storedInfo
				&& (null != storedInfo.uuid && !"".equals(storedInfo.uuid))) {
			activity.uuid = storedInfo.uuid;
			info = storedInfo;
			info.error = "not first boot";

		} else {
			AppLog.debug(MainActivity.TAG, "first boot");
			AppLog.debug(MainActivity.TAG, "init.hint:" + inviteCode);
			// サーバーに接続可能
			activity.offlineMode = false;
			// A null result means the server answered with a status other than 200; onPostExecute
			// then shows the plain retry dialog.
			info = requestUuid(inviteCode, AppUtils.getServerEnv());
		}

		return info;
	}

	/**
	 * 最初の初期化が終わってから叩かれる
	 *
	 * @param info InfoRecord
	 */
	@Override
	protected void onPostExecute(final InfoRecord info) {

		// The progress dialog from onPreExecute is closed first on every path.
		if (null != activity.initDialog && activity.initDialog.isShowing()) {
			activity.initDialog.dismiss();
			activity.initDialog = null;
		}

		// Status 0 with error "UnknownHostException" is the unreachable path. Status 0 with any
		// other error, including "not first boot", is success. A null record or a non-zero status
		// shows the plain retry dialog.
		if (null != info && 0 == info.status) {
			if ("UnknownHostException".equals(info.error)) {
				// サーバーに接続できない場合はエラーを表示
				activity.offlineMode = true;
				// Setting reloadDialogShown suppresses GameWebViewClient's own error dialog. It
				// also makes the next successful run reload the top page.
				activity.reloadDialogShown = true;
				// エラーページを表示させる
				if (null != activity.webView) {
					activity.webView.loadUrl("file:///android_asset/time_out.html");
				}
				// 既に表示されている場合は閉じる
				if (null != activity.alertDialog && activity.alertDialog.isShowing()) {
					activity.alertDialog.dismiss();
					activity.alertDialog = null;
				}
				activity.alertDialog =
						new AlertDialog.Builder(activity)
						.setTitle(
								activity.getString(R.string.dialog_title_connection_timout))
								.setMessage(
										activity.getString(R.string.dialog_msg_conection_timout))
										.setCancelable(false)
										.setPositiveButton(
												activity.getString(R.string.dialog_btn_retry),
												new RetryButtonListener(this))
												.create();

				MainActivity.showDialog(activity, activity.alertDialog);
				// show can throw when the activity is not on screen. A toast is then shown
				// instead, and the task retries at once unless the activity is finishing or
				// destroyed.
				try {
					activity.alertDialog.show();
				} catch (final Exception e) {
					// 画面表示中ではないのでToastのインスタンスを生成
					Toast.makeText(activity,
							activity.getString(R.string.dialog_msg_conection_timout),
							Toast.LENGTH_LONG)
							.show();

					// 強制的に再度通信する（閉じた画面では再試行しない）
					if (!activity.isFinishing() && !activity.isDestroyed()) {
						new InitTask(activity).execute();
					}
				}
			} else {
				activity.uuid = info.uuid;

				// Only a uuid obtained from the server is saved and triggers the install report. A
				// failure of the report is logged and does not stop startup.
				if (!"not first boot".equals(info.error)) {
					activity.saveUuid(info.uuid);
					// 広告の配信
					try {
						AppUtils.sendFacebookInstall(activity);
					} catch (final Exception e) {
						AppLog.error(MainActivity.TAG, "kokoku error", e);
					}
				}

				MainActivity.isGameStarted = true;

				// 再接続後はTopを読み込み直す
				if (activity.reloadDialogShown) {
					final String topUrl;
					// After a reconnect the top page is rebuilt from the new uuid, the literal
					// 169, the device language, a device key and the extra parameters. The flag is
					// then cleared so this reload happens once.
					final String contractId = "169";
					final String lang =
							Locale.getDefault().getLanguage();
					topUrl =
							AppUtils.buildTopUrl(info.uuid, contractId, lang,
									DeviceInfo.getDeviceKey(info.uuid), AppUtils.getServerEnv(),
									activity.extraParams.toString(),
									activity);
					activity.webView.loadUrl(topUrl);

					// リロードフラグFalse
					activity.reloadDialogShown = false;
				}
				// UUIDをキーにポーリングするTask
				new RepeatingTaskScheduler(this).schedule(activity.uuid);
				// デバイス情報の送信
				new DeviceInfoScheduler(activity).scheduleDeviceInfo(activity.uuid,
						MainActivity.billingSession.getId());

				// onResume is invoked by hand after the schedulers start, so its work runs with
				// the uuid already set.
				activity.onResume();

				// GCMデバイス登録を行う
				new Thread(new ReportDeviceRunnable(this)).start();

			}
		} else {
			// 通信エラー表示ダイアログを出すようにする
			// 既に表示されている場合は閉じる
			if (null != activity.alertDialog && activity.alertDialog.isShowing()) {
				activity.alertDialog.dismiss();
				activity.alertDialog = null;
			}
			activity.alertDialog = new AlertDialog.Builder(activity)
			.setTitle(activity
					.getString(R.string.dialog_title_connection_timout))
					.setMessage(
							activity.getString(R.string.dialog_msg_conection_timout))
							.setCancelable(false)
							.setPositiveButton(
									activity.getString(R.string.dialog_btn_retry),
									new RetryClickListener(this))
									.create();
			MainActivity.showDialog(activity, activity.alertDialog);
			try {
				activity.alertDialog.show();
			} catch (final Exception e) {
				// 画面表示中ではないのでToastのインスタンスを生成
				Toast.makeText(activity,
						activity.getString(R.string.dialog_msg_conection_timout),
						Toast.LENGTH_LONG)
						.show();

				// 強制的に再度通信する（閉じた画面では再試行しない）
				if (!activity.isFinishing() && !activity.isDestroyed()) {
					new InitTask(activity).execute();
				}
			}
		}
	}

	// 初期の処理中ダイアログを表示
	/** {@inheritDoc} */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// 通信中ダイアログを表示
		activity.initDialog = new ProgressDialog(activity);

		// リスナ群の登録
		activity.initDialog.setOnKeyListener(new SearchKeyBlockListener(this));
		activity.initDialog.setMessage(activity.getString(R.string.progress_dialog_msg_init_process));
		activity.initDialog.setCancelable(false);
		try {
			if (!activity.isFinishing()) {
				activity.initDialog.show();
			} else {
				Toast.makeText(activity,
						activity.getString(R.string.progress_dialog_msg_init_process),
						Toast.LENGTH_LONG)
						.show();
			}
		} catch (final Exception e) {
			Toast.makeText(activity,
					activity.getString(R.string.progress_dialog_msg_init_process),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * uuid 生成リクエストの送信
	 * <p>
	 * リクエスト
	 * /api/uuid/create/169/(言語)/(端末ハッシュ値)
	 * <p>
	 * 端末ハッシュ値は端末ID（得られない場合は省略）と招待コードから生成する
	 *
	 * @param inviteCode 招待コード
	 * @param env 接続先環境
	 * @return uuid情報。通信に失敗した場合はエラーを設定した情報、ステータスが200以外の場合はnull
	 */
	private InfoRecord requestUuid(final String inviteCode, final int env) {
		// Builds GET scheme + API host + /api/uuid/create/169/language/hash, where env 3 selects
		// http and every other env selects https.
		final HttpClient client = new DefaultHttpClient();
		// 取得したUUIDの終点
		final StringBuilder url = new StringBuilder();
		if (3 == env) {
			url.append("http://");
		} else {
			url.append("https://");
		}
		final String host = AppUtils.getApiHost(env);
		url.append(host).append("/api/uuid/create/");

		String result = null;
		InfoRecord ret = null;
		final String lang = Locale.getDefault().getLanguage();
		final TelephonyManager telephonyManager =
				(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		final String deviceId = telephonyManager.getDeviceId();
		final String code;
		// The hash input is the device id when available, followed by the invite code and a fixed
		// suffix, hashed with SHA-256. A null invite code is concatenated as the text "null".
		if (null != deviceId && !"".equals(deviceId)) {
			code = deviceId + inviteCode + "YOUR_HASH_SALT";
		} else {
			code = inviteCode + "YOUR_HASH_SALT";
		}
		final String hash = HashUtils.digest(code, "SHA-256");
		url.append("169" + "/" + lang + "/" + hash);

		AppLog.debug(MainActivity.TAG, "access:" + url);
		final HttpGet method = new HttpGet(url.toString());
		try {
			HttpResponse response;

			response = client.execute(method);
			final int statusCode = response.getStatusLine().getStatusCode();
			AppLog.debug("------------- statusCode ---------------", "uuid.create.status:" + statusCode);
			// Only a 200 response is parsed. The whole body is buffered and decoded with the
			// platform default charset before JSON parsing.
			if (HttpStatus.SC_OK == statusCode) {

				// 結果分の取得
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				response.getEntity().writeTo(os);
				result = os.toString();

				// 結果分析
				final JSONObject jsonObject = new JSONObject(result);

				// 返り値パース
				ret = MainActivity.parseInitInfo(activity, jsonObject);
			} else {
				ret = null;
			}

		} catch (final UnknownHostException e) {
			AppLog.debug(MainActivity.TAG, e.getMessage());
			if (null == ret) {
				ret = new InfoRecord();
			}
			// A network failure returns a fresh record carrying only this marker, which
			// onPostExecute treats as an unreachable server.
			ret.error = "UnknownHostException";
		} catch (final Exception e) {
			Log.e(MainActivity.TAG, e.getMessage(), e);
			if (null == ret) {
				ret = new InfoRecord();
			}
			// Every other exception, such as a JSON parse error, is tagged the same way and takes
			// the same offline path.
			ret.error = "UnknownHostException";
		}
		return ret;
	}

} // end class InitTask
