/*
 * Hosts the game page in a WebView and connects the page to the device. onCreate reads preferences
 * and sets up the WebView clients and the image bridge. It then starts billing setup, the ad id
 * lookup, image caching and the bound download service, schedules retries for pending orders, and
 * finally runs InitProcessTask. Once uuid is set, onResume builds the top URL and loads it a
 * single time. Static helpers build API and game URLs, parse action strings, and play BGM and
 * sound effects. bgmPlayer, bgmPaused and currentBgmPath are playback state shared by playBgm,
 * onPause, onResume and playMovie. The purchase helpers delegate to a single AppReceiver.
 */
package jp.co.soltavex.gangroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.soltavex.gangroad.dao.InfoDao;
import jp.co.soltavex.gangroad.dao.OrderDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.BillingHelper;
import jp.co.soltavex.gangroad.tasks.DeviceInfo;
import jp.co.soltavex.gangroad.tasks.ConsumeListener;
import jp.co.soltavex.gangroad.tasks.PurchaseListener;
import jp.co.soltavex.gangroad.tasks.InventoryListener;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * ゲーム画面。WebViewにゲームのページを表示し、ページのアクション（遷移、課金、サウンド等）を処理する。
 */
public class MainActivity extends Activity {

	public static final String TAG = MainActivity.class.getSimpleName();

	/** 表示中のゲーム画面 */
	public static Context appContext = null;
	/** この起動で一度だけ作るID。/api/dinfで送る */
	static final Session billingSession = new Session();
	public static boolean isActive = true;
	public static boolean isRecheckingOrder = false;
	/** ゲーム画面が初期化済み（スプラッシュを飛ばす） */
	public static boolean isGameStarted = false;
	/** リソース同期が完了済み */
	public static boolean downloadCompleted = false;
	/** 招待コード（MACアドレス） */
	public static String inviteCode = null;
	/** 購入確認を待つdeveloperPayload */
	public static List<Integer> pendingItems = new ArrayList<Integer>();

	WebView webView;
	ProgressBar progressBar;
	AlertDialog alertDialog;
	ProgressDialog initDialog;
	ProgressDialog progressDialog;
	PopupWindow menuPopup;
	SharedPreferences prefs;
	SharedPreferences legendPrefs;
	SharedPreferences imagePrefs;
	SharedPreferences imageCachePrefs;
	AssetManager assetManager;
	String storagePath;
	String host;
	/** 表示したトップページのURL */
	String serverUrl;
	String uuid;
	/** 広告ID。トップページURLの最後の区切りとして送る */
	final StringBuilder extraParams = new StringBuilder();
	boolean offlineMode = false;
	boolean reloadDialogShown = false;
	boolean openingExternalUrl = false;
	MediaPlayer bgmPlayer;
	boolean bgmPaused = false;
	String currentBgmPath = "";
	DownloadService downloadService;
	boolean isDownloadServiceBound = false;
	BillingHelper billingHelper;
	ConsumeListener consumeListener;
	InventoryListener inventoryListener;
	PurchaseListener purchaseFinishedListener;
	int maxPendingItems = 10;

	/**
	 * Holds every sound effect that started playing until stopSound or onMediaCompleted releases
	 * it.
	 */
	final List<MediaPlayerHolder> sePlayers = new ArrayList<MediaPlayerHolder>();
	/**
	 * This one receiver instance backs all four purchase helpers at the end of the class.
	 */
	private final AppReceiver purchaseReceiver = new AppReceiver();
	private final DownloadServiceConnection downloadConnection = new DownloadServiceConnection(this);
	private ReloadReceiver reloadReceiver;

	/** An id made once for this run of the app. */
	static final class Session {
		private final String id = UUID.randomUUID().toString();

		String getId() {
			return id;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		appContext = this;
		// 課金・通信処理はメインスレッドのHandlerで動くため、ネットワーク検出はログのみとする
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());

		// Must run first: prefs is read on the next line and again in onKeyDown.
		initSettings();
		// Brightness is applied only when a value was stored. The stored value is one more than
		// the seek bar progress, so a stored 10 becomes progress 9.
		if (prefs.contains("brightness_value")) {
			new BrightnessListener(this, getWindow().getAttributes())
					.onProgressChanged(null, prefs.getInt("brightness_value", 10) - 1, false);
		}

		webView = (WebView) findViewById(R.id.web_view);
		progressBar = (ProgressBar) findViewById(R.id.load_progress);
		progressBar.setMax(100);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new GameWebViewClient(this));
		webView.setWebChromeClient(new ProgressWebChromeClient(this));
		// The loader is exposed to page JavaScript under the name ImageBase64Loader.
		webView.addJavascriptInterface(new ImageBase64Loader(this, this), "ImageBase64Loader");

		reloadReceiver = new ReloadReceiver(this);
		// LOAD_PAGE broadcasts reach reloadReceiver until onDestroy unregisters it.
		registerReceiver(reloadReceiver, new IntentFilter("jp.co.soltavex.gangroad.LOAD_PAGE"));
		IntentSenderDispatcher.setInstance(new PurchaseStateLogger(this, new Handler()));

		// 課金
		billingHelper = new BillingHelper(this);
		// The three listeners are built before startSetup is called, so they are in place whatever
		// setup triggers.
		consumeListener = new ConsumeFinishedListener(this);
		inventoryListener = new InitialInventoryListener(this);
		purchaseFinishedListener = new PurchaseFinishedListener(this);
		billingHelper.startSetup(new SetupFinishedListener(this));

		// 広告IDの取得、画像キャッシュ、リソース同期
		AppUtils.loadAdIdInBackground(this, extraParams);
		startService(new Intent(this, ImageCashService.class));
		// Whether the service is bound is tracked in isDownloadServiceBound, which onDestroy
		// checks before unbinding.
		bindService(new Intent(this, DownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);

		// 未完了の購入を再確認
		ArrayList orders = new OrderDao().getPendingOrders(this);
		// A null list from the DAO skips the loop; each pending order gets its own scheduler.
		for (int i = 0; orders != null && i < orders.size(); i++) {
			new PurchaseRetryScheduler(this).scheduleRetry((PurchaseInfo) orders.get(i));
		}

		// The init task starts last, after billing, services and receivers are in place.
		new InitProcessTask(this, this).execute();
	}

	/**
	 * 初期化済みならトップページを表示し、停止中のBGMを再開する
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Loads the top page only when uuid is known and no URL has been built yet. Once serverUrl
		// is set, later resumes leave the page alone.
		if (null != uuid && !"".equals(uuid) && (null == serverUrl || "".equals(serverUrl))) {
			// 169 is the same literal that registerDevice posts as version and that the game URL
			// builders put in their paths.
			serverUrl = AppUtils.buildTopUrl(uuid, "169", Locale.getDefault().getLanguage(),
					DeviceInfo.getDeviceKey(uuid), AppUtils.getServerEnv(), extraParams.toString(), this);
			webView.loadUrl(serverUrl);
		}
		// BGM resumes only if onPause paused it, a player still exists and the BGM setting is on.
		// is_play defaults to true.
		if (bgmPaused && null != bgmPlayer
				&& getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE).getBoolean("is_play", true)) {
			bgmPlayer.start();
			bgmPaused = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != bgmPlayer && bgmPlayer.isPlaying()) {
			bgmPlayer.pause();
			bgmPaused = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isGameStarted = false;
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(reloadReceiver);
		if (isDownloadServiceBound) {
			unbindService(downloadConnection);
			isDownloadServiceBound = false;
		}
		// Sound effects are released before the BGM player. bgmPlayer is set to null so later
		// calls see no player.
		stopSound();
		if (null != bgmPlayer) {
			bgmPlayer.release();
			bgmPlayer = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; only a result it does not claim reaches the
		// default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * メニューキーで設定メニュー（BGM、SE、明るさ、再読み込み）を開閉する
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the menu key is handled here; every other key keeps its default behaviour.
		if (KeyEvent.KEYCODE_MENU != keyCode) {
			return super.onKeyDown(keyCode, event);
		}
		// The popup is built on the first menu press and reused. Its check boxes and seek bar are
		// set from preferences only at that moment.
		if (null == menuPopup) {
			View menu = getLayoutInflater().inflate(R.layout.settings_menu, null);
			CheckBox bgm = (CheckBox) menu.findViewById(R.id.bgm_switch);
			bgm.setChecked(getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE).getBoolean("is_play", true));
			bgm.setOnCheckedChangeListener(new BgmToggleListener(this));
			CheckBox se = (CheckBox) menu.findViewById(R.id.se_switch);
			se.setChecked(getSharedPreferences("play_se_setting", Context.MODE_PRIVATE).getBoolean("is_play", true));
			se.setOnCheckedChangeListener(new SeToggleListener(this));
			SeekBar brightness = (SeekBar) menu.findViewById(R.id.brightness_bar);
			brightness.setProgress(prefs.getInt("brightness_value", 10) - 1);
			brightness.setOnSeekBarChangeListener(new BrightnessListener(this, getWindow().getAttributes()));
			menu.findViewById(R.id.retry_button).setOnClickListener(new MenuRetryClickListener(this));
			menu.setFocusableInTouchMode(true);
			menu.setOnKeyListener(new MenuPopupKeyListener(this));
			// The popup is focusable, so key presses while it is open go to the menu view and its
			// MenuPopupKeyListener.
			menuPopup = new PopupWindow(menu, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);
		}
		if (menuPopup.isShowing()) {
			menuPopup.dismiss();
		} else {
			menuPopup.showAtLocation(webView, Gravity.CENTER, 0, 0);
		}
		// The menu key is consumed whether the popup was opened or closed.
		return true;
	}

	/**
	 * 設定値を読み込む
	 */
	final void initSettings() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		legendPrefs = getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
		assetManager = getAssets();
		storagePath = AppUtils.getExternalStoragePath();
	}

	/**
	 * DBに保存済みの初期情報（uuid）。なければnull
	 */
	final InfoRecord loadInitInfo() {
		return new InfoDao().getInfoRecord(this);
	}

	final void saveUuid(String uuid) {
		ContentValues cv = new ContentValues();
		cv.put("info_1", uuid);
		new InfoDao().insertInfo(this, cv);
	}

	/**
	 * uuid生成APIの返り値 {"status":0,"uuid":"..."} を読む
	 */
	static InfoRecord parseInitInfo(Context context, JSONObject json) {
		InfoRecord info = new InfoRecord();
		// Missing fields give status -1 and a null uuid and error, so a failed answer differs from
		// status 0.
		info.status = json.optInt("status", -1);
		info.uuid = json.optString("uuid", null);
		info.error = json.optString("error", null);
		AppLog.debug(TAG, "parseInitInfo status:" + info.status + " uuid:" + info.uuid);
		return info;
	}

	private static String apiBaseUrl() {
		int env = AppUtils.getServerEnv();
		return (3 == env ? "http://" : "https://") + AppUtils.getApiHost(env);
	}

	/**
	 * 遷移アクションを問い合わせる。アクションがあればそのページへ遷移してtrue（ポーリング終了）
	 */
	static boolean checkPollStatus(Context context, Activity activity, String uuid, String lang, String version) {
		// The cast is outside the try, so passing anything other than a MainActivity throws
		// ClassCastException to the caller.
		MainActivity main = (MainActivity) activity;
		try {
			// The request URL has the form base/api/poll/uuid/version/lang.
			HttpResponse response = new DefaultHttpClient().execute(
					new HttpGet(apiBaseUrl() + "/api/poll/" + uuid + "/" + version + "/" + lang));
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String action = new JSONObject(EntityUtils.toString(response.getEntity())).optString("action");
				// A missing action gives optString's empty string, which holds no marker, so the
				// method returns false and polling goes on.
				if (-1 != action.indexOf("action:nextPage")) {
					// buildPageUrl uses the nextPagePlus marker when the action contains it and
					// falls back to nextPage otherwise.
					main.webView.loadUrl(main.buildPageUrl(action, uuid, DeviceInfo.getDeviceKey(uuid),
							"action:nextPagePlus"));
					return true;
				}
			}
		} catch (Exception e) {
			// Network and JSON errors are only logged and count as no action, so false is
			// returned.
			AppLog.error(TAG, "poll error", e);
		}
		return false;
	}

	/**
	 * 端末情報を登録する（GCM登録ID）
	 */
	final void registerDevice(String uuid, String regId, String inviteCode, String deviceId, String model,
			String sdk, String hash) {
		// The POST runs on the calling thread. Failures are only logged, and the caller gets no
		// result either way.
		HttpPost post = new HttpPost(apiBaseUrl() + "/api/device/regist");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("key", DeviceInfo.getDeviceKey(uuid)));
		params.add(new BasicNameValuePair("reg_id", regId));
		params.add(new BasicNameValuePair("invite_code", inviteCode));
		params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("model", model));
		params.add(new BasicNameValuePair("sdk", sdk));
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("version", "169"));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(post);
			AppLog.debug(TAG, "registerDevice:" + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			AppLog.error(TAG, "registerDevice error", e);
		}
	}

	/**
	 * action:nextPage/&lt;page&gt; または action:nextPagePlus/&lt;page&gt;?&lt;query&gt; のページURL
	 */
	final String buildPageUrl(String url, String uuid, String token, String action) {
		// The url must contain the chosen marker followed by a slash. Example: with url ending
		// "action:nextPagePlus/event/top?id=5", page is "event/top" and query is "?id=5", giving
		// base/game/event/top/uuid/token/169/lang?id=5.
		String marker = (-1 != url.indexOf(action)) ? action : "action:nextPage";
		String page = url.substring(url.indexOf(marker) + marker.length() + 1);
		String query = "";
		// The query keeps its leading '?' and is appended after the language unchanged.
		if (-1 != page.indexOf('?')) {
			query = page.substring(page.indexOf('?'));
			page = page.substring(0, page.indexOf('?'));
		}
		return apiBaseUrl() + "/game/" + page + "/" + uuid + "/" + token + "/169/"
				+ Locale.getDefault().getLanguage() + query;
	}

	final String buildLegendPageUrl(String uuid) {
		return apiBaseUrl() + "/game/legend/top/" + uuid + "/" + DeviceInfo.getDeviceKey(uuid) + "/169/"
				+ Locale.getDefault().getLanguage();
	}

	/** action:openurl/&lt;URL&gt; のURL */
	final String extractUrl(String url) {
		// Returns everything after the marker, query string included, without any decoding.
		return url.substring(url.indexOf("action:openurl/") + "action:openurl/".length());
	}

	/** action:careward/&lt;token&gt; のトークン */
	final String extractToken(String url) {
		return url.substring(url.indexOf("action:careward/") + "action:careward/".length());
	}

	/** action:kakin?item_id=..&amp;user_id=.. のパラメータ */
	final HashMap<String, String> parseParams(String url) {
		// Values are kept raw, not URL-decoded. Pairs with no '=' or an empty key are dropped, and
		// a repeated key keeps its last value. Example: "action:kakin?item_id=7&user_id=9&x" gives
		// item_id=7 and user_id=9.
		HashMap<String, String> params = new HashMap<String, String>();
		if (-1 != url.indexOf('?')) {
			for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return params;
	}

	/**
	 * 購入確認ダイアログ
	 */
	final void requestPurchase(String itemId, String userId) {
		// The item id is shown below the message. OK hands both ids to PurchaseClickListener, and
		// the search key is swallowed while the dialog is up.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_purchase))
				.setMessage(getString(R.string.dialog_msg_purchase) + "\n" + itemId)
				.setPositiveButton(getString(R.string.dialog_btn_ok), new PurchaseClickListener(this, itemId, userId))
				.setNegativeButton(getString(R.string.dialog_btn_cancel), new CancelClickListener(this))
				.setOnKeyListener(new PurchaseSearchKeyListener(this))
				.create();
		dialog.show();
	}

	/** リワード広告 */
	final void handleCareward(String token) {
		runOnUiThread(new StartCarmRunnable(this, token));
	}

	/**
	 * ページ読み込みエラーのダイアログ（再試行でトップページを読み直す）
	 */
	final void showErrorDialog(String failingUrl) {
		// An earlier error dialog that is still showing is dismissed first, so repeated load
		// errors do not stack dialogs.
		if (null != alertDialog && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_connection_timout))
				.setMessage(getString(R.string.dialog_msg_conection_timout))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_btn_retry), new RetryLoadListener(this, failingUrl))
				.setNegativeButton(getString(R.string.dialog_btn_finish), new FinishClickListener(this))
				.create();
		// The search key listener is attached before show. Because the dialog is not cancelable,
		// only retry or finish closes it.
		showDialog(this, alertDialog);
		alertDialog.show();
	}

	/** 設定メニューの再読み込み */
	final void retry() {
		// menuPopup is never null here, because the retry button that calls this lives inside the
		// popup.
		menuPopup.dismiss();
		webView.reload();
	}

	static void showDialog(Activity activity, AlertDialog dialog) {
		// The cast means only a MainActivity may be passed.
		dialog.setOnKeyListener(new SearchKeyListener((MainActivity) activity));
	}

	/** 読み込み中は画面のタッチを受け付けない */
	static void setLoadingState(Activity activity, boolean loading) {
		if (loading) {
			// While this flag is set the window ignores all touches, until a call with loading
			// false clears it.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	/**
	 * BGMを再生する。sdPathがあればダウンロード済みファイル、なければassetのassetName。
	 * ジングルは一度だけ、それ以外はループする。
	 */
	static void playBgm(MainActivity activity, String sdPath, String assetName, String sdName) {
		SharedPreferences pref = activity.getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE);
		// The last requested track is saved before any check, even when BGM is off or the same
		// track is already playing.
		pref.edit().putString("last_play_path", sdPath).putString("last_play_local_filename", assetName)
				.putString("last_play_sd_filename", sdName).commit();
		String source = (null != sdPath) ? sdPath : assetName;
		// Returns early when BGM is off, there is no source, or the source equals currentBgmPath,
		// so asking for the current track again does not restart it.
		if (!pref.getBoolean("is_play", true) || null == source || source.equals(activity.currentBgmPath)) {
			return;
		}
		if (null != activity.bgmPlayer) {
			// The old player is released before the new one is opened.
			activity.bgmPlayer.release();
			activity.bgmPlayer = null;
		}
		MediaPlayer player = openPlayer(activity, sdPath, assetName);
		if (null != player) {
			// Any source whose path contains "jingle" plays once and uses the stop listener; every
			// other source loops.
			boolean jingle = -1 != source.indexOf("jingle");
			player.setLooping(!jingle);
			player.setOnCompletionListener(jingle ? new StopOnCompletionListener(activity)
					: new NoopCompletionListener(activity));
			player.start();
			activity.bgmPlayer = player;
			activity.bgmPaused = false;
			// The playback state changes only when opening succeeded.
			activity.currentBgmPath = source;
		}
	}

	/**
	 * 効果音を再生する（SE設定がオフなら鳴らさない）
	 */
	static void playSe(MainActivity activity, String sdPath, String assetName) {
		// The SE setting defaults to on when it was never saved.
		if (!activity.getSharedPreferences("play_se_setting", Context.MODE_PRIVATE).getBoolean("is_play", true)) {
			return;
		}
		MediaPlayer player = openPlayer(activity, sdPath, assetName);
		if (null != player) {
			player.setOnCompletionListener(new MediaCompletionListener(activity));
			player.start();
			MediaPlayerHolder holder = new MediaPlayerHolder();
			holder.setPlayer(player);
			holder.setSource((null != sdPath) ? sdPath : assetName);
			// The holder records the source, sdPath when given and otherwise assetName, next to
			// the player.
			activity.sePlayers.add(holder);
		}
	}

	private static MediaPlayer openPlayer(MainActivity activity, String sdPath, String assetName) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (null != sdPath) {
				player.setDataSource(sdPath);
			} else {
				// Asset sounds are read from sound/name.ogg, e.g. assetName "click" opens
				// sound/click.ogg. The descriptor is closed once the player holds it.
				AssetFileDescriptor fd = activity.getAssets().openFd("sound/" + assetName + ".ogg");
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			// prepare() blocks until the player is ready. Any failure while opening or preparing
			// releases the player and returns null, which callers treat as nothing to play.
			player.prepare();
			return player;
		} catch (Exception e) {
			AppLog.error(TAG, "play error:" + sdPath + " " + assetName, e);
			player.release();
			return null;
		}
	}

	/**
	 * ムービーを再生するページ。ページの音声のためBGMを止める
	 */
	static void playMovie(MainActivity activity, String url) {
		AppLog.debug(TAG, "playMovie:" + url);
		// Sound effects are released and the BGM is paused with bgmPaused set, so the next
		// onResume can restart it.
		activity.stopSound();
		if (null != activity.bgmPlayer && activity.bgmPlayer.isPlaying()) {
			activity.bgmPlayer.pause();
			activity.bgmPaused = true;
		}
	}

	/** 全てのSEを止める */
	final void stopSound() {
		for (MediaPlayerHolder holder : sePlayers) {
			// Every holder is released before the list is cleared, so no player is left without a
			// reference.
			holder.getPlayer().release();
		}
		sePlayers.clear();
	}

	/** 再生を終えたSEを解放する */
	final void onMediaCompleted() {
		// Walks backwards so that remove(i) does not shift entries not yet checked. Finished
		// players are released; players still running stay in the list.
		for (int i = sePlayers.size() - 1; i >= 0; i--) {
			if (!sePlayers.get(i).getPlayer().isPlaying()) {
				sePlayers.remove(i).getPlayer().release();
			}
		}
	}

	// 購入確認の処理はAppReceiverと共通
	final HashMap verifyPurchase(Context context, String signedData, String signature) {
		return purchaseReceiver.verifyPurchase(context, signedData, signature);
	}

	final HashMap checkPurchase(Context context, String orderId, String productId) {
		return purchaseReceiver.sendPurchaseRequest(context, orderId, productId);
	}

	final void refreshAfterPurchase(Context context) {
		purchaseReceiver.notifyPageLoad(context);
	}

	final void trackPurchase(Context context, String productId) {
		purchaseReceiver.recordPurchase(context, productId);
	}
}
