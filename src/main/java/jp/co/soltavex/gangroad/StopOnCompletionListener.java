/*
 * When playback completes, stops, resets and releases the activity's bgmPlayer field rather than
 * the player passed in. If any step throws, it releases that player and clears the field.
 */
package jp.co.soltavex.gangroad;

import android.media.MediaPlayer;

class StopOnCompletionListener implements MediaPlayer.OnCompletionListener {

	final MainActivity activity;

	StopOnCompletionListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
    	if(this.activity.bgmPlayer != null) {
    		try {
    			this.activity.bgmPlayer.stop();
    			this.activity.bgmPlayer.reset();
    			this.activity.bgmPlayer.release();
    		} catch(Exception e) {
    			this.activity.bgmPlayer.release();
    			this.activity.bgmPlayer = null;
    		}
    	}
    }
}
