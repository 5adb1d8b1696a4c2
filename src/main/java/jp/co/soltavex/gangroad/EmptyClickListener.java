/*
 * Dialog button listener that does nothing, so pressing the button only closes the dialog by
 * default.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	EmptyClickListener(MainActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
