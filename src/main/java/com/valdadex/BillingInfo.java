/*
 * Holds one purchase record and turns it into a form-encoded query string for posting. The
 * constructor fills every field that toString prints with a placeholder, so none prints as null
 * unless a setter stores null. The purchased and packageName fields start at 0 and null, never
 * appear in the string, and purchased only drives isPurchased.
 */
package com.valdadex;

public class BillingInfo {

	private String refererId;
	private String orderId;
	private String productId;
	private String purchaseTime;
	private int purchaseState;
	private String developerPayload;
	/**
	 * Only the value 1 counts as purchased; the default 0 and any other number read as not
	 * purchased.
	 */
	private int purchased;
	private String packageName;

	public BillingInfo() {
		this.initDefaults();

	}

	private void initDefaults() {
		this.refererId = "no_referer_id";
		this.orderId = "no_order_id";
		this.productId = "no_product_id";
		this.purchaseTime = "no_purchase_time";
		this.purchaseState = -1;
		this.developerPayload = "";
	}

	public void setRefererId(String ref) {
		this.refererId = ref;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public void setPurchaseTime(String purchaseTime) {
		this.purchaseTime = purchaseTime;
	}
	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}
	public void setDeveloperPayload(String developerPayload) {
		// A null payload is ignored, so the empty default stays and toString ends with
		// "developer_payload=" rather than "developer_payload=null".
		if( developerPayload!=null ){
			this.developerPayload = developerPayload;
		}
	}


	public boolean isPurchased() {
		return purchased==1;
	}

	public void setPurchased(int purchased) {
		this.purchased = purchased;
	}



	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public String toString() {
		// With the defaults this yields
		// "referer_id=no_referer_id&order_id=no_order_id&product_id=no_product_id&purchase_time=no_purchase_time&purchase_state=-1&developer_payload=".
		// Each value is concatenated exactly as stored.
		String str = "referer_id=" + this.refererId + "&order_id=" + this.orderId + "&product_id=" + this.productId + "&purchase_time=" + this.purchaseTime + "&purchase_state=" + this.purchaseState + "&developer_payload=" + this.developerPayload;
		return str;
	}
}
