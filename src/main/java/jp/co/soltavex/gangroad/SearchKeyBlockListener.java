package jp.co.soltavex.gangroad;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 通信中に虫眼鏡のボタンを出来なくする
 *
 */
class SearchKeyBlockListener implements DialogInterface.OnKeyListener {

	final InitTask task;

	/**
	 * Constructor
	 *
	 * @param task the task
	 */
	SearchKeyBlockListener(final InitTask task) {
		this.task = task;
	}

	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode,
			final KeyEvent event) {
		if (KeyEvent.KEYCODE_SEARCH == keyCode) {
			// 虫眼鏡が押されたら処理を行わない
			return true;
		}
		return false;
	}

}
