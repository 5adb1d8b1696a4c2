package jp.co.soltavex.gangroad;

import android.content.DialogInterface;

/**
 * 再試行時のリスナー
 *
 */
class RetryClickListener implements DialogInterface.OnClickListener {

	final InitTask task;

	/**
	 * Constructor
	 *
	 * @param task the task
	 */
	RetryClickListener(final InitTask task) {
		this.task = task;
	}

	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		new InitTask(task.activity).execute();
	}

}
