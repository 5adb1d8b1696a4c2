package jp.co.soltavex.gangroad;

class SenderCallbackRunnable
  implements Runnable
{
  final IntentSenderLauncher owner;
  final PurchaseState callback;
  final String key;
  final int status;
  final long timestamp;
  final String payload;

  public void run()
  {
    this.owner.onSenderResult(this.callback, this.key, this.status, this.timestamp, this.payload);
  }

  SenderCallbackRunnable(IntentSenderLauncher owner, PurchaseState callback, String key, int status, long timestamp, String payload)
  {
    this.owner = owner;
    this.callback = callback;
    this.key = key;
    this.status = status;
    this.timestamp = timestamp;
    this.payload = payload;
  }
}
