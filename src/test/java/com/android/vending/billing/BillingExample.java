package com.android.vending.billing;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with GooglePlayBilling, against the stand-in Play Store: run by mvn -q test -Dtest=BillingExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingService store = PlayStore.install(app);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GooglePlayBilling.OnItemPurchasedListener purchased = (sku, state, time, token) -> System.out
				.println("Owned: " + sku + ", state " + state + ", token " + token);

		GooglePlayBilling billing = PlayStore.connect(app, store);
		System.out.println("Connected");

		int count = billing.queryDetails(new String[] { "gold", "silver" },
				(sku, title, description, price) -> System.out.println("Item: " + sku + ", " + title + ", "
						+ description + ", " + price));
		System.out.println(count + " items");

		System.out.println("Buy screen started: " + billing.launchPurchaseFlow(activity, "gold", false, 1001));
		// The buy screen's answer takes the place of what onActivityResult would receive; because
		// it is unpaid, handleActivityResult throws -107.
		Instrumentation.ActivityResult answer = store.buyScreenResult();
		try {
			billing.handleActivityResult(answer.getResultCode(), answer.getResultData(), purchased);
		} catch (GooglePlayBillingException ex) {
			System.out.println("Purchase failed: " + ex.getCode() + " " + ex.getMessage());
		}

		System.out.println(billing.queryPurchases(false, purchased) + " inapp purchases");
		System.out.println(billing.queryPurchases(true, purchased) + " subscriptions");

		try {
			// Nothing is owned, so the store refuses this consume, reported as -102.
			billing.consume("not-owned");
		} catch (GooglePlayBillingException ex) {
			System.out.println("Consume failed: " + ex.getCode() + " " + ex.getMessage());
		}

		try {
			// "diamond" is not in the catalogue, so this throws -106 instead of returning false.
			billing.launchPurchaseFlow(activity, "diamond", false, 1002);
		} catch (GooglePlayBillingException ex) {
			System.out.println("Purchase flow failed: " + ex.getCode() + " " + ex.getMessage());
		}

		billing.dispose();
		System.out.println("Disposed");
	}
}
