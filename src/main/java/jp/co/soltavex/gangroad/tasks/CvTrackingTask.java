/*
 * Runnable that sends a conversion for its stored number through AppUtils.sendCaSpConnect, and
 * skips the send when the number is zero or below.
 */
package jp.co.soltavex.gangroad.tasks;

import android.content.Context;

final class CvTrackingTask implements Runnable {

    final int cvId;
    final Context context;

    CvTrackingTask(int cvId, Context context) {
        this.cvId = cvId;
        this.context = context;
    }

    @Override
    public void run() {
        if (cvId > 0) {
            AppUtils.sendCaSpConnect(context, cvId);
        }
    }
}
