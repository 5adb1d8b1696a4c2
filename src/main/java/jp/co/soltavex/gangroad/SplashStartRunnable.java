/*
 * Ends the splash screen. MainActivity starts only when sensorTriggered is true, and the splash
 * activity finishes either way.
 */
package jp.co.soltavex.gangroad;

import android.content.Intent;

class SplashStartRunnable implements Runnable
{
  final SplashActivity activity;

  public void run()
  {
    Intent intent = new Intent();
    intent.setClass(this.activity, MainActivity.class);
    if (this.activity.sensorTriggered) {
      this.activity.startActivity(intent);
    }
    this.activity.finish();
  }

  SplashStartRunnable(SplashActivity activity) {
    this.activity = activity;
  }
}
