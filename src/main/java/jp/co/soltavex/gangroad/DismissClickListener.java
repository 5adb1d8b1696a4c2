/*
 * Dialog button listener that holds the activity but does no work when clicked.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	DismissClickListener(final MainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
