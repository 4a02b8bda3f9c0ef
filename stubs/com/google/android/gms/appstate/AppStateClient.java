/*
 * Stand-in for Google Play services' cloud-save client. Signed in means the
 * device has an account of type com.google; without one, connecting fails with
 * a resolution that opens the add-account screen. Saved state is kept per
 * account and state key, in memory for the process. Not the real Play services.
 */
package com.google.android.gms.appstate;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class AppStateClient implements GooglePlayServicesClient {
	private static final Map<String, byte[]> sSavedState = new HashMap<String, byte[]>();

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private String mAccountName;

	public AppStateClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	@Override
	public void connect() {
		Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		if (accounts.length > 0) {
			mAccountName = accounts[0].name;
			mCallbacks.onConnected(null);
		} else {
			Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
					.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
			mFailedListener.onConnectionFailed(new ConnectionResult(
					PendingIntent.getActivity(mContext, 0, addAccount, PendingIntent.FLAG_IMMUTABLE)));
		}
	}

	@Override
	public void disconnect() {
		if (mAccountName != null) {
			mAccountName = null;
			mCallbacks.onDisconnected();
		}
	}

	/**
	 * The listener gets status 0 at once and onStateConflict is never called, unlike Play
	 * services, which loads asynchronously and reports conflicts.
	 */
	public void loadState(OnStateLoadedListener listener, int stateKey) {
		listener.onStateLoaded(0, stateKey, sSavedState.get(mAccountName + "/" + stateKey));
	}

	public void updateState(int stateKey, byte[] data) {
		sSavedState.put(mAccountName + "/" + stateKey, data);
	}

	/**
	 * resolvedVersion is ignored; the resolved data simply replaces the saved state.
	 */
	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData) {
		updateState(stateKey, resolvedData);
		loadState(listener, stateKey);
	}
}
