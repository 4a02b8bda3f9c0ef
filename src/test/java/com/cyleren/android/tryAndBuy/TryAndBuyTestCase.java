/*
 * Shared setup for the activity tests. Before each test, the store is registered as the bound
 * billing service with one product at one price, and an HTTP server on a loopback port records
 * every proxied request into hits. The helpers build the game's launch intent, start the activity
 * and drain the main looper, read the activity's result and the trial preferences, and find views
 * and list rows by resource name.
 */
package com.cyleren.android.tryAndBuy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.PlayStoreStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the activity as a game does, with the store stand-in bound and analytics sent to a loopback proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class TryAndBuyTestCase {
	static final String PRODUCT = "full_version";
	static final String PRICE = "$0.99";

	Application app;
	PlayStoreStandIn store;
	HttpServer proxy;
	/** Each analytics hit: the requested URL, then the user agent. */
	final BlockingQueue<String[]> hits = new LinkedBlockingQueue<String[]>();

	@Before
	public void startStoreAndProxy() throws Exception {
		app = RuntimeEnvironment.getApplication();
		store = new PlayStoreStandIn(app);
		store.addProduct(PRODUCT, PRICE);
		// Binding this exact action and package now connects to store, the same intent IabHelper
		// sends.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);

		// Port 0 lets the system pick a free port; the actual port is read back for the proxy
		// property.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			hits.add(new String[] { exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("User-Agent") });
			// A length of -1 sends the 200 status with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		proxy.start();
		// Plain-HTTP requests made through HttpURLConnection in this JVM now go to the loopback
		// server instead of the network.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
	}

	/** The proxy properties stay set, so that a hit sent after a test ends stays on loopback. */
	@After
	public void stopProxy() {
		proxy.stop(0);
	}

	Intent game(String freeSessions, String freeDays) {
		// Counts are passed as strings; each test passes 0 for the kind of trial it does not use.
		return new Intent(app, TryAndBuyManagerActivity.class).putExtra("productId", PRODUCT)
				.putExtra("appLicenseKey", store.getPublicKey()).putExtra("freeSessions", freeSessions)
				.putExtra("freeDays", freeDays).putExtra("buyText", "Buy").putExtra("freePlayText", "Play free")
				.putExtra("vender", "tester");
	}

	TryAndBuyManagerActivity launch(Intent intent) {
		TryAndBuyManagerActivity activity = Robolectric.buildActivity(TryAndBuyManagerActivity.class, intent).setup().get();
		// setup runs create, start and resume; idle then runs the work they posted.
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean allowedToPlay(Activity activity) {
		Intent result = shadowOf(activity).getResultIntent();
		return activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK
				&& result != null && result.getBooleanExtra("isAllowedToPlay", false);
	}

	SharedPreferences trialState() {
		return app.getSharedPreferences("tryNBuyPreference", 0);
	}

	<T> T view(Activity activity, String id) {
		// Looks the id up by name in the activity's package; returns null when no view has it, and
		// casts unchecked to the caller's type.
		return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	List<String> rows(Activity activity) {
		ListAdapter adapter = this.<ListView>view(activity, "tryAndBuyList").getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	void click(Activity activity, int row) {
		ListView list = view(activity, "tryAndBuyList");
		// Clicks by position with no view, passing the position as the row id too.
		list.performItemClick(null, row, row);
		idle();
	}

	String[] nextHit() throws InterruptedException {
		// Hits arrive on the server's own thread, so this waits up to 10 seconds and returns null
		// on timeout.
		return hits.poll(10, TimeUnit.SECONDS);
	}
}
