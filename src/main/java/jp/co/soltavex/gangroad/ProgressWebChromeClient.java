/*
 * Copies WebView load progress (0 to 100) into the activity's progress bar, which
 * GameWebViewClient creates, shows and hides.
 */
package jp.co.soltavex.gangroad;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 読み込み進捗をプログレスバーに反映する
 */
class ProgressWebChromeClient extends WebChromeClient {

	final MainActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity the activity
	 */
	ProgressWebChromeClient(final MainActivity activity) {
		this.activity = activity;
	}

	/* (非 Javadoc)
	 * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
	 */
	@Override
	public void onProgressChanged(final WebView view, final int newProgress) {
		// プログレスバー設定
		activity.progressBar.setProgress(newProgress);
		super.onProgressChanged(view, newProgress);
	}
}
