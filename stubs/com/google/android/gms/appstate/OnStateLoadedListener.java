/*
 * Stand-in for Google Play services' cloud-save listener. Not the real Play services.
 */
package com.google.android.gms.appstate;

public interface OnStateLoadedListener {

	void onStateLoaded(int statusCode, int stateKey, byte[] localData);

	void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData);
}
