/*
 * Checks the cloud save of trial sessions. Saved state 0 of the signed-in account holds the same
 * Base64 JSON as the local data. Loading takes the copy with fewer sessions, a reported conflict
 * keeps the copy with more, and a failed sign-in either stops the game or lets it play depending
 * on signinMandatory. The helpers write and read that state through an AppStateClient of their
 * own.
 */
package com.cyleren.android.tryAndBuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

public class CloudSaveTest extends TryAndBuyTestCase {

	private Intent cloudGame() {
		// Three free sessions with cloud save turned on.
		return game("3", "0").putExtra("useCloudSave", true);
	}

	private void signIn() {
		// saved state lives as long as the process: each test signs in with an account of its own
		shadowOf(AccountManager.get(app)).addAccount(new Account("player" + System.nanoTime() + "@example.com", "com.google"));
	}

	private static byte[] sessionsLeft(int sessions) throws Exception {
		// Builds the saved-state format: JSON with freeSessions, Base64-encoded, as bytes;
		// sessionsLeft(2) encodes {"freeSessions":2}.
		return Base64.getEncoder().encodeToString(new JSONObject().put("freeSessions", sessions).toString().getBytes()).getBytes();
	}

	/** The signed-in account's saved state 0, as loadState gives it; after a write when write is not null. */
	private int savedSessions(byte[] write) throws Exception {
		// Single-slot array, so the listener can hand the loaded bytes back out.
		final byte[][] loaded = new byte[1][];
		GooglePlayServicesClient.ConnectionCallbacks connected = new GooglePlayServicesClient.ConnectionCallbacks() {
			public void onConnected(Bundle hint) {
			}

			public void onDisconnected() {
			}
		};
		AppStateClient client = new AppStateClient(app, connected, (ConnectionResult r) -> {
		});
		// The state is read right after loadState returns, so this relies on the client calling
		// the listener before then.
		client.connect();
		if (write != null) {
			client.updateState(0, write);
		}
		client.loadState(new OnStateLoadedListener() {
			public void onStateLoaded(int status, int key, byte[] data) {
				loaded[0] = data;
			}

			public void onStateConflict(int key, String version, byte[] local, byte[] server) {
			}
		}, 0);
		return new JSONObject(new String(Base64.getDecoder().decode(loaded[0]))).getInt("freeSessions");
	}

	private void assertSignInFailedDialogCloses(TryAndBuyManagerActivity activity) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only the neutral button is pressed; after it the activity must finish without permission
		// to play.
		assertEquals("Google Authentication Failed", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertFalse(allowedToPlay(activity));
	}

	/** Launches without an account; checks that the add-account screen was started for a result. */
	private IntentSenderRequest launchSignedOut(TryAndBuyManagerActivity[] activity, Intent intent) {
		activity[0] = launch(intent);
		IntentSenderRequest request = shadowOf(activity[0]).getLastIntentSenderRequest();
		request.send();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(app).getNextStartedActivity().getAction());
		return request;
	}

	@Test
	public void cloudStateWithFewerSessionsWinsAndIsSavedBack() throws Exception {
		signIn();
		// The local copy says 3 and the cloud says 2. The launch starts from the smaller 2, spends
		// one session and writes 1 to both places.
		trialState().edit().putInt("freeSessions", 3).commit();
		savedSessions(sessionsLeft(2));
		assertTrue(allowedToPlay(launch(cloudGame())));
		assertEquals(1, trialState().getInt("freeSessions", -1));
		assertEquals(1, savedSessions(null));
	}

	@Test
	public void stateConflictResolvesToTheCopyWithMoreSessions() throws Exception {
		signIn();
		TryAndBuyManagerActivity activity = launch(cloudGame().putExtra("showBuySceenForFreeTrial", true));
		// Local 2 against server 1: unlike loading, the conflict keeps the larger 2 and writes it
		// to both copies.
		activity.onStateConflict(0, "v1", sessionsLeft(2), sessionsLeft(1));
		assertEquals(2, savedSessions(null));
		assertEquals(2, trialState().getInt("freeSessions", -1));
	}

	@Test
	public void signInAfterResolutionGoesOnWithCloudSave() throws Exception {
		TryAndBuyManagerActivity[] activity = new TryAndBuyManagerActivity[1];
		IntentSenderRequest request = launchSignedOut(activity, cloudGame());
		// Without an account, the activity waits for the add-account screen instead of finishing.
		assertFalse(activity[0].isFinishing());
		signIn();
		// The account exists by the time the resolution returns OK, so sign-in succeeds and the
		// first session leaves 3 - 1 = 2 in the cloud.
		activity[0].onActivityResult(request.requestCode, Activity.RESULT_OK, null);
		assertTrue(allowedToPlay(activity[0]));
		assertEquals(2, savedSessions(null));
	}

	@Test
	public void cancelledSignInStopsOnlyWhenMandatory() {
		TryAndBuyManagerActivity[] activity = new TryAndBuyManagerActivity[1];
		IntentSenderRequest request = launchSignedOut(activity, cloudGame().putExtra("signinMandatory", true));
		// With signinMandatory, a cancelled sign-in ends in the failure dialog and no play.
		activity[0].onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		assertSignInFailedDialogCloses(activity[0]);

		// Without signinMandatory, the same cancel still lets the game play.
		request = launchSignedOut(activity, cloudGame());
		activity[0].onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(allowedToPlay(activity[0]));
	}

	@Test
	public void noNetworkShowsSignInFailedDialog() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the activity shows the same sign-in failure dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertSignInFailedDialogCloses(launch(cloudGame()));
	}
}
