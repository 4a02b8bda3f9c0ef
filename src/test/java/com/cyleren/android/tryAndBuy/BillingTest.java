/*
 * Drives TryAndBuyManagerActivity against the store bound by TryAndBuyTestCase. It checks that an
 * owned product skips the screen, a missing service shows a store message, and a purchase from the
 * buy row lets play and sends an analytics event. Purchases signed with another key, or cancelled,
 * keep the screen open. The last test calls BillingClient directly.
 */
package com.cyleren.android.tryAndBuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.cyleren.android.billing.BillingClient;

import java.net.URLDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends TryAndBuyTestCase {

	private TryAndBuyManagerActivity launchScreen() {
		// Three free sessions with the buy screen shown, so row 0 is the try row and row 1 is the
		// buy row.
		return launch(game("3", "0").putExtra("showBuySceenForFreeTrial", true));
	}

	/** Clicks the buy row and checks that the store's purchase screen was started for a result. */
	private IntentSenderRequest clickBuy(TryAndBuyManagerActivity activity) {
		click(activity, 1);
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// The purchase screen appears among the started activities only after the captured intent
		// sender is sent.
		request.send();
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
		assertEquals(PRODUCT, screen.getStringExtra("productId"));
		return request;
	}

	@Test
	public void boughtProductLetsPlayWithoutScreen() throws Exception {
		store.completePurchase(PRODUCT);
		TryAndBuyManagerActivity activity = launchScreen();
		assertTrue(allowedToPlay(activity));
		// A null lookup shows the try-or-buy list was never shown.
		assertEquals(null, view(activity, "tryAndBuyList"));
	}

	@Test
	public void noBillingServiceShowsStoreMessageAndOkCloses() {
		// Makes bindService fail for the billing action.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		TryAndBuyManagerActivity activity = launch(game("3", "0"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("This App requires the latest version of the Google Play Store or you may not be logged in to it.",
				shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertFalse(allowedToPlay(activity));
	}

	@Test
	public void completedPurchaseLetsPlayAndSendsEventHit() throws Exception {
		TryAndBuyManagerActivity activity = launchScreen();
		// Drops the appview hit sent when the screen opens, so the next hit is the purchase's.
		nextHit();
		IntentSenderRequest request = clickBuy(activity);
		// completePurchase marks the product as owned and returns the store's result intent, which
		// is fed back with the buy request's code.
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, store.completePurchase(PRODUCT));
		assertTrue(allowedToPlay(activity));
		String[] hit = nextHit();
		String url = URLDecoder.decode(hit[0], "UTF-8");
		assertTrue(url, url.contains("&t=event") && url.contains("&ea=" + PRICE));
	}

	@Test
	public void badlySignedOrCancelledPurchaseDoesNotLetPlay() throws Exception {
		TryAndBuyManagerActivity activity = launchScreen();
		// A second store instance signs with its own key, so its purchase fails the check against
		// the key the game passed.
		PlayStoreStandIn otherStore = new PlayStoreStandIn(app);
		otherStore.addProduct(PRODUCT, PRICE);
		activity.onActivityResult(clickBuy(activity).requestCode, Activity.RESULT_OK, otherStore.completePurchase(PRODUCT));
		assertFalse(activity.isFinishing());
		activity.onActivityResult(clickBuy(activity).requestCode, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void buyingAnOwnedProductLetsPlay() throws Exception {
		TryAndBuyManagerActivity activity = launchScreen();
		// Ownership is set after the screen opens, so the buy click itself must find the product
		// owned.
		store.completePurchase(PRODUCT);
		click(activity, 1);
		assertTrue(allowedToPlay(activity));
	}

	@Test
	public void billingClientTellsOwnedFromNotBought() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] setUp = new boolean[1];
		// The setup callback gets a boolean, which is stored in an array because a lambda cannot
		// assign a local.
		BillingClient client = new BillingClient(activity, store.getPublicKey(), result -> setUp[0] = result);
		client.startSetup();
		idle();
		assertTrue(setUp[0]);
		assertFalse(client.queryPurchase(PRODUCT));
		assertFalse(client.isSkuPurchased(PRODUCT));
		store.completePurchase(PRODUCT);
		assertTrue(client.queryPurchase(PRODUCT));
		assertTrue(client.isSkuPurchased(PRODUCT));
		assertEquals(PRICE, client.getItemPrice(PRODUCT));
		client.dispose();
	}
}
