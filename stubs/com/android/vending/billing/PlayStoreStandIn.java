/*
 * Stand-in for the Play Store's billing service, for tests: it sells the
 * products a test lists, owns nothing at first (it answers unpaid), signs with
 * an RSA key pair made at run time, and completes a purchase only when a test
 * calls completePurchase. Not the real store.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private final Context mContext;
	private final KeyPair mKeys;
	private final Map<String, String> mPrices = new LinkedHashMap<String, String>();
	private final Map<String, String> mPurchaseData = new LinkedHashMap<String, String>();
	private final Map<String, String> mSignatures = new LinkedHashMap<String, String>();

	public PlayStoreStandIn(Context context) throws Exception {
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
	}

	public void addProduct(String sku, String price) {
		mPrices.put(sku, price);
	}

	/** The public key in Base64, as the store gives it to a developer. */
	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded());
	}

	/** Completes a purchase as a buyer would; returns the signed result intent. */
	public Intent completePurchase(String sku) throws Exception {
		// Purchase data carries no purchase token, order id or developer payload, unlike the real
		// store.
		String data = new JSONObject().put("productId", sku).put("purchaseState", 0)
				.put("purchaseTime", System.currentTimeMillis()).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(data.getBytes());
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		mPurchaseData.put(sku, data);
		mSignatures.put(sku, signature);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API version 3 with type inapp counts as supported; the real store also supports the
		// subs type.
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mPrices.containsKey(sku)) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", mPrices.get(sku)).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mPrices.containsKey(sku)) {
			return response(4);
		}
		if (mPurchaseData.containsKey(sku)) {
			return response(7);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("productId", sku);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuation token are ignored and no INAPP_PURCHASE_ITEM_LIST is returned,
		// unlike the real store, which lists owned products there.
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchaseData.values()));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures.values()));
		return b;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
