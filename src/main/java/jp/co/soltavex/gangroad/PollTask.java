package jp.co.soltavex.gangroad;

import java.util.Locale;

/**
 * 遷移アクションを要求するRunnable
 *
 */
class PollTask implements Runnable {

	final RepeatingTaskScheduler scheduler;
	final String uuid;

	/**
	 * Constructor
	 *
	 * @param scheduler the scheduler
	 * @param uuid the uuid
	 */
	PollTask(final RepeatingTaskScheduler scheduler, final String uuid) {
		this.scheduler = scheduler;
		this.uuid = uuid;
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		final String lang = Locale.getDefault().getLanguage();
		if (MainActivity.checkPollStatus(scheduler.task.activity, scheduler.task.activity, uuid, lang, "169")) {
			scheduler.cancel();
		} else {
			// ４秒毎に再実行する
			scheduler.handler.postDelayed(scheduler.runnable, 4000);
		}
	}

}
