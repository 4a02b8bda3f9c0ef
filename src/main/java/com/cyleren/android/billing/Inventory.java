/*
 * Holds query results in two maps keyed by product id. IabHelper fills them directly and callers
 * read them by id; an absent id gives null or false.
 */
package com.cyleren.android.billing;

import java.util.HashMap;
import java.util.Map;

/** The purchases and product details that queries to the store gave. */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
