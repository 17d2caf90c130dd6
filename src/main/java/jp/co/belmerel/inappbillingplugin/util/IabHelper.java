/*
 * Wraps a binding to the Play Store billing service. startSetup binds and, once connected, keeps
 * the service in mService; the query, purchase and consume calls all go straight through that
 * field, so they rely on setup having connected first. Each call turns the service's integer code
 * into an IabResult through response() and hands it to the caller's listener, with any parsed
 * Inventory or Purchase. A purchase spans two calls: launchPurchaseFlow saves the request code and
 * listener, and handleActivityResult, fed by the host activity's onActivityResult, matches that
 * code, clears the listener and reports the outcome. dispose unbinds and drops the service and any
 * pending listener.
 */
package jp.co.belmerel.inappbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;

/**
 * Google Play in-app billing (API version 3) for the plugin. Listeners are called on the calling
 * thread. The plugin passes an empty public key and hands each signature on to Unity, so no
 * signature is verified here.
 */
public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes mark failures raised in this class, such as exceptions or unparsable replies,
	 * rather than codes answered by the service.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Read from the plugin when the helper is constructed; enableDebugLogging can change it
	 * afterwards.
	 */
	boolean mDebugLog = InAppBillingPlugin.getEnableLogging();
	String mDebugTag = "IabHelper";
	Context mContext;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Set together with mPurchaseListener, and only when a buy intent was obtained;
	 * handleActivityResult needs both to claim a result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Only the application context is kept, so no Activity reference is held; the key argument is
	 * not stored.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	// 課金サービスに接続し、アイテム課金に対応しているか確認する
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener hears back either right away with BILLING_UNAVAILABLE, when bindService
		// refuses, or later from onServiceConnected with the code from isBillingSupported.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls see null until the service reconnects and onServiceConnected sets
				// the field again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks only about one-time "inapp" items; a reply of 0 becomes an IabResult
					// whose isSuccess is true.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A failed remote call still reaches the listener, as code -1001.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("isBillingSupported: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Billing setup response " + response));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// false means no service matched the intent; the connection is cleared so that dispose
		// does not unbind something that was never bound.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Only a connection that is still held is unbound; the fields below are cleared either
			// way.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(null, listener);
	}

	// 購入済み商品と、skus があればその商品情報を取得する
	public void queryInventoryAsync(List<String> skus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		IabResult result;
		try {
			String pkg = mContext.getPackageName();
			// The null continuation token asks for the first page of owned items; no continuation
			// token in the reply is read.
			Bundle owned = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, null);
			result = response(owned.getInt(RESPONSE_CODE), "Query of owned items");
			if (result.isSuccess()) {
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are parallel, so index i pairs them; the map is
				// keyed by SKU, so two entries for item_01 leave only the later one.
				for (int i = 0; i < data.size(); i++) {
					Purchase p = new Purchase(data.get(i), signatures.get(i));
					inv.mPurchaseMap.put(p.getSku(), p);
				}
			}
			// Details are fetched only after the owned-items query succeeded and when SKUs were
			// given; the one-argument overload passes null and skips this step.
			if (result.isSuccess() && skus != null) {
				Bundle query = new Bundle();
				// The service reads the SKUs from an ArrayList under ITEM_ID_LIST, so the given
				// list is copied into one.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = mService.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
				// result is replaced, so the listener sees the status of the details query while
				// inv still holds the owned purchases.
				result = response(details.getInt(RESPONSE_CODE), "Query of item details");
				if (result.isSuccess()) {
					// A SKU the store does not return gets no entry, so Inventory.getSkuDetails
					// gives null for it.
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						SkuDetails d = new SkuDetails(json);
						inv.mSkuMap.put(d.getSku(), d);
					}
				}
			}
		} catch (RemoteException e) {
			// Whatever was added to inv before the exception is still handed to the listener,
			// together with the failure code.
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		logDebug("Inventory: " + result);
		listener.onQueryInventoryFinished(result, inv);
	}

	// 購入画面を開く。結果は handleActivityResult で受け取る
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData is sent as the developer payload.
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			result = response(buy.getInt(RESPONSE_CODE), "Buy intent for " + sku);
			if (result.isSuccess()) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// Saved only on this success path and before the screen starts, so that
				// handleActivityResult can match the result that arrives later.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// The result of the store screen comes back through the activity's
				// onActivityResult and then handleActivityResult, matched on requestCode.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returning here skips the listener call below; on success the listener is called
				// only from handleActivityResult.
				return;
			}
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Reached on a non-zero buy-intent code or an exception, always with a null purchase; for
		// example, an unknown SKU answered with 4 is reported here at once.
		listener.onIabPurchaseFinished(result, null);
	}

	// 購入画面の結果。自分の要求の結果であれば true
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, or when no purchase is pending, so that the
		// caller can handle the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code is not
		// reported twice.
		mPurchaseListener = null;
		// RESULT_OK with data uses the RESPONSE_CODE extra, with -1002 when the extra is absent;
		// anything else, such as RESULT_CANCELED or null data, counts as code 1, user canceled.
		int code = resultCode == Activity.RESULT_OK && data != null
				? data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE) : BILLING_RESPONSE_RESULT_USER_CANCELED;
		IabResult result = response(code, "Purchase");
		Purchase purchase = null;
		// Success needs code 0, which can only come from the extra, so data is non-null inside
		// this block.
		if (result.isSuccess()) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		IabResult result;
		try {
			// The token stored in the Purchase identifies what the service consumes.
			int code = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			result = response(code, "Consume of " + purchase.getSku());
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
		}
		logDebug("Consume: " + result);
		// The purchase comes first in this listener's argument order, unlike the other listeners.
		listener.onConsumeFinished(purchase, result);
	}

	IabResult response(int code, String what) {
		// For example, code 0 with "Purchase" gives "Purchase succeeded.", and code 7 gives
		// "Purchase failed.".
		return new IabResult(code, what + (code == BILLING_RESPONSE_RESULT_OK ? " succeeded." : " failed."));
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}
