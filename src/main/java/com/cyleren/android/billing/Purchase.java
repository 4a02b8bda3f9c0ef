/*
 * Keeps only the productId from the purchase JSON; a missing key gives an empty string.
 */
package com.cyleren.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it. */
public class Purchase {
	String mSku;

	public Purchase(String json) throws JSONException {
		mSku = new JSONObject(json).optString("productId");
	}
}
