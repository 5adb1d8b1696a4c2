/*
 * Reacts to purchase-state changes delivered through the inherited IntentSenderLauncher. It logs
 * the item id and state, then formats a bold item label followed by the state and any developer
 * payload into a styled text builder.
 */
package jp.co.soltavex.gangroad;

import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

class PurchaseStateLogger extends IntentSenderLauncher {

	final MainActivity activity;

	public PurchaseStateLogger(final MainActivity activity, final Handler handler) {
		super(activity, handler);
		this.activity = activity;
	}

	@Override
	public void onPurchaseStateChange(final PurchaseState purchaseState,
	                           final String itemId, final int quantity,
	                           final long purchaseTime, final String developerPayload) {
		Log.i(MainActivity.TAG, "onPurchaseStateChange() itemId: " + itemId + " " +
				purchaseState);
		// A payload, when present, goes on an indented second line after the state.
		if (developerPayload == null) {
			appendLabeled(itemId, purchaseState.toString());
		} else {
			appendLabeled(itemId, purchaseState + "\n\t" + developerPayload);
		}
	}

	private void appendLine(final CharSequence line) {
		new SpannableStringBuilder(line).append('\n');
	}

	private void appendLabeled(final String label, final String value) {
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(Html.fromHtml("<b>" + label + "</b>: "));
		sb.append(value);
		appendLine(sb);
	}
}
