/*
 * Forwards MediaPlayer playback completion to the activity's onMediaCompleted, whichever player
 * finished.
 */
package jp.co.soltavex.gangroad;

import android.media.MediaPlayer;

/**
 * musicプレイヤー再生完了を検知する
 *
 */
class MediaCompletionListener implements MediaPlayer.OnCompletionListener {

	final MainActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity the activity
	 */
	MediaCompletionListener(final MainActivity activity) {
		this.activity = activity;
	}

	/* (非 Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		activity.onMediaCompleted();
	}

}
