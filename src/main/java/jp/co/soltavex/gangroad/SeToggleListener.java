/*
 * Saves the sound-effect switch state as is_play in the play_se_setting preferences, without
 * touching any player.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

class SeToggleListener implements CompoundButton.OnCheckedChangeListener {

	final MainActivity activity;

	SeToggleListener(MainActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences pref = this.activity.getSharedPreferences("play_se_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("is_play", isChecked);
        // commit writes synchronously, so later reads of the setting see the new value.
        ed.commit();
    }
}
