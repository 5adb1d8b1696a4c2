/*
 * Plain mutable record of one order: order id, product id, a retry counter and a status code.
 */
package jp.co.soltavex.gangroad;

public class PurchaseInfo
{
  public String orderId;
  public String productId;
  public int retryCount;
  public int status;
}
