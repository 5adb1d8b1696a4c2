/*
 * Posts a ReceiverVerifyRunnable for the given purchase data to run one second later on the
 * Handler made in the constructor, and can remove it before it runs.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.os.Handler;

class DelayedTaskHelper {

	final AppReceiver receiver;

	Handler originatingHandler = null;
	Runnable originatingRunnable = null;

	DelayedTaskHelper(AppReceiver receiver) {
		this.receiver = receiver;
		// The no-argument Handler binds to the Looper of the constructing thread, so the runnable
		// runs on that thread.
		this.originatingHandler = new Handler();
		this.originatingRunnable = null;
	}

	/**
	 * 遅延処理を仕込む
	 *
	 * @param context Context
	 * @param signedData String
	 * @param signature String
	 */
	public void schedule(Context context, String signedData, String signature) {
		this.originatingRunnable = new ReceiverVerifyRunnable(this, context, signedData, signature);
		this.originatingHandler.postDelayed(this.originatingRunnable, 1000); // ミリ秒後に処理を行う
	}

	/**
	 * 遅延処理を削除
	 */
	public void cancel() {
		if (this.originatingHandler != null && this.originatingRunnable != null) {
			this.originatingHandler.removeCallbacks(this.originatingRunnable);
			// Both fields are left null, so a repeated cancel does nothing.
			this.originatingHandler = null;
			this.originatingRunnable = null;
		}
	}
}
