/*
 * Click listener that calls MainActivity.retry() on every click of its view.
 */
package jp.co.soltavex.gangroad;

import android.view.View;

class MenuRetryClickListener implements View.OnClickListener {
    final MainActivity activity;

    MenuRetryClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.retry();
    }
}
