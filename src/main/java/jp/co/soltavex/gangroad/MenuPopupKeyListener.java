/*
 * Key listener for the menu popup that reports every event as handled except a menu key press.
 */
package jp.co.soltavex.gangroad;

import android.view.KeyEvent;
import android.view.View;

class MenuPopupKeyListener implements View.OnKeyListener {
    final MainActivity activity;

    MenuPopupKeyListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean flag = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if (activity.menuPopup != null) {
                    if (activity.menuPopup.isShowing()) {
                        activity.menuPopup.dismiss();
                    }
                }
                // Returning false for menu key down lets the event propagate after the popup is
                // dismissed; menu key up still returns true.
                flag = false;
                break;
            }
        }
        return flag;
    }
}
