/*
 * Switches the splash ViewFlipper to its next child with fade-in and fade-out animations, then
 * starts the video as the transition begins.
 */
package jp.co.soltavex.gangroad;

import android.view.animation.AnimationUtils;
import android.widget.VideoView;
import android.widget.ViewFlipper;

class SplashAnimationRunnable implements Runnable
{
  final SplashActivity activity;
  final ViewFlipper flipper;
  final VideoView videoView;

  public void run()
  {
    // The animations are set before showNext so that this switch uses them.
    this.flipper.setInAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.fade_in));
    this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.fade_out));
    this.flipper.showNext();
    this.videoView.start();
  }

  SplashAnimationRunnable(SplashActivity activity, ViewFlipper flipper, VideoView videoView) {
    this.activity = activity;
    this.flipper = flipper;
    this.videoView = videoView;
  }
}
