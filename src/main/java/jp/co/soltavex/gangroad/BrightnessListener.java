/*
 * Applies seek bar progress as the activity window's screen brightness and saves it to the
 * activity's preferences on each progress change. Touch start and stop do nothing.
 */
package jp.co.soltavex.gangroad;

import android.view.WindowManager;
import android.widget.SeekBar;

class BrightnessListener implements SeekBar.OnSeekBarChangeListener {

	final MainActivity activity;
	final WindowManager.LayoutParams params;

	BrightnessListener(final MainActivity a, final WindowManager.LayoutParams p) {
		activity = a;
		params = p;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress maps linearly with a 0.1 offset, so progress 5 gives 0.5 + 0.1 = 0.6.
		params.screenBrightness = (float) (progress / 10.0) + 0.1F;
		activity.getWindow().setAttributes(params);
		// Saves progress + 1, so progress 5 is saved as 6; commit writes synchronously.
		activity.prefs.edit().putInt("brightness_value",
				progress + 1).commit();
	}

}
