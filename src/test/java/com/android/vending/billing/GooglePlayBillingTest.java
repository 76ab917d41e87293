package com.android.vending.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

	/**
	 * Each listener call appends sku, state, time and token in that order, so entry 0 is the first
	 * purchase reported in a test and element 3 is its token.
	 */
	private final List<Object[]> purchases = new ArrayList<Object[]>();
	private final GooglePlayBilling.OnItemPurchasedListener listener = (sku, state, time, token) -> this.purchases
			.add(new Object[] { sku, state, time, token });
	private Application app;
	private InAppBillingService store;
	private GooglePlayBilling billing;
	private Activity activity;

	/**
	 * Binding happens in PlayStore.connect, which idles the main looper; store, billing and
	 * activity stay null until this has run.
	 */
	private void connect() throws Exception {
		this.app = RuntimeEnvironment.getApplication();
		this.store = PlayStore.install(this.app);
		this.billing = PlayStore.connect(this.app, this.store);
		this.activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Buys the sku with the store paying, handing its answer to the billing; returns that answer. */
	private Intent buy(String sku, boolean subs) throws Exception {
		// Without this the buy screen answers cancelled and handleActivityResult throws instead of
		// reporting the purchase.
		this.store.setPaying(true);
		this.billing.launchPurchaseFlow(this.activity, sku, subs, 1);
		Instrumentation.ActivityResult answer = this.store.buyScreenResult();
		this.billing.handleActivityResult(answer.getResultCode(), answer.getResultData(), this.listener);
		return answer.getResultData();
	}

	/**
	 * Returns the failure code; assertThrows fails the test when nothing, or another exception
	 * type, is thrown.
	 */
	private static int code(ThrowingRunnable call) {
		return assertThrows(GooglePlayBillingException.class, call).getCode();
	}

	@Test
	public void constructorFailsWithoutPlayStore() {
		// No store is installed in this application, so the constructor is expected to fail; only
		// the message is checked.
		Exception ex = assertThrows(Exception.class,
				() -> new GooglePlayBilling(RuntimeEnvironment.getApplication(), "MIIBIjANBg=="));
		assertEquals("Unsupported Google Play version", ex.getMessage());
	}

	@Test
	public void connectsAndDisposes() throws Exception {
		connect();
		assertEquals(0, this.billing.queryPurchases(false, this.listener));
		this.billing.dispose();
		// dispose unbinds the service connection, which the shadow application records.
		assertEquals(1, shadowOf(this.app).getUnboundServiceConnections().size());
	}

	@Test
	public void queriesDetails() throws Exception {
		connect();
		List<String> details = new ArrayList<String>();
		// Both skus are in the catalogue, so both come back in the order asked, each joined as
		// sku|title|description|price.
		assertEquals(2, this.billing.queryDetails(new String[] { "gold", "silver" },
				(sku, title, description, price) -> details.add(String.join("|", sku, title, description, price))));
		assertEquals(List.of("gold|Gold|A bag of gold|1.99", "silver|Silver|A bag of silver|0.99"), details);
	}

	@Test
	public void launchesPurchaseFlow() throws Exception {
		connect();
		assertTrue(this.billing.launchPurchaseFlow(this.activity, "gold", false, 1001));
		assertEquals(1001, shadowOf(this.activity).getLastIntentSenderRequest().requestCode);
		buy("silver", false);
		// silver is owned after buy, so the store answers 7 and launchPurchaseFlow returns false;
		// diamond is unknown, the store answers 4, and that becomes -106.
		assertFalse(this.billing.launchPurchaseFlow(this.activity, "silver", false, 1002));
		assertEquals(-106, code(() -> this.billing.launchPurchaseFlow(this.activity, "diamond", false, 1003)));
	}

	@Test
	public void handlesPurchaseResult() throws Exception {
		connect();
		this.billing.launchPurchaseFlow(this.activity, "gold", false, 1);
		// The store is not paying yet, so this answer is RESULT_CANCELED with response code 1,
		// which handleActivityResult turns into -107.
		Instrumentation.ActivityResult unpaid = this.store.buyScreenResult();
		assertEquals(-107, code(() -> this.billing.handleActivityResult(unpaid.getResultCode(),
				unpaid.getResultData(), this.listener)));

		// gold was not bought by the cancelled flow, so buying it now succeeds; the listener must
		// get the purchaseTime and token from the signed JSON.
		JSONObject data = new JSONObject(buy("gold", false).getStringExtra("INAPP_PURCHASE_DATA"));
		assertArrayEquals(new Object[] { "gold", GooglePlayBilling.PURCHASE_STATE_OK, data.getLong("purchaseTime"),
				data.getString("purchaseToken") }, this.purchases.get(0));
	}

	@Test
	public void queriesOwnedPurchasesPageByPage() throws Exception {
		connect();
		buy("gold", false);
		buy("silver", false);
		buy("bronze", false);
		buy("premium", true);
		this.purchases.clear();
		// Three inapp purchases with the store's page size of 2 need a continuation token to reach
		// bronze, so a count of 3 shows the pages are joined.
		assertEquals(3, this.billing.queryPurchases(false, this.listener));
		assertEquals(1, this.billing.queryPurchases(true, this.listener));
		assertEquals(List.of("gold", "silver", "bronze", "premium"),
				this.purchases.stream().map(purchase -> purchase[0]).collect(Collectors.toList()));
	}

	@Test
	public void consumes() throws Exception {
		connect();
		buy("gold", false);
		String token = (String) this.purchases.get(0)[3];
		this.billing.consume(token);
		assertEquals(0, this.billing.queryPurchases(false, this.listener));
		// The consumed token no longer matches an owned item, so the store answers 8, reported as
		// -102.
		assertEquals(-102, code(() -> this.billing.consume(token)));
	}

	@Test
	public void notifyPurchaseChecksSignatureAndPayload() throws Exception {
		connect();
		Intent paid = buy("gold", false);
		String data = paid.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = paid.getStringExtra("INAPP_DATA_SIGNATURE");
		// Data altered after signing fails the signature check with -105.
		assertEquals(-105, code(() -> this.billing.notifyPurchase(data.replace("gold", "silver"), signature,
				this.listener)));
		// With a payload other than DADE, -104 comes even with no signature; with DADE and an
		// empty signature it is -105; text that is not JSON gives -104.
		assertEquals(-104, code(() -> this.billing.notifyPurchase(
				"{\"productId\":\"gold\",\"developerPayload\":\"other\"}", null, this.listener)));
		assertEquals(-105, code(() -> this.billing.notifyPurchase(
				"{\"productId\":\"gold\",\"developerPayload\":\"DADE\"}", "", this.listener)));
		assertEquals(-104, code(() -> this.billing.notifyPurchase("not json", null, this.listener)));

		long before = System.currentTimeMillis();
		// The reserved test sku is accepted without a signature; its data has no purchaseTime, so
		// the reported time is taken at notification.
		this.billing.notifyPurchase("{\"productId\":\"android.test.purchased\",\"developerPayload\":\"DADE\"}", null,
				this.listener);
		// Index 1 because the earlier buy reported gold first.
		assertEquals("android.test.purchased", this.purchases.get(1)[0]);
		assertTrue((Long) this.purchases.get(1)[2] >= before);
	}

	@Test
	public void getActivityResultChecksTheAnswer() throws Exception {
		connect();
		// Null data gives -104; response code 5 gives -102 carrying the intent's message; code 0
		// with no signature gives -104.
		assertEquals(-104, code(() -> this.billing.getActivityResult(Activity.RESULT_OK, null)));
		Intent refused = new Intent().putExtra("RESPONSE_CODE", 5).putExtra("message", "Developer error");
		GooglePlayBillingException ex = assertThrows(GooglePlayBillingException.class,
				() -> this.billing.getActivityResult(Activity.RESULT_OK, refused));
		assertEquals(-102, ex.getCode());
		assertEquals("Developer error", ex.getMessage());
		Intent unsigned = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{}");
		assertEquals(-104, code(() -> this.billing.getActivityResult(Activity.RESULT_OK, unsigned)));
	}

	@Test
	public void failsWithoutConnection() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The main looper is never idled here, so the connection is not delivered and calls fail
		// with -101.
		GooglePlayBilling unconnected = new GooglePlayBilling(app, PlayStore.install(app).getPublicKey());
		GooglePlayBillingException ex = assertThrows(GooglePlayBillingException.class, () -> unconnected.consume("t"));
		assertEquals(-101, ex.getCode());
		assertEquals("No connection established", ex.getMessage());
	}
}
