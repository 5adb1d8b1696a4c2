/*
 * Drives PollTask on a Handler bound to the thread that creates the scheduler. schedule posts the
 * task at once, and PollTask reposts itself every four seconds until checkPollStatus succeeds and
 * calls cancel.
 */
package jp.co.soltavex.gangroad;

import android.os.Handler;

/**
 * uuidをキーにしたポーリングを繰り返し実行する
 */
class RepeatingTaskScheduler {
	final InitTask task;

	Handler handler = new Handler();
	Runnable runnable = null;

	/**
	 * Constructor
	 *
	 * @param task the task
	 */
	RepeatingTaskScheduler(final InitTask task) {
		this.task = task;
	}

	/**
	 * Schedule.
	 *
	 * @param uuid the uuid
	 */
	public void schedule(final String uuid) {
		runnable = new PollTask(this, uuid);
		handler.postDelayed(runnable, 0);
	}

	/**
	 * Cancel.
	 */
	public void cancel() {
		if (null != handler && null != runnable) {
			handler.removeCallbacks(runnable);
			// Nulling both fields makes a second cancel call a no-op.
			handler = null;
			runnable = null;
		}
	}
}
