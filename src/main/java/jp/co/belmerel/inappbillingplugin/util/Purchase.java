/*
 * Parses the purchase JSON once for its product id and token, and keeps the raw JSON and signature
 * exactly as received for callers that pass them on.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

// 購入情報 (INAPP_PURCHASE_DATA の JSON と署名)
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string rather than null when a key is missing; JSON that does
		// not parse makes the constructor throw instead.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
