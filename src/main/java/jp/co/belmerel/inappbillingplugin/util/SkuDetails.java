/*
 * Reads only productId from one DETAILS_LIST entry and keeps the whole JSON; a missing productId
 * gives an empty SKU, and JSON that does not parse throws.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

// 商品情報 (DETAILS_LIST の JSON)
public class SkuDetails {
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
		mJson = jsonSkuDetails;
	}

	public String getSku() { return mSku; }
	public String getOriginalJson() { return mJson; }
}
