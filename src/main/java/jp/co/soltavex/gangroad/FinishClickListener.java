/*
 * Dialog button listener that ends the owning activity when any of its buttons is clicked.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	FinishClickListener(final MainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
