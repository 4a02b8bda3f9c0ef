/*
 * Wraps an IabHelper so an activity has one object for in-app billing: setup, purchase checks,
 * buying, prices and teardown. Callers construct it, call startSetup and wait for
 * IBillingSetupInterface.setupFinished before using the query and purchase methods, because those
 * call the helper directly. Purchase results come back to the activity under GP_REQUEST_CODE and
 * are forwarded through handleActivityResult. A failed setup or dispose drops the helper, and
 * isBillingSupported is the flag callers check.
 */
package com.cyleren.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;

public class BillingClient {

	/**
	 * Only a successful setup callback sets this to true; nothing in this class sets it back to
	 * false.
	 */
	private boolean isBillingSupported = false;
	private Activity activity;
	public static final int GP_REQUEST_CODE = 1003;

	// The helper object
	private IabHelper mHelper;
	private IBillingSetupInterface mSetupInterface;

	public BillingClient(Activity activity, String publicKey,
			IBillingSetupInterface setupInterface) {
		this.activity = activity;
		this.mSetupInterface = setupInterface;
		// On releases before FROYO no helper is created, and startSetup then reports false at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mHelper = new IabHelper(activity, publicKey);
		}
	}

	public boolean isBillingSupported() {
		return isBillingSupported;
	}

	public void startSetup() {
		if (null != mHelper) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// On failure the helper is disposed and dropped, so later calls see no helper.
					// The listener is told the current flag in both cases.
					if (result.isSuccess()) {
						isBillingSupported = true;
					} else {
						// Oh noes, there was a problem.
						if (null != mHelper) {
							mHelper.dispose();
						}
						mHelper = null;
					}
					mSetupInterface.setupFinished(isBillingSupported);
				}
			});
		

		} else {
			mSetupInterface.setupFinished(false);
		}
	}

	public boolean queryPurchase(String itemid) {
		Inventory inventory = null;
		ArrayList<String> skusList = new ArrayList<String>();
		skusList.add(itemid);
		try {
			inventory = mHelper.queryInventory(false, skusList);
		} catch (IabException e) {
		}

		return inventory.hasPurchase(itemid);
	}

	public void purchaseSKU(String sku,
			IabHelper.OnIabPurchaseFinishedListener finishedListener) {

		mHelper.launchPurchaseFlow(activity, sku, GP_REQUEST_CODE,
				finishedListener);

	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	public boolean isSkuPurchased(String productId){
		Inventory inv = new Inventory();
		boolean isPurchased = false;
		try {
			// Queries "inapp" purchases and treats response 0 as OK; a thrown RemoteException or
			// JSONException leaves the answer false.
			int resp = mHelper.queryPurchases(inv, "inapp");
			if(resp==0){
				isPurchased = inv.hasPurchase(productId);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isPurchased;
	}

	public void dispose() {
		if (null != mHelper)
			mHelper.dispose();
		mHelper = null;
	}

	public static interface IBillingSetupInterface {
		public void setupFinished(boolean result);
	}

	public String getItemPrice(String productId) {
		String price = null;
		Inventory inv = new Inventory();
		ArrayList<String> list = new ArrayList<String>();
		list.add(productId);
		try {
			// Returns the SKU's price string only when the details query answers OK and holds an
			// entry for productId; every other outcome, including any exception, returns null.
			if(mHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inv, list) == IabHelper.BILLING_RESPONSE_RESULT_OK){
				if(inv.getSkuDetails(productId) != null)
					price = inv.getSkuDetails(productId).mPrice; 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return price;
	}
}
