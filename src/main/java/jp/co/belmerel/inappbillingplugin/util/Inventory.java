/*
 * Two maps keyed by SKU that IabHelper fills directly; each SKU keeps one entry, and a SKU absent
 * from a map gives null from its getter.
 */
package jp.co.belmerel.inappbillingplugin.util;

import java.util.HashMap;
import java.util.Map;

// 商品情報と購入済み商品の一覧
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
