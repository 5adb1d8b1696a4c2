/*
 * Media completion listener that ignores the event, leaving the finished player in its completed
 * state.
 */
package jp.co.soltavex.gangroad;

import android.media.MediaPlayer;

class NoopCompletionListener implements MediaPlayer.OnCompletionListener {

	final MainActivity activity;

	NoopCompletionListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {}
}
