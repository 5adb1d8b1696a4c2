/*
 * Base class for receiving purchase-state changes. dispatch may be called from any thread and
 * re-posts the change to the given Handler, whose thread then calls the subclass's
 * onPurchaseStateChange. The constructor also looks up the activity's startIntentSender method by
 * reflection, keeping null if the lookup fails.
 */
package jp.co.soltavex.gangroad;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

public abstract class IntentSenderLauncher
{
  /**
   * Matches the signature startIntentSender(IntentSender, Intent, int, int, int).
   */
  private static final Class[] startSenderParamTypes = { IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE };

  private final Handler handler;

  private final Activity activity;

  private Method startMethod;

  private Object[] startArgs = new Object[5];

  private void resolveStartIntentSender()
  {
    try
    {
      // getMethod finds only public methods, inherited ones included; a missing method or a
      // security refusal leaves startMethod null.
      startMethod = activity.getClass().getMethod("startIntentSender", startSenderParamTypes);
    }
    catch (SecurityException | NoSuchMethodException e) {
      startMethod = null;
    }
  }

  /**
   * Returns at once; the callback runs later on the handler's thread.
   */
  void dispatch(PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
  {
    handler.post(new SenderCallbackRunnable(this, purchaseState, productId, quantity, purchaseTime, developerPayload));
  }

  public IntentSenderLauncher(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
    resolveStartIntentSender();
  }

 
  public abstract void onPurchaseStateChange(PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload);
}
