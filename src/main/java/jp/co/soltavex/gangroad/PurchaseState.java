package jp.co.soltavex.gangroad;

public enum PurchaseState {
	
	PURCHASED, CANCELED, REFUNDED;

	// Converts from an ordinal enum value to a PurchaseState.
	public static PurchaseState fromIndex(int index) {
		PurchaseState[] values = PurchaseState.values();
		// An out-of-range index such as -1 or 3 maps to CANCELED. Mapping follows declaration
		// order, so constants must not be reordered.
		if (index < 0 || index >= values.length) {
			return CANCELED;
		}
		return values[index];
	}
}
