/*
 * Dialog key listener that consumes both the down and up events of the search key and passes every
 * other key on.
 */
package jp.co.soltavex.gangroad;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyListener implements DialogInterface.OnKeyListener {
    final MainActivity activity;

    SearchKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return KeyEvent.KEYCODE_SEARCH == keyCode;
    }
}
