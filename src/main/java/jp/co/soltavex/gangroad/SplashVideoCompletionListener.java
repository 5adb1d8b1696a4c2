/*
 * Ends the splash when the video completes. MainActivity starts only if sensorTriggered is true,
 * and the splash activity always finishes.
 */
package jp.co.soltavex.gangroad;

import android.content.Intent;
import android.media.MediaPlayer;

class SplashVideoCompletionListener
  implements MediaPlayer.OnCompletionListener
{
  final SplashActivity activity;

  public void onCompletion(MediaPlayer player)
  {
    Intent intent = new Intent();
    intent.setClass(this.activity, MainActivity.class);
    if (this.activity.sensorTriggered) {
      this.activity.startActivity(intent);
    }
    this.activity.finish();
  }

  SplashVideoCompletionListener(SplashActivity activity) {
    this.activity = activity;
  }
}
