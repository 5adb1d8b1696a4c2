/*
 * Reacts to the BGM switch by saving its state and then resuming, starting or pausing the
 * activity's bgmPlayer. Turning it on resumes a player that this listener paused, and otherwise
 * replays the last track recorded in the same preferences. Turning it off clears currentBgmPath
 * and pauses the player, marking it as paused.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import jp.co.soltavex.gangroad.tasks.AppLog;

class BgmToggleListener implements CompoundButton.OnCheckedChangeListener {

	final MainActivity activity;

	BgmToggleListener(MainActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences pref = this.activity.getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("is_play", isChecked);
        // commit writes synchronously, so the new is_play value is stored before playback changes
        // below.
        ed.commit();
        if(isChecked) {
        	// 停止中なら再開
            if(this.activity.bgmPaused && this.activity.bgmPlayer != null) {
        		try {
            		this.activity.bgmPlayer.start();
            		this.activity.bgmPaused = false;
        		} catch(Exception e) {
        			AppLog.warn(MainActivity.TAG, e.getMessage(), e);
        		}
        	} else {
	    		// 新規再生
	        	String filePath = pref.getString("last_play_path", null);
	        	String localFileName = pref.getString("last_play_local_filename", null);
	        	String sdFileName = pref.getString("last_play_sd_filename", null);
	        	MainActivity.playBgm(this.activity, filePath, localFileName, sdFileName);
        	}
        } else {
        	this.activity.currentBgmPath = "";
			if(this.activity.bgmPlayer != null) {
				try {
					// bgmPaused is set only when the player was actually playing, so switching on
					// again after a stopped track takes the new-playback branch instead of
					// resuming.
					if(this.activity.bgmPlayer.isPlaying()) {
						this.activity.bgmPlayer.pause();
						this.activity.bgmPaused = true;
					}
				} catch(Exception e) {
        			AppLog.error(MainActivity.TAG, e.getMessage(), e);
        			this.activity.bgmPlayer.release();
				}
			}
        }
    }
}
