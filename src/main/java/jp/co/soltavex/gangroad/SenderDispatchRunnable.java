package jp.co.soltavex.gangroad;

final class SenderDispatchRunnable
  implements Runnable
{
  final PurchaseState callback;
  final String key;
  final long timestamp;
  final String payload;
  
  public void run()
  {

    synchronized (IntentSenderDispatcher.class) {
      if (IntentSenderDispatcher.instance != null) {
        IntentSenderDispatcher.instance.dispatch(this.callback, this.key, 1, this.timestamp, this.payload);
      }
    }
  }
  
  SenderDispatchRunnable(PurchaseState callback, String key, long timestamp, String payload) {
    this.callback = callback;
    this.key = key;
    this.timestamp = timestamp;
    this.payload = payload;
  }
}
