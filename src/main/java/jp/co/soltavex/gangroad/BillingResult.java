/*
 * Billing outcome codes. fromIndex maps an int to a value, and only RESULT_OK counts as success.
 */
package jp.co.soltavex.gangroad;

public enum BillingResult {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	// Converts from an ordinal enum value to a BillingResult.
	public static BillingResult fromIndex(int index) {
		BillingResult[] values = BillingResult.values();
		// Out-of-range input falls back to RESULT_ERROR, e.g. fromIndex(7) or fromIndex(-1); index
		// 6 is RESULT_ERROR too.
		if (index < 0 || index >= values.length) {
			return RESULT_ERROR;
		}
		return values[index];
	}

	public boolean isSuccess() {
		return this == RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

}
