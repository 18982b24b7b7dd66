// Stand-in for the in-app billing helper's Inventory (the billing service is not rebuilt, no registry
// serves it); it does only this: answers what is owned, and the stand-in billing owns nothing.
package com.elrovan.weatherwhiskers.iabutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
