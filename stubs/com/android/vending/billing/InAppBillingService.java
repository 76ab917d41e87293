/*
 * Stand-in for Google Play's billing service (API 3), which is not rebuilt here: it answers only the calls that
 * GooglePlayBilling makes, each from what it is given. Like Play, it holds an RSA key pair for the app, a catalogue
 * (filled by its caller) and the items it sold. Its buy screen answers unpaid: only a test's own setPaying(true)
 * makes it pay.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	private static final int PAGE_SIZE = 2;

	private final Context context;
	private final KeyPair keyPair;
	private final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String[] pending;
	private boolean paying;

	public InAppBillingService(Context context) throws Exception {
		this.context = context;
		// A fresh key pair for each instance, whereas Play signs every purchase of an app with one
		// key fixed for that app.
		this.keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** The app's public key, X.509 in Base64. */
	public String getPublicKey() {
		return Base64.encodeToString(this.keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public void addItem(String sku, String type, String title, String description, String price) {
		this.catalogue.put(sku, new String[] { type, title, description, price });
	}

	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = this.catalogue.get(sku);
			if (item != null) {
				details.add(new JSONObject(Map.of("productId", sku, "type", item[0], "title", item[1],
						"description", item[2], "price", item[3])).toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!this.catalogue.containsKey(sku)) {
			return response(4);
		}
		if (this.owned.containsKey(sku)) {
			return response(7);
		}
		this.pending = new String[] { sku, type, developerPayload };
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(this.context, 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** What the buy screen hands to the app's onActivityResult. */
	public Instrumentation.ActivityResult buyScreenResult() throws Exception {
		Intent data = new Intent();
		if (!this.paying) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = UUID.randomUUID().toString();
		String purchase = new JSONObject().put("productId", this.pending[0])
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", this.pending[2]).put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(this.keyPair.getPrivate());
		signature.update(purchase.getBytes());
		String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		this.owned.put(this.pending[0], new String[] { this.pending[1], purchase, signed, token });
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", purchase);
		data.putExtra("INAPP_DATA_SIGNATURE", signed);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> purchases = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// The continuation token here is the plain index of the next owned item, whereas Play's
		// token is an opaque string that the caller only hands back.
		int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int index = 0;
		Bundle bundle = response(0);
		for (Map.Entry<String, String[]> item : this.owned.entrySet()) {
			if (item.getValue()[0].equals(type) && index++ >= start) {
				if (skus.size() == PAGE_SIZE) {
					bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(start + PAGE_SIZE));
					break;
				}
				skus.add(item.getKey());
				purchases.add(item.getValue()[1]);
				signatures.add(item.getValue()[2]);
			}
		}
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return this.owned.values().removeIf(item -> item[3].equals(purchaseToken)) ? 0 : 8;
	}
}
