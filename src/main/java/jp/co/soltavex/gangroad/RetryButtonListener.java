package jp.co.soltavex.gangroad;

import android.content.DialogInterface;

class RetryButtonListener implements DialogInterface.OnClickListener {

	final InitTask task;

	/**
	 * Constructor
	 *
	 * @param task the task
	 */
	RetryButtonListener(final InitTask task) {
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
