/*
 * Wraps a bound in-app billing service to start purchases, read purchase results, check their RSA
 * signatures, consume purchases, and list owned items and item details. The constructor starts
 * binding, but the service stub arrives later through the connection callback into a shared field.
 * Every service call first waits for that field in checkServiceConnection. Purchase data from an
 * activity result or from queryPurchases goes through notifyPurchase, which verifies the signature
 * with the stored key, checks the payload and passes the parsed fields to a listener. Failures
 * surface as GooglePlayBillingException with a negative code, and dispose unbinds.
 */
package com.android.vending.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.tecit.license.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class GooglePlayBilling {

	/**
	 * Called by notifyPurchase once per accepted purchase; purchaseToken is the JSON "token"
	 * value, or "purchaseToken" when "token" is absent.
	 */
	public interface OnItemPurchasedListener {
		void onItemPurchased(String sku, int purchaseState, long purchaseTime, String purchaseToken);
	}

	/**
	 * Called by queryDetails once per entry of the returned details list, in list order.
	 */
	public interface OnItemDetailListener {
		void onItemDetail(String sku, String title, String description, String price);
	}

	/**
	 * The purchase status of purchase.
	 */
	public static final int PURCHASE_STATE_OK = 0;
	public static final int PURCHASE_STATE_REFUNDED = 2;
	public static final int PURCHASE_STATE_EXPIRED = 3;

	private static final String TAG = "TECGooglePlayBilling";

	/**
	 * Expects the Base64 text of an X.509 SubjectPublicKeyInfo RSA key; malformed Base64 or key
	 * bytes make this throw.
	 */
	private static PublicKey decodePublicKey(String key) throws Exception {
		byte[] decodedPublicKey = Base64.decode(key);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(new X509EncodedKeySpec(decodedPublicKey));
	}

	/**
	 * Creates an instance with given Context and public key (Base64).
	 * 
	 * @param context
	 *             the context; its application context is used
	 * @param publicKey
	 *             the Base64 encoded RSA public key
	 * @throws Exception
	 *             Unsupported Google Play version, unavailable service or invalid key.
	 */
	public GooglePlayBilling(Context context, String publicKey) throws Exception {
		// The other constructor binds first with a null key; the decoded key then replaces that
		// null before any signature check can run.
		this(context, (PublicKey) null);
		this.publicKey = decodePublicKey(publicKey);
	}

	/**
	 * Creates an instance with given Context and public key.
	 * 
	 * @param context
	 *             the context; its application context is used
	 * @param publicKey
	 *             the RSA public key used to verify purchase signatures
	 * @throws Exception
	 *             Unsupported Google Play version or unavailable service.
	 */
	public GooglePlayBilling(Context context, PublicKey publicKey) throws Exception {
		Intent serviceIntent;

		// The application context keeps the binding and later unbind independent of any single
		// activity's lifetime.
		this.context = context.getApplicationContext();
		this.service = null;
		this.publicKey = publicKey;

		// The callbacks run on the main thread after bindService returns, so service is still null
		// right after construction; service calls wait for it in checkServiceConnection.
		this.connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				GooglePlayBilling.this.service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder boundService) {
				GooglePlayBilling.this.service = IInAppBillingService.Stub.asInterface(boundService);
			}
		};

		serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so only the store app's service can be
		// bound.
		serviceIntent.setPackage("com.android.vending");

		// An empty result means the installed store app exposes no service for this action.
		List<ResolveInfo> services = this.context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services.isEmpty()) {
			throw new Exception("Unsupported Google Play version");
		}

		// A true result only means binding was started; the connection itself arrives later
		// through onServiceConnected.
		if (!this.context.bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE)) {
			throw new Exception("Google Play service no available");
		}
	}

	/**
	 * Unbinds from the billing service.
	 */
	public void dispose() {
		// Clearing connection turns a second dispose into a no-op instead of a second
		// unbindService call.
		if (this.connection != null) {
			this.context.unbindService(this.connection);
			this.connection = null;
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Polls up to 50 times at 100 ms, about 5 seconds. Because onServiceConnected is delivered on
	 * the main thread, the wait can only succeed if the service is already connected or this runs
	 * off the main thread. An interrupt is printed and polling continues.
	 */
	private void checkServiceConnection() throws GooglePlayBillingException {

		for (int count = 0; (this.service == null) && (count < 50); count++) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		if (this.service == null) {
			throw new GooglePlayBillingException(-101, "No connection established");
		}
	}

	/**
	 * A missing code counts as success (0), any Number is narrowed to int, and any other type is
	 * logged and mapped to 6.
	 */
	private int getResponseCodeFromBundle(Bundle bundle) {

		Object responseCode = bundle.get(RESPONSE_CODE);

		if (responseCode == null) {
			return RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Number) {
			return ((Number) responseCode).intValue();
		} else {
			Log.e("InAppBilling", "Wrong server response: " + responseCode);
			return RESPONSE_RESULT_ERROR;
		}
	}

	private String generatePayload() {
		return "DADE";
	}

	@SuppressLint("NewApi")
	public boolean launchPurchaseFlow(Activity activity, String sku, boolean subs, int requestCode) throws GooglePlayBillingException {
		int response;
		Bundle buyIntentBundle;
		boolean result;
		PendingIntent pendingIntent;

		checkServiceConnection();

		try {
			// API version 3 is used; the payload sent here must match the one notifyPurchase later
			// demands.
			buyIntentBundle = this.service.getBuyIntent(3, this.context.getPackageName(), sku, subs ? ITEM_TYPE_SUBS
					: ITEM_TYPE_INAPP, generatePayload());

			response = getResponseCodeFromBundle(buyIntentBundle);
			result = response != RESPONSE_RESULT_ITEM_ALREADY_OWNED;
			if (result) {
				if (response == RESPONSE_RESULT_OK) {
					pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
					result = pendingIntent != null;
					if (result) {
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					}
				} else {
					// This exception is caught by the Throwable handler below, so callers see it
					// wrapped as -106.
					throw new GooglePlayBillingException(-102,
							"Buy intent failed with response " + response, null);
				}
			}

			return result;

		} catch (Throwable ex) {
			throw new GooglePlayBillingException(-106,
					"Error while launching purchase flow for sku " + sku, ex);
		}
	}

	/**
	 * Chains getActivityResult and notifyPurchase, so the listener is called only for a verified
	 * purchase with the expected payload.
	 */
	public void handleActivityResult(int resultCode, Intent intent, OnItemPurchasedListener listener)
			throws GooglePlayBillingException {

		String[] data = getActivityResult(resultCode, intent);
		notifyPurchase(data[0], data[1], listener);
	}

	/**
	 * Returns {purchaseData, signature}. Checks run in order: a cancelled result gives -107, a
	 * null intent -104, a non-OK response -102 with the service message if present, and missing
	 * data or signature -104.
	 */
	public String[] getActivityResult(int resultCode, Intent intent) throws GooglePlayBillingException {

		int responseCode;
		String message;
		String purchaseData;
		String dataSignature;

		// Check result code
		if (resultCode != Activity.RESULT_OK) {
			throw new GooglePlayBillingException(-107, "User cancelled",
					null);
		}

		if (intent == null) {
			throw new GooglePlayBillingException(-104,
					"Response without any data", null);
		}

		// Parse response
		responseCode = getResponseCodeFromBundle(intent.getExtras());
		if (responseCode != RESPONSE_RESULT_OK) {
			message = intent.getStringExtra(RESPONSE_MESSAGE);
			if (message == null) {
				message = "Service response code " + responseCode;
			}
			throw new GooglePlayBillingException(-102, message, null);
		}

		purchaseData = intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		dataSignature = intent.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if ((purchaseData == null) || (dataSignature == null)) {
			throw new GooglePlayBillingException(-104,
					"Response without purchase data or signature", null);
		}

		return new String[] { purchaseData, dataSignature };
	}

	/**
	 * Logs each byte as two hex digits plus a space, so {0x0A, 0xFF} logs "0A FF "; a null array
	 * logs an empty string.
	 */
	protected void dumpByteArray(String tag, byte[] array) {

		StringBuilder result = new StringBuilder();
		int len = array == null ? 0 : array.length;

		for (int i = 0; i < len; i++) {
			result.append(String.format("%02X ", array[i]));
		}

		Log.d(TAG, tag + ": " + result);
	}

	/**
	 * Verifies the signature, parses the JSON, checks the payload, then calls the listener. Errors
	 * keep their own codes, and anything else, including a listener exception, becomes -104.
	 */
	public void notifyPurchase(String purchaseData, String dataSignature, OnItemPurchasedListener listener)
			throws GooglePlayBillingException {

		boolean noSignature;

		try {

			// Verify data signature
			noSignature = dataSignature == null || dataSignature.length() == 0;
			if (!noSignature) {
				try {
					// getBytes uses the platform default charset, so the verified bytes depend on
					// it matching the service's encoding.
					byte[] data = purchaseData.getBytes();
					byte[] signature = Base64.decode(dataSignature);

					if (!verifySignature(data, signature)) {
						throw new GooglePlayBillingException(-105,
								"Wrong data signature", null);
					}
				} catch (GooglePlayBillingException ex) {
					throw ex;
				} catch (Throwable ex) {
					throw new GooglePlayBillingException(-105,
							"Unexcepted error while verifying data signature", ex);
				}
			}

			JSONObject jsonData = new JSONObject(purchaseData);

			String productId = jsonData.optString("productId");
			long purchaseTime = jsonData.optLong("purchaseTime");
			int purchaseState = jsonData.optInt("purchaseState");
			String developerPayload = jsonData.optString("developerPayload");
			String purchaseToken = jsonData.optString("token", jsonData.optString("purchaseToken"));

			// Purchases whose payload differs from generatePayload, including one missing from the
			// JSON (optString gives ""), are rejected with -104.
			if (!generatePayload().equals(developerPayload)) {
				throw new GooglePlayBillingException(-104,
						"Invalid payload " + developerPayload, null);
			}
			
			if (noSignature) {
				if (productId.startsWith("android.test.")) {
					// Unsigned test products get the current time as purchase time instead of the
					// JSON value.
					purchaseTime = System.currentTimeMillis();
				} else {
					throw new GooglePlayBillingException(-105,
							"Missing signature", null);
				}
			}

			listener.onItemPurchased(productId, purchaseState, purchaseTime, purchaseToken);

		} catch (GooglePlayBillingException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new GooglePlayBillingException(-104,
					"Unexcepted purchase data", ex);
		}
	}

	/**
	 * Verifies a SHA1withRSA signature with publicKey; a null key makes initVerify throw, which
	 * notifyPurchase reports as -105.
	 */
	private boolean verifySignature(byte[] data, byte[] signature) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(publicKey);
		sig.update(data);
		return sig.verify(signature);
	}

	/**
	 * A non-OK response gives -102, a RemoteException -103 and any other failure -108.
	 */
	public void consume(String purchaseToken) throws GooglePlayBillingException {
		int response;

		checkServiceConnection();

		try {
			response = this.service.consumePurchase(3, this.context.getPackageName(), purchaseToken);

			if (response != RESPONSE_RESULT_OK) {
				throw new GooglePlayBillingException(-102,
						"Service response code " + response, null);

			}
		} catch (GooglePlayBillingException ex) {
			throw ex;
		} catch (Throwable ex) {
			response = (ex instanceof RemoteException) ? -103 : -108;
			throw new GooglePlayBillingException(response, "Error while consuming", ex);
		}
	}

	/**
	 * Pages through owned items of one type and returns how many were passed to the listener. Any
	 * invalid purchase aborts with an exception after earlier items were already delivered.
	 */
	public int queryPurchases(boolean subs, OnItemPurchasedListener listener) throws GooglePlayBillingException {

		int result, response;
		ArrayList<String> ownedSkus;
		ArrayList<String> purchaseList;
		ArrayList<String> signatureList;

		String purchaseData;
		String dataSignature;
		String continuationToken;
		String packageName;
		String itemType;

		Bundle ownedItems;

		itemType = subs ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
		packageName = this.context.getPackageName();
		continuationToken = null;
		result = 0;

		checkServiceConnection();

		try {

			// Loop to get all purchase for given type
			do {

				ownedItems = this.service.getPurchases(3, packageName, itemType, continuationToken);

				response = getResponseCodeFromBundle(ownedItems);
				if (response != RESPONSE_RESULT_OK) {
					throw new GooglePlayBillingException(-102,
							"Service response code " + response, null);
				}

				ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
				purchaseList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The item list is only checked for presence; data and signatures are read from
				// the other two lists.
				if (ownedSkus == null || purchaseList == null || signatureList == null) {
					throw new GooglePlayBillingException(-104,
							"Missing required fields", null);
				}

				// Loop to notify all purchase
				for (int i = 0; i < purchaseList.size(); i++) {
					purchaseData = purchaseList.get(i);
					dataSignature = signatureList.get(i);

					notifyPurchase(purchaseData, dataSignature, listener);
					result++;
				}

				// A missing or empty token ends the loop; otherwise the next call fetches the
				// following page.
				continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);

			} while (!TextUtils.isEmpty(continuationToken));

			return result;

		} catch (GooglePlayBillingException ex) {
			throw ex;
		} catch (Throwable ex) {
			response = (ex instanceof RemoteException) ? -103 : -108;
			throw new GooglePlayBillingException(response, "Error while querying purchases", ex);
		}
	}

	/**
	 * Always queries the inapp type and returns the number of details delivered. A details entry
	 * without productId, title, description or price fails with -108.
	 */
	public int queryDetails(String[] skus, OnItemDetailListener listener) throws GooglePlayBillingException {

		int result, response;
		Bundle querySkus, skuDetails;
		ArrayList<String> responses;
		String jsonDetails, productId, title, price, description;
		JSONObject details;

		String packageName = this.context.getPackageName();
		result = 0;

		checkServiceConnection();

		try {
			ArrayList<String> skuList = new ArrayList<String>(skus.length);
			Collections.addAll(skuList, skus);

			querySkus = new Bundle();
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);

			skuDetails = this.service.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, querySkus);

			response = getResponseCodeFromBundle(skuDetails);
			if (response != RESPONSE_RESULT_OK) {
				throw new GooglePlayBillingException(-102,
						"Service response code " + response, null);
			}

			// A missing details list yields 0 and no listener calls.
			if ((responses = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) != null) {
				for (int i = 0; i < responses.size(); i++) {
					jsonDetails = responses.get(i);
					details = new JSONObject(jsonDetails);

					productId = details.getString("productId");
					title = details.getString("title");
					description = details.getString("description");
					price = details.getString("price");
					listener.onItemDetail(productId, title, description, price);
					result++;
				}
			}

			return result;

		} catch (GooglePlayBillingException ex) {
			throw ex;
		} catch (Throwable ex) {
			response = (ex instanceof RemoteException) ? -103 : -108;
			throw new GooglePlayBillingException(response, "Error while querying item details", ex);
		}
	}

	/**
	 * Set by the constructor and cleared by dispose, which makes dispose run only once.
	 */
	private ServiceConnection connection;
	/**
	 * Written by the connection callbacks; null before connection and after a disconnect.
	 */
	private IInAppBillingService service;
	private Context context;
	/**
	 * Used by verifySignature; set by either constructor.
	 */
	private PublicKey publicKey;

	/**
	 * Response codes of the billing service as handled here; 6 is also used locally for a response
	 * code of the wrong type.
	 */
	private static final int RESPONSE_RESULT_OK = 0;
	private static final int RESPONSE_RESULT_ERROR = 6;
	private static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Bundle and intent extra keys read from or written to the billing service.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_MESSAGE = "message";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
}
