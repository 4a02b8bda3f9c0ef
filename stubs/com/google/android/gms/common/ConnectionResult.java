/*
 * Stand-in for Google Play services' ConnectionResult, with only the members
 * this project calls: the screen that may resolve a failed sign-in. Not the
 * real Play services.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	private final PendingIntent mResolution;

	/**
	 * Keeps no status code, unlike Play services, whose results carry one.
	 */
	public ConnectionResult(PendingIntent resolution) {
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
