/*
 * Opens the CARMIntent activity for the given user, filling its extras from the ack_ string
 * resources plus the user id.
 */
package jp.co.soltavex.gangroad;

import android.content.Intent;

import jp.co.CAReward_Media.CARMIntent;

class StartCarmRunnable implements Runnable {

	final MainActivity activity;
	final String userId;

	StartCarmRunnable(MainActivity activity, String userId) {
		this.activity = activity;
		this.userId = userId;
	}

	@Override
	public void run() {
	    Intent intent = new Intent(this.activity, CARMIntent.class);

	    // getText returns a CharSequence, so these extras are stored as CharSequence, while
	    // user_id is a String.
	    intent.putExtra("m_id", this.activity.getResources().getText(R.string.ack_mId));
	    intent.putExtra("m_owner_id", this.activity.getResources().getText(R.string.ack_m_owner_id));
	    intent.putExtra("user_id", this.userId);
	    intent.putExtra("url", this.activity.getResources().getText(R.string.ack_load_url));
	    intent.putExtra("api_key", this.activity.getResources().getText(R.string.ack_apikey));
	    intent.putExtra("app_key", this.activity.getResources().getText(R.string.ack_appkey));
	    intent.putExtra("loading_msg", this.activity.getResources().getText(R.string.ack_loading_msg));

	    // Each call to run launches the activity again.
	    this.activity.startActivity(intent);
	}
}
