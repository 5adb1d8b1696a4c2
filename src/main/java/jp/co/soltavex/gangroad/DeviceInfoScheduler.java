/*
 * Holds a Handler bound to the looper of the thread that created it, and posts a DeviceInfoRequest
 * to it with no delay.
 */
package jp.co.soltavex.gangroad;

import android.os.Handler;

class DeviceInfoScheduler {
  Handler handler;

  Runnable pending;
  final MainActivity activity;

  public void scheduleDeviceInfo(String uuid, String token)
  {
    // pending only keeps the latest request; a request posted earlier stays queued and still runs.
    this.pending = new DeviceInfoRequest(this, uuid, token);
    this.handler.postDelayed(this.pending, 0L);
  }

  DeviceInfoScheduler(MainActivity activity) {
    this.activity = activity;
    this.handler = new Handler();
    this.pending = null;
  }
}
