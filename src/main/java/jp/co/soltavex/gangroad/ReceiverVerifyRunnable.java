/*
 * Verification step driven by a DelayedTaskHelper. It calls the helper's receiver.verifyPurchase
 * and reacts to the result. On a connection error it reposts the helper's originating runnable
 * after 2 seconds. On code "0" it hands the signed data to receiver.handlePurchaseData, and on any
 * other code it cancels the helper.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;

import java.util.HashMap;

import jp.co.soltavex.gangroad.tasks.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

class ReceiverVerifyRunnable implements Runnable {
  final DelayedTaskHelper owner;
  final Context context;
  final String signedData;
  final String signature;
  
  public void run()
  {
    HashMap data = this.owner.receiver.verifyPurchase(this.context, this.signedData, this.signature);
    Object connectionError = data.get("connection_error_key");
    if (connectionError != null) {
      // The retry posts whatever runnable the helper holds in originatingRunnable, on its
      // originatingHandler.
      this.owner.originatingHandler.postDelayed(this.owner.originatingRunnable, 2000L);
    } else {
      String jsonResult = (String)data.get("json_result_key");
      try {
        JSONObject json = new JSONObject(jsonResult);
        String resultCode = json.getString("code");
        AppLog.debug("--------- kakin.ninsyo --------", "kakin.verify.result:" + resultCode);
        if ("0".equals(resultCode)) {
          this.owner.receiver.handlePurchaseData(this.context, this.signedData);
        } else {
          AppLog.debug("--------- kakin.ninsyo NG -------------", "kakin.verify.NG");
          this.owner.cancel();
        }
      } catch (JSONException e) {
        // A malformed result or a missing "code" is logged under the "AppReceiver" tag and is not
        // retried.
        AppLog.error("AppReceiver", e.getMessage(), e);
      }
    }
  }
  
  ReceiverVerifyRunnable(DelayedTaskHelper owner, Context context, String signedData, String signature) {
    this.owner = owner;
    this.context = context;
    this.signedData = signedData;
    this.signature = signature;
  }
}
