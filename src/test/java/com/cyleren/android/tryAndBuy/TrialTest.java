/*
 * Checks the local trial rules. A session trial spends one session per launch, and a day trial
 * ends once its days have passed. The try-or-buy screen shows its texts and counts and sends an
 * appview hit. Stored state that contradicts the configured trial shows only the buy row, and an
 * external backup restores the trial after the app data is cleared.
 */
package com.cyleren.android.tryAndBuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class TrialTest extends TryAndBuyTestCase {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private void assertBuyOnlyScreen(TryAndBuyManagerActivity activity) {
		assertFalse(activity.isFinishing());
		TextView trialOver = view(activity, "trialExostedMessage");
		assertEquals(View.VISIBLE, trialOver.getVisibility());
		assertEquals("Free trials completed", trialOver.getText().toString());
		assertEquals(Arrays.asList("Buy at " + PRICE), rows(activity));
	}

	@Test
	public void sessionTrialCountsDownThenShowsBuyOnlyScreen() {
		// With 2 sessions, the first launch leaves 1, the second leaves 0, and the third shows
		// only the buy row.
		assertTrue(allowedToPlay(launch(game("2", "0"))));
		assertEquals(1, trialState().getInt("freeSessions", -1));
		assertTrue(allowedToPlay(launch(game("2", "0"))));
		assertEquals(0, trialState().getInt("freeSessions", -1));
		assertBuyOnlyScreen(launch(game("2", "0")));
	}

	@Test
	public void dayTrialEndsAfterItsDays() {
		assertTrue(allowedToPlay(launch(game("0", "3"))));
		long fourDaysAgo = System.currentTimeMillis() - 4 * DAY;
		// Moving both dates four days back exceeds the 3-day trial.
		trialState().edit().putLong("firstUsedDate", fourDaysAgo).putLong("lastUsedDate", fourDaysAgo).commit();
		assertBuyOnlyScreen(launch(game("0", "3")));
	}

	@Test
	public void tryOrBuyScreenShowsTextsAndTryRowLetsPlay() throws Exception {
		TryAndBuyManagerActivity activity = launch(game("3", "0").putExtra("showBuySceenForFreeTrial", true)
				.putExtra("promoText", "Full game, no limits"));
		assertFalse(activity.isFinishing());
		assertEquals("Try and Buy", this.<TextView>view(activity, "appName").getText().toString());
		assertEquals("Full game, no limits", this.<TextView>view(activity, "discription").getText().toString());
		assertEquals(Arrays.asList("Play free - 3 tries left", "Buy at " + PRICE), rows(activity));

		String[] hit = nextHit();
		// The appview hit reaches the proxy, with the WebView user agent in its header.
		assertTrue(hit[0], hit[0].startsWith("http://www.google-analytics.com/collect?") && hit[0].contains("&t=appview"));
		assertEquals(new WebView(activity).getSettings().getUserAgentString(), hit[1]);

		click(activity, 0);
		// Choosing the try row spends one of the 3 shown sessions, leaving 2.
		assertTrue(allowedToPlay(activity));
		assertEquals(2, trialState().getInt("freeSessions", -1));
	}

	@Test
	public void screenHidesAbsentPromoTextAndCountsDaysLeft() {
		TryAndBuyManagerActivity activity = launch(game("0", "3").putExtra("showBuySceenForFreeTrial", true));
		assertEquals(View.GONE, this.<TextView>view(activity, "discription").getVisibility());
		// A 3-day trial shows 2 days left on its first launch.
		assertEquals("Play free - 2 Days left", rows(activity).get(0));
	}

	@Test
	public void tamperedTrialStateShowsBuyOnlyScreen() {
		// A stored count of 5, above the configured 2 sessions, is treated as tampering.
		trialState().edit().putInt("freeSessions", 5).commit();
		assertBuyOnlyScreen(launch(game("2", "0")));

		// A first-used date one day after the last-used date is rejected the same way.
		trialState().edit().clear().putInt("freeDays", 3).putLong("firstUsedDate", System.currentTimeMillis() + DAY)
				.putLong("lastUsedDate", System.currentTimeMillis()).commit();
		assertBuyOnlyScreen(launch(game("0", "3")));
	}

	@Test
	public void externalBackupRestoresTrialAfterDataIsCleared() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(allowedToPlay(launch(game("3", "0"))));
		File backup = new File(Environment.getExternalStorageDirectory(), "." + TryAndBuyUtils.getMD5(app.getPackageName()));
		// The backup file holds the trial JSON in Base64, with 2 sessions left after the first
		// launch of a 3-session trial.
		String saved = new String(Base64.getDecoder().decode(Files.readString(backup.toPath()).trim()));
		assertEquals(2, new JSONObject(saved).getInt("freeSessions"));

		// Clearing the preferences mimics cleared app data; the backup brings back 2, so this
		// launch leaves 1.
		trialState().edit().clear().commit();
		assertTrue(allowedToPlay(launch(game("3", "0"))));
		assertEquals(1, trialState().getInt("freeSessions", -1));
	}
}
