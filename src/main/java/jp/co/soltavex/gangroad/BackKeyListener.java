package jp.co.soltavex.gangroad;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
  final InitProcessTask task;

  // Consumes the search key (84) so it cannot act on the dialog.
  public boolean onKey(DialogInterface arg0, int code, KeyEvent arg2) {
    boolean ret = false;
    if (84 == code) {
      ret = true;
    }
    return ret;
  }

  BackKeyListener(InitProcessTask task) {
    this.task = task;
  }
}
