package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

/**
 * The host's part, as Android does it on a phone: installs the stand-in billing service as the Play Store under
 * Robolectric, with a small catalogue, for the example and the tests.
 */
class PlayStore {

	static InAppBillingService install(Application app) throws Exception {
		InAppBillingService store = new InAppBillingService(app);
		store.addItem("gold", "inapp", "Gold", "A bag of gold", "1.99");
		store.addItem("silver", "inapp", "Silver", "A bag of silver", "0.99");
		store.addItem("bronze", "inapp", "Bronze", "A bag of bronze", "0.49");
		store.addItem("premium", "subs", "Premium", "Premium for a month", "4.99");

		ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(app).setComponentNameAndServiceForBindService(name, store);
		return store;
	}

	/** Connects GooglePlayBilling with the store's key, letting the main looper deliver the connection. */
	static GooglePlayBilling connect(Application app, InAppBillingService store) throws Exception {
		GooglePlayBilling billing = new GooglePlayBilling(app, store.getPublicKey());
		shadowOf(Looper.getMainLooper()).idle();
		return billing;
	}
}
