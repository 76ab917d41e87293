package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

	@Test
	public void constructorFailsWithoutPlayStore() throws Exception {
		byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
		try {
			new GooglePlayBilling(RuntimeEnvironment.getApplication(), Base64.encodeToString(key, Base64.NO_WRAP));
			fail();
		} catch (Exception ex) {
			assertEquals("Unsupported Google Play version", ex.getMessage());
		}
	}
}
