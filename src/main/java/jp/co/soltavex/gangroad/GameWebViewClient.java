/*
 * Intercepts navigation in the game's WebView and turns special URLs into native actions, reading
 * and updating fields of the shared MainActivity. shouldOverrideUrlLoading tests the URL for
 * action markers in a fixed order, so the first marker found wins. Handled actions return true so
 * the WebView does not load the URL itself. onPageStarted and onPageFinished show and hide the
 * progress bar and set the activity's loading state. onReceivedError swaps in a bundled timeout
 * page and shows an error dialog.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.HashMap;

import jp.co.soltavex.gangroad.dao.InfoDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.DeviceInfo;

class GameWebViewClient extends WebViewClient {

	final MainActivity activity;

	GameWebViewClient(final MainActivity activity) {
		this.activity = activity;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		AppLog.debug("shouldOverrideUrlLoading:url", "" + url);

		// クリックしたアクションがあるURLの場合
		if (null != url) {
			// Matching is by substring, so "action:nextPagePlus" also satisfies the second test;
			// both markers lead to the same branch.
			if (-1 != url.indexOf("action:nextPagePlus") || -1 != url.indexOf("action:nextPage")) {
				// 遷移アクション
				AppLog.debug(MainActivity.TAG, "callBackUrl:" + url);

				final String currentUuid;
				// The uuid is loaded from the database on first use and cached on the activity, so
				// later navigations skip the DAO.
				if (null == activity.uuid || "".equals(activity.uuid)) {
					// uuidが未設定の場合はDBから取得する
					final InfoDao dao = new InfoDao();
					activity.uuid = dao.getFirstInfo(activity);
					currentUuid = activity.uuid;
				} else {
					currentUuid = activity.uuid;
				}
				final String nextUrl;
				// URLs containing callbackMovePagelegend go to the legend page, built from the
				// uuid alone. All others are rebuilt from the tapped URL, the uuid and a device
				// key derived from it.
				if (-1 != url.indexOf("callbackMovePagelegend")) {
					nextUrl = activity.buildLegendPageUrl(currentUuid);
					activity.webView.loadUrl(nextUrl);
				} else {
					final String deviceToken = DeviceInfo.getDeviceKey(activity.uuid);
					nextUrl =
							activity.buildPageUrl(url, currentUuid, deviceToken,
									"action:nextPagePlus");
					activity.webView.loadUrl(nextUrl);
				}

				return true;
			} else if (-1 != url.indexOf("action:openurl")) {
				activity.openingExternalUrl = true;
				AppLog.debug(MainActivity.TAG, "callBackUrl:" + url);

				// 外部ブラウザでオープン
				final Uri externalUrl = Uri.parse(activity.extractUrl(url));
				final Intent intent = new Intent(Intent.ACTION_VIEW, externalUrl);
				activity.startActivity(intent);

				return true;
			} else if (-1 != url.indexOf("action:kakin")) {

				// The price list is a static field on AppReceiver, fetched once and reused by
				// later purchase requests.
				if (null == AppReceiver.priceList) {
					AppReceiver.priceList = AppUtils.fetchPurchasePrices();
				}

				AppLog.debug(MainActivity.TAG, "kakin:" + url);
				// item_id and user_id come from the URL's parameters; a missing key passes null to
				// requestPurchase.
				final HashMap<String, String> params = activity.parseParams(url);
				activity.requestPurchase(params.get("item_id"), params.get("user_id"));

				return true;
			} else if (-1 != url.indexOf("action:playBGM")) {
				// BGM
				// コンテンツIDのファイル名が返ってくる
				AppLog.debug(MainActivity.TAG, "action_play:" + url);
				String cid = AppUtils.mapBgmFileName(AppUtils.parseActionFileName(url));

				if (null == activity.legendPrefs) {
					activity.legendPrefs = activity.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
				}
				String contentID = activity.legendPrefs.getString(cid, "");

				// assetにもダウンロード済みコンテンツにも無い場合はmusic_006を鳴らす
				if (!AppUtils.containsKnownName(cid) && "".equals(contentID)) {
					cid = "music_006";
				}

				if (AppUtils.containsKnownName(cid)) {
					// assetのbgmをmusicFileNameにセットしてBGM鳴らす
					MainActivity.playBgm(activity, null, cid, null);
				} else {
					// sdcardのbgmを鳴らす

					if (null == activity.legendPrefs) {
						activity.legendPrefs = activity.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
					}
					final String fileName = activity.legendPrefs.getString(cid, "");

					// Downloaded files live under storagePath/download/gangroad/info, named by the
					// value stored for this id in legend_contents.
					final String sdCardPath = activity.storagePath + "/download/gangroad/info/" + fileName;
					AppLog.debug(MainActivity.TAG, "sdCardPath:" + sdCardPath);
					MainActivity.playBgm(activity, sdCardPath, null, cid);
				}
				return true;
			} else if (-1 != url.indexOf("action:playSE")) {
				// SE
				// 指定したSEファイルを鳴らす
				final String cid =
						AppUtils.mapSeFileName(AppUtils.parseActionFileName(url));
				AppLog.debug("--------- contents file name ------", "fileName:" + cid);

				if (AppUtils.containsKnownName(cid)) {
					// assetのSEを鳴らす
					MainActivity.playSe(activity, null, cid);
				} else {
					// リモートSEを鳴らす
					if (null == activity.legendPrefs) {
						activity.legendPrefs = activity.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
					}
					final String fileName = activity.legendPrefs.getString(cid, "");
					// Unlike BGM, a remote SE with no stored file name, or whose file is missing,
					// is skipped with no fallback.
					if (!"".equals(fileName)) {
						final String sdCardPath =
								activity.storagePath + "/download/gangroad/info/" + fileName;
						AppLog.debug(MainActivity.TAG, "sdCardPath:" + sdCardPath);
						if (AppUtils.checkFileExists(sdCardPath)) {
							MainActivity.playSe(activity, sdCardPath, null);
						}
					}
				}

				return true;
			} else if (-1 != url.indexOf("action:stopAndPlaySEInDocuments")) {
				final String cid =
						AppUtils.mapSeFileName(AppUtils.parseActionFileName(url));
				AppLog.debug("--------- contents file name ------", "fileName:" + cid);

				// 全てのSE停止してドキュメントのSE鳴らす
				activity.stopSound();

				if (AppUtils.containsKnownName(cid)) {
					// assetのSEを鳴らす
					MainActivity.playSe(activity, null, cid);
				} else {
					// リモートSEを鳴らす
					if (null == activity.legendPrefs) {
						activity.legendPrefs = activity.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
					}
					final String fileName = activity.legendPrefs.getString(cid, "");
					if (!"".equals(fileName)) {
						final String sdCardPath =
								activity.storagePath + "/download/gangroad/info/" + fileName;
						AppLog.debug(MainActivity.TAG, "sdCardPath:" + sdCardPath);
						if (AppUtils.checkFileExists(sdCardPath)) {
							MainActivity.playSe(activity, sdCardPath, null);
						}
					}
				}

				return true;
			} else if (-1 != url.indexOf("action:stopAllSE")) {
				// 全てのSEを止める
				activity.stopSound();

				return true;
			} else if (-1 != url.indexOf("action:careward")) {
				// リワード広告
				final String token = activity.extractToken(url);
				AppLog.debug(MainActivity.TAG, "token=" + token);

				activity.handleCareward(token);

				return true;

				// ムービー再生
			} else if (-1 != url.indexOf("playMovieType")) {
				// Movie URLs start playback but do not return true, so they reach the default
				// handling below. In offline mode every URL that matches none of the markers is
				// consumed by returning true.
				MainActivity.playMovie(activity, url);
			} else if (activity.offlineMode) {
				// オフラインモードの場合はオーバーライドしたままにする
				return true;
			}
		}

		AppLog.debug("-------- 702 -------", "url:" + url);
		// Null URLs, and unmatched ones when online, reach the default WebViewClient behaviour.
		return super.shouldOverrideUrlLoading(view, url);
	}

	/** {@inheritDoc} */
	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// ロードが始まったらロード中表示ステータスをTrueする
		if (null == activity.progressBar) {
			// The progress bar is looked up once and cached on the activity, with its maximum set
			// to 100 to match WebChromeClient progress values.
			activity.progressBar = (ProgressBar) activity.findViewById(R.id.load_progress);
			activity.progressBar.setMax(100);
		}
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.progressBar.setProgress(0);
		AppLog.debug(MainActivity.TAG, "onPageStart:" + url);
		MainActivity.setLoadingState(activity, true);
	}

	/** {@inheritDoc} */
	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		MainActivity.setLoadingState(activity, false);
		if (null == activity.progressBar) {
			activity.progressBar = (ProgressBar) activity.findViewById(R.id.load_progress);
		}

		activity.progressBar.setVisibility(View.GONE);

		AppUtils.sendCaSpConnectIfTarget(activity, url);

	}

	/** {@inheritDoc} */
	@Override
	public void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {

		// Errors are ignored while reloadDialogShown is set. InitTask sets it when the server is
		// unreachable and clears it after a successful retry.
		if (!activity.reloadDialogShown) {
			AppLog.debug(MainActivity.TAG,
					"showDialogReLoadDialog() webViewReloadDialogFlg:" + activity.reloadDialogShown);
			// The failing page is replaced by the bundled timeout page before the dialog receives
			// the failing URL.
			view.loadUrl("file:///android_asset/time_out.html");

			activity.showErrorDialog(failingUrl);
		}
	}
}
