/*
 * Fetches the advertising ID on whatever thread runs it and writes the result into a StringBuilder
 * supplied by the caller, which is how the value is handed back. When limit-ad-tracking is on, it
 * appends the text null instead of the ID. Any exception during the lookup is caught and leaves
 * the builder unchanged.
 */
package jp.co.soltavex.gangroad.tasks;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

final class AdIdTask implements Runnable {

    final Context context;
    final StringBuilder adIdBuilder;

    AdIdTask(Context context, StringBuilder adIdBuilder) {
        this.context = context;
        this.adIdBuilder = adIdBuilder;
    }

    @Override
    public void run() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String googleAdId = adInfo.getId();
            boolean adOptout = adInfo.isLimitAdTrackingEnabled();

            if (adOptout) {
                adIdBuilder.append("null");
            } else {
                adIdBuilder.append(googleAdId);
            }

            Log.d("DEBUG", "AndroidAdID : " + googleAdId);
            Log.d("DEBUG", "OptoutFlag : " + String.valueOf(adOptout));
        } catch (Exception e) {
        }
    }
}
