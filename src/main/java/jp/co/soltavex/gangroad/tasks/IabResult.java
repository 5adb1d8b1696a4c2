package jp.co.soltavex.gangroad.tasks;

import jp.co.soltavex.gangroad.BillingResult;

/**
 * Outcome of a billing helper operation: the billing service's response code and a message.
 */
public class IabResult {

	final int response;
	final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == BillingResult.RESULT_OK.ordinal();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + BillingResult.fromIndex(response) + ")";
	}
}
