// Stand-in for the Play Store's billing service: the Play Store is not rebuilt. It sells a small
// product list and answers unpaid: its purchase screen replies that the user canceled.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private static final String[][] PRODUCTS = {
		{"item_01", "$0.99", "Item 1", "The first item"},
		{"item_02", "$1.99", "Item 2", "The second item"},
	};

	/** Only tests set this: then purchases go through and are recorded as owned. */
	public boolean paid;
	private final Context context;
	private final Map<String, String> owned = new LinkedHashMap<>(); // purchaseToken -> purchase data

	public PlayStoreBillingService(Context context) {
		this.context = context;
	}

	private static String[] product(String sku) {
		for (String[] p : PRODUCTS) {
			if (p[0].equals(sku)) {
				return p;
			}
		}
		return null;
	}

	private static String json(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(map).toString();
	}

	private static Bundle result(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] p = product(sku);
			if (p != null) {
				details.add(json("productId", p[0], "type", "inapp", "price", p[1], "title", p[2], "description", p[3]));
			}
		}
		Bundle b = result(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (product(sku) == null) {
			return result(4); // ITEM_UNAVAILABLE
		}
		Intent reply = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			String token = UUID.randomUUID().toString();
			String data = json("orderId", "GPA." + token, "packageName", packageName, "productId", sku,
					"purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
					"developerPayload", developerPayload, "purchaseToken", token);
			// Owned once the buy intent is made, before any screen; the Play Store records a
			// purchase only after the user completes it.
			owned.put(token, data);
			// The signature is empty here, while the Play Store signs the purchase data with a key
			// whose public half the app holds.
			reply.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
		}
		Bundle b = result(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, reply,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = result(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(owned.size(), "")));
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8; // 8: ITEM_NOT_OWNED
	}
}
