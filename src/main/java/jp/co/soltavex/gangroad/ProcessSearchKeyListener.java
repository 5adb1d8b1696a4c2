package jp.co.soltavex.gangroad;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ProcessSearchKeyListener implements DialogInterface.OnKeyListener {
  final InitProcessTask task;

  // Consumes the search key so it cannot act on the dialog.
  public boolean onKey(DialogInterface dialog, int code, KeyEvent event) {
    boolean ret = false;
    if (KeyEvent.KEYCODE_SEARCH == code) {
      ret = true;
    }
    return ret;
  }

  ProcessSearchKeyListener(InitProcessTask task) {
    this.task = task;
  }
}
