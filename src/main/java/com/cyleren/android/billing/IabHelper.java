/*
 * Wraps the store's billing service for one product type, inapp. startSetup binds the service and
 * reports to a listener once it connects. Queries and purchases call mService directly, so that
 * connection must exist and dispose must not have run. A purchase takes two calls:
 * launchPurchaseFlow records the request code and listener, and the activity must pass its
 * onActivityResult on to handleActivityResult, which checks the returned data and calls the
 * listener once. Purchases, whether returned by the flow or listed as owned, count only if verify
 * accepts their RSA signature against the key given to the constructor.
 */
package com.cyleren.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Play Store's in-app billing service, API version 3: binds the
 * service, queries purchases and product details, runs the purchase flow and
 * checks each purchase's signature against the app's public key.
 */
public class IabHelper {
	/**
	 * Store code for success. The store's own codes are the non-negative ones named in
	 * getResponseDesc; the helper's own failures below use negative codes, so the two ranges never
	 * overlap.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;

	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final int API_VERSION = 3;

	private final Context mContext;
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code of the pending purchase; handleActivityResult ignores results that carry any
	 * other code.
	 */
	private int mRequestCode;
	/**
	 * Listener of the pending purchase, or null when none is pending.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the binding does not hold on to an activity passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only mService is cleared here; mServiceConn stays set, so dispose still unbinds.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts at 3, which getResponseDesc names Billing unavailable, so a null binder
				// is reported as unavailable rather than as OK.
				int response = 3;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Runs on every connection, so a reconnect after onServiceDisconnected reports
				// setup to the listener again.
				listener.onIabSetupFinished(new IabResult(response, null));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind to the Play Store package, so only that package can answer this action.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Nulling the connection keeps dispose from unbinding a service that was never bound.
			// The listener then runs synchronously, still inside startSetup.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, null));
		}
	}

	/**
	 * Can be called more than once. It unbinds only while a connection is set, and clearing the
	 * listener drops any pending purchase, so a later result for it is ignored.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult result;
		try {
			// The developer payload is empty. A non-OK response, such as 7 (Item already owned),
			// is reported to the listener at once and no screen is started.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, null), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Recorded before the screen starts, because handleActivityResult matches the incoming
			// result against them.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The store's screen answers through the activity's onActivityResult with this request
			// code; the helper only sees the answer if that method passes it on.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, null);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, null);
		}
		// Reached only after an exception, so the listener gets a helper code and no purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for results that are not this helper's pending purchase, so the caller can
		// handle them itself. A second result with the same code also returns false, because the
		// listener is gone by then.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so the listener is called exactly once, and a new purchase
		// started from inside it is not overwritten.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, null), null);
			return true;
		}
		// An absent RESPONSE_CODE counts as 0 (OK).
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Cases in order: OK with verified data yields a Purchase; RESULT_OK with a store error
		// passes the store's code on; RESULT_CANCELED becomes IABHELPER_USER_CANCELLED; any other
		// result code becomes IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			// Missing data, a missing signature, or a signature that fails against the app key are
			// all reported as a verification failure with no purchase.
			if (purchaseData == null || signature == null || !verify(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, null), null);
				return true;
			}
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), new Purchase(purchaseData));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, null), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, null), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, null), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, null), null);
		}
		return true;
	}

	/**
	 * Fills a new Inventory with the verified owned purchases and, when querySkuDetails is true,
	 * with details of moreSkus. Any non-OK code, remote failure or bad JSON throws IabException,
	 * so a partial inventory is never returned.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			// Details are fetched only after purchases returned OK, so the first failing code is
			// the one thrown.
			if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
				r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
			}
			if (r != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(new IabResult(r, null));
			}
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, null));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, null));
		}
		return inv;
	}

	/** Adds the owned products whose signature verifies; returns the store's response code. */
	public int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// If either list is missing from an OK response, it is reported as IABHELPER_BAD_RESPONSE
		// and nothing is added.
		if (purchaseDataList == null || signatureList == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		// The two lists are paired by index. Entries whose signature fails are skipped silently,
		// so the result can be OK with fewer purchases than the store listed, and a repeated
		// productId keeps its last entry.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			String purchaseData = purchaseDataList.get(i);
			String signature = signatureList.get(i);
			if (verify(purchaseData, signature)) {
				Purchase purchase = new Purchase(purchaseData);
				inv.mPurchaseMap.put(purchase.mSku, purchase);
			}
		}
		return response;
	}

	public int querySkuDetails(String itemType, Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		// Copied into an ArrayList because putStringArrayList takes only that type.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
		// Only an OK response without DETAILS_LIST counts as bad. Products the store does not list
		// are simply absent from mSkuMap, so getSkuDetails returns null for them.
		if (details == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (String json : details) {
			SkuDetails d = new SkuDetails(json);
			inv.mSkuMap.put(d.mSku, d);
		}
		return response;
	}

	/**
	 * Rebuilds the RSA key from its Base64 X.509 bytes on every call, then checks a SHA1withRSA
	 * signature over signedData. Any exception, such as an undecodable key or signature, counts as
	 * a failed check.
	 */
	private boolean verify(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Maps store codes 0 to 8 and the helper's negative codes to text. Anything else falls to the
	 * default, so 42 gives "Unknown response: 42".
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case 0: return "OK";
		case 1: return "User canceled";
		case 2: return "Unknown";
		case 3: return "Billing unavailable";
		case 4: return "Item unavailable";
		case 5: return "Developer error";
		case 6: return "Error";
		case 7: return "Item already owned";
		case 8: return "Item not owned";
		case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
		case IABHELPER_BAD_RESPONSE: return "Bad response received";
		case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
		case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
		case IABHELPER_USER_CANCELLED: return "User cancelled";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
		default: return "Unknown response: " + code;
		}
	}
}
