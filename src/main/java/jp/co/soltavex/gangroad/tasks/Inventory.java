package jp.co.soltavex.gangroad.tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service reports as owned, by product id.
 */
public class Inventory {

	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
