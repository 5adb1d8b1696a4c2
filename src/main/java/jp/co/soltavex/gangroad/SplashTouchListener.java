/*
 * Ends the splash on any touch event. It starts MainActivity only if sensorTriggered is set, and
 * finishes the splash activity in every case.
 */
package jp.co.soltavex.gangroad;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

class SplashTouchListener
  implements View.OnTouchListener
{
  final SplashActivity activity;

  public boolean onTouch(View v, MotionEvent event)
  {
    Intent intent = new Intent();
    intent.setClass(this.activity, MainActivity.class);
    if (this.activity.sensorTriggered) {
      this.activity.startActivity(intent);
    }
    this.activity.finish();
    // Returning false leaves the event unconsumed.
    return false;
  }

  SplashTouchListener(SplashActivity activity) {
    this.activity = activity;
  }
}
