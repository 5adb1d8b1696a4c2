/*
 * Dialog button listener whose click handler is empty; it only keeps the activity reference.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	CancelClickListener(final MainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
