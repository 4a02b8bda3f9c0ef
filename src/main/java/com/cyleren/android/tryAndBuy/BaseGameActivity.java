/*
 * Ties an AppStateClient to the activity's visible lifetime when the subclass asks for one. The
 * client is built in onCreate only if requestedClients has the CLIENT_APPSTATE bit, connected in
 * onStart and disconnected in onStop. A failed connection goes through the Play services
 * resolution screen only after beginUserInitiatedSignIn. That screen's answer arrives in
 * onActivityResult, which reconnects on RESULT_OK; every other path ends in onSignInFailed.
 */
package com.cyleren.android.tryAndBuy;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Base of an activity that signs in to Play games: it keeps the requested
 * clients connected while the activity is started and reports the sign-in
 * through onSignInSucceeded and onSignInFailed.
 */
public abstract class BaseGameActivity extends Activity {
	/**
	 * A bit in the requestedClients mask; other bits are ignored here.
	 */
	public static final int CLIENT_APPSTATE = 4;
	private static final int RC_RESOLVE = 9001;

	private final int mRequestedClients;
	private AppStateClient mAppStateClient;
	private boolean mUserInitiatedSignIn = false;

	private final SignInListener mSignInListener = new SignInListener();

	private class SignInListener implements GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener {
		@Override
		public void onConnected(Bundle connectionHint) {
			onSignInSucceeded();
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// The flag is cleared before the resolution starts, so only one resolution is tried
			// per user sign-in, and a later failure goes straight to onSignInFailed.
			if (mUserInitiatedSignIn && result.hasResolution()) {
				mUserInitiatedSignIn = false;
				try {
					result.startResolutionForResult(BaseGameActivity.this, RC_RESOLVE);
					return;
				} catch (IntentSender.SendIntentException e) {
				}
			}
			onSignInFailed();
		}
	}

	protected BaseGameActivity(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((mRequestedClients & CLIENT_APPSTATE) != 0) {
			mAppStateClient = new AppStateClient(this, mSignInListener, mSignInListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mAppStateClient != null) {
			mAppStateClient.connect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAppStateClient != null) {
			mAppStateClient.disconnect();
		}
	}

	public AppStateClient getAppStateClient() {
		return mAppStateClient;
	}

	/**
	 * Needs the CLIENT_APPSTATE bit, because mAppStateClient exists only then.
	 */
	public void beginUserInitiatedSignIn() {
		mUserInitiatedSignIn = true;
		mAppStateClient.connect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes pass through untouched.
		if (requestCode == RC_RESOLVE) {
			if (resultCode == RESULT_OK) {
				mAppStateClient.connect();
			} else {
				onSignInFailed();
			}
		}
	}
}
