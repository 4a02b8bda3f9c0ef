package com.cyleren.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it, with its signed data. */
public class Purchase {
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		mSku = new JSONObject(json).optString("productId");
	}
}
