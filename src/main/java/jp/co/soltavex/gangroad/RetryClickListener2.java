package jp.co.soltavex.gangroad;

import android.view.View;

class RetryClickListener2 implements View.OnClickListener {
    final MainActivity activity;

    RetryClickListener2(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Delegates to activity.retry() and keeps no state of its own.
        activity.retry();
    }
}
