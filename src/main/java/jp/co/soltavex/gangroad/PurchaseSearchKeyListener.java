/*
 * Dialog key listener that swallows the search key, returning true for it and false for every
 * other key so default handling still applies.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;
import android.view.KeyEvent;

class PurchaseSearchKeyListener implements DialogInterface.OnKeyListener {

	final MainActivity activity;

	PurchaseSearchKeyListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_SEARCH == keyCode) { // 検索ボタン
			return true;
		}
		return false;
	}
}
