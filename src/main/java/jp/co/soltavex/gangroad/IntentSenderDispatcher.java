package jp.co.soltavex.gangroad;

import android.content.Context;

public class IntentSenderDispatcher
{
  static IntentSenderLauncher instance;
  
  public static synchronized void setInstance(IntentSenderLauncher iInstance)
  {
    instance = iInstance;
  }
  
  public static void dispatchAsync(Context context, PurchaseState callback, String key, String data, long requestCode, String resultCode)
  {
    new Thread(new SenderDispatchRunnable(callback, key, requestCode, resultCode)).start();
  }
}
