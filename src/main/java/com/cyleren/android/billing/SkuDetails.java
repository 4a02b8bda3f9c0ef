/*
 * Parses a product's JSON for its productId and price. optString turns a missing key into an empty
 * string, while malformed JSON throws.
 */
package com.cyleren.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails {
	String mSku;
	public String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}
}
