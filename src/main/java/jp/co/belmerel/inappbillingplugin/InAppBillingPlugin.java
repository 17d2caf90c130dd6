/*
 * Connects Unity game code to in-app billing through IabHelper. Unity calls the instance methods,
 * and every result goes back asynchronously through UnitySendMessage to the GameObject named in
 * strReceiver, with a method name and a JSON-style string. The helper, the logging flag, the
 * receiver name and the purchase cache are static, so all instances share them. setReceiver and
 * init must run first. consumeProduct only finds purchases that queryInventory or a successful
 * purchase has already cached. While no helper exists, each call sends its "...Failed" message at
 * once with an empty payload.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Inventory;
import jp.co.belmerel.inappbillingplugin.util.Purchase;
import jp.co.belmerel.inappbillingplugin.util.SkuDetails;

public class InAppBillingPlugin {

	String mDebugTag = "InAppBillingPlugin";

	/**
	 * Lazily created singleton handed to Unity through getInstance.
	 */
	private static InAppBillingPlugin _instance;
	private static IabHelper helper = null;
	/**
	 * Passed to launchPurchaseFlow to tag the activity result belonging to this purchase flow.
	 */
	static final int RC_REQUEST = 10001; // (arbitrary) request code for the purchase flow
	
	private static boolean bLogging = false;
	
	/**
	 * Holds the SKUs of the last querySkuDetails call, which the listener reads only when the
	 * result arrives; a second query issued before the first finishes changes which SKUs the first
	 * result reports.
	 */
	private String[] strSkuDetails;
	/**
	 * Holds the SKUs of the last queryInventory call; they filter which owned purchases get
	 * reported and cached.
	 */
	private String[] strCheckInventorys;
	/**
	 * Each successful inventory query appends again without clearing, so a SKU can appear more
	 * than once; init starts a new list.
	 */
	private static List<Purchase> cachedPurchases = new ArrayList<Purchase>();
	private static String strReceiver = "";

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized InAppBillingPlugin getInstance() {
		if (_instance == null) {
			_instance = new InAppBillingPlugin();
		}
		return (_instance);
	}

	// コンストラクタ
	public InAppBillingPlugin() {
		// Clears the shared static helper and flag, so any new instance needs init again before
		// billing calls work.
		helper = null;
		bLogging = false;
	}

	// 商品情報取得リスナー定義
	IabHelper.QueryInventoryFinishedListener mGotSkuDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query SkuDetails finished.");
			if (result.isFailure()) {
				// Failure payload, e.g. response 6 with message "Error" gives
				// {"response":6,"message":"Error"}.
				String str = "{\"response\":" + result.getResponse()
				+ ",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call " + strReceiver + ".queryInventoryFailed(" + str
						+ ")");
				UnityPlayer.UnitySendMessage(strReceiver,
						"querySkuDetailsFailed", str);

				return;
			} else {
				String str = "[";
				logDebug("querySkuDetails was successful.");
				
				logDebug("strCheckInventorys.Length: " + strSkuDetails.length);

				// count puts commas only between found entries; SKUs missing from the inventory
				// are skipped, so [a,b,c] with b unknown gives "[<a json>,<c json>]".
				int count = 0;
				for (int i = 0; i < strSkuDetails.length; i++) {
					SkuDetails detail = inventory.getSkuDetails(strSkuDetails[i]);

					if (detail == null) {
						continue;
					}

					if (count++ > 0) {
						str += ",";
					}

					str += detail.getOriginalJson();
				}
				str += "]";
				logDebug("call " + strReceiver + ".querySkuDetailsSucceeded("
						+ str + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsSucceeded", str);
				return;
			}
		}
	};

	// 購入済み商品チェックリスナー定義
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");

			if (result.isFailure()) {
				String str = "{\"response\":" + result.getResponse()
						+ ",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call " + strReceiver + ".queryInventoryFailed(" + str
						+ ")");
				UnityPlayer.UnitySendMessage(strReceiver,
						"queryInventoryFailed", str);
				return;
			}
			else
			{
				String str = "[";
				logDebug("Query inventory was successful.");
				
				logDebug("strCheckInventorys.Length: " + strCheckInventorys.length);

				int count = 0;
				for (int i = 0; i < strCheckInventorys.length; i++) {
					Purchase purchase = inventory.getPurchase(strCheckInventorys[i]);

					if (purchase == null) {
						logDebug("inventory.getPurchase("
								+ strCheckInventorys[i] + ") is null");
						continue;
					}

					// Cached so a later consumeProduct can find this purchase by SKU.
					cachedPurchases.add(purchase);

					if (count++ > 0) {
						str += ",";
					}

					// Each element has the form {"purchaseData":<original
					// JSON>,"signature":"<signature>"}.
					str += "{" +
						"\"purchaseData\":" + purchase.getOriginalJson() + "," +
						"\"signature\":\"" + purchase.getSignature() + "\"" +
						"}";
				}
				str += "]";
				logDebug("call " + strReceiver + ".queryInventorySucceeded("
						+ str + ")");
				UnityPlayer.UnitySendMessage(strReceiver,
						"queryInventorySucceeded", str);
				return;
			}
		}
	};
	
	// 購入完了リスナー定義
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() { 
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) { 
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				String str = "{\"response\":" + result.getResponse()
				+ ",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call IABReceiver.purchaseFailed(" + str + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "purchaseFailed", str);
				return;
			}
			// The new purchase is cached before Unity is told, so consumeProduct works without
			// another inventory query.
			logDebug("Purchase successful.");
			
			// cache
			addPurchaseCache(purchase);
			
			String str = "{" +
				"\"purchaseData\":" + purchase.getOriginalJson() + "," +
				"\"signature\":\"" + purchase.getSignature() + "\"" +
				"}";
			logDebug("call IABReceiver.purchaseSucceeded(" + str + ")");
			UnityPlayer.UnitySendMessage(strReceiver, "purchaseSucceeded", str);
		}
	};

	// 消費完了リスナー定義
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// Removed before reporting, so consuming the same SKU again fails unless another
				// cached purchase of that SKU remains.
				removePurchaseCache(purchase);

				String str = "{" +
					"\"purchaseData\":" + purchase.getOriginalJson() + "," +
					"\"signature\":\"" + purchase.getSignature() + "\"" +
					"}";
				logDebug("call " + strReceiver + ".consumePurchaseSucceeded(" + str + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseSucceeded", str);
			}
			else {
				String str = "{\"response\":" + result.getResponse()
				+ ",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call " + strReceiver + ".consumePurchaseFailed(" + str + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed",str);               }
			}
    };

	// 初期化
	public void init() {
		// Each init empties the cache, even when the helper already exists.
		cachedPurchases = new ArrayList<Purchase>();

		// Setup runs only once per helper, so a repeated init sends no second billingSupported
		// message.
		if (helper == null) {
			helper = new IabHelper(UnityPlayer.currentActivity, "");
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					logDebug("Setup finished.");
					logDebug("call " + strReceiver + ".billingSupported("
							+ (result.isSuccess() ? "true" : "false") + ")");
					// The setup outcome reaches Unity as the string "true" or "false".
					UnityPlayer.UnitySendMessage(strReceiver,
							"billingSupported", result.isSuccess() ? "true"
									: "false");
					return;
				}
			});
		}
	}

	// 解放
	public void unbindService() {
		if (helper != null)
			helper.dispose();

		// Nulled so the next init builds and sets up a fresh helper.
		helper = null;
	}
	
	// Unityからロギング ON/OFFを設定
	public void enableLogging(boolean value)
	{
		// Stored even with no helper; a helper created later by init does not receive this
		// setting, so call this after init to affect helper logging.
		bLogging = value;
		if (helper != null)
			helper.enableDebugLogging(value);
	}

	// 商品型録取得
	public void querySkuDetails(final String[] skus) {
		if (helper == null) {
			logDebug("call " + strReceiver + ".querySkuDetailsFailed()");
			UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsFailed", "");
			return;
		}
		strSkuDetails = skus;
		
		// Copies the array into the list form that queryInventoryAsync takes.
		final List<String> skuList = new ArrayList<String> ();
		for(int i = 0 ; i < strSkuDetails.length ; i++) {
			skuList.add(skus[i]);
		}
		
	    Activity activity = UnityPlayer.currentActivity;
	    // The query is started on the Android UI thread; the listener result arrives later.
	    activity.runOnUiThread(new Runnable(){
            public void run() {
                helper.queryInventoryAsync(skuList, mGotSkuDetailsListener);
            }
	    });
	}

	// 購入済み商品チェック
	public void queryInventory(final String[] skus) {
		if (helper == null) {
			logDebug("call " + strReceiver + ".queryInventoryFailed()");
			UnityPlayer.UnitySendMessage(strReceiver,"queryInventoryFailed", "");
			return;
		}

		// The inventory query below takes no SKU list; these SKUs only select which owned
		// purchases are reported.
		strCheckInventorys = skus;
		for (int i = 0; i < strCheckInventorys.length; i++) {
			logDebug("strCheckInventorys[" + i + "]: " + strCheckInventorys[i]);
		}

	    Activity activity = UnityPlayer.currentActivity;
	    activity.runOnUiThread(new Runnable(){
            public void run() {
                helper.queryInventoryAsync(mGotInventoryListener);
            }
	    });
	}

	// 商品購入
	public void purchaseProduct(String sku, String developerId) {
		if (helper == null) {
			logDebug("call " + strReceiver + ".purchaseFailed()");
			UnityPlayer.UnitySendMessage(strReceiver, "purchaseFailed", "");
		}
		else
		{
			// Unlike the query and consume calls, this one is made directly on the calling thread.
			getHelper().launchPurchaseFlow(UnityPlayer.currentActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerId);
		}
	}

	// 商品消費
	public void consumeProduct(final String sku) {
		if (helper != null) {

			Purchase tmp = null;

			// Takes the first non-null cached purchase whose SKU matches exactly.
			for(int i = 0;i < cachedPurchases.size();i ++) {
				Purchase p = cachedPurchases.get(i);
				
				if (p == null)
					continue;
				
				if (p.getSku().equals(sku) == true) {
					tmp = p;
					break;
				}
			}
			
			// With no cached match nothing is consumed, and Unity gets consumePurchaseFailed with
			// an empty payload.
			if (tmp == null) {
				logDebug("call " + strReceiver + ".consumePurchaseFailed()");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");
				return;
			}
			
			// Final copy so the anonymous Runnable can capture it.
			final Purchase tmpPurchase = tmp;
	
		    Activity activity = UnityPlayer.currentActivity;
		    activity.runOnUiThread(new Runnable(){
	            public void run() {
	            	helper.consumeAsync(tmpPurchase, mConsumeFinishedListener);
	            }
		    });
		}
		else {
			logDebug("call " + strReceiver + ".consumePurchaseFailed()");
			UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");
		}
	}

	// ログ出力
	public void logDebug(String message) {
		// Output goes to logcat only while enableLogging(true) is in effect.
		if (bLogging) {
			Log.d(mDebugTag, message);
		}
	}
	
	//
	// (getter/setter) 
	//
	
	// IabHelperを取得
	public static IabHelper getHelper()
	{
		return helper;
	}
	
	// ロギング有効か否か
	public static boolean getEnableLogging() 
	{
		return bLogging;
	}

	// 購入済み商品追加
	public static void addPurchaseCache (Purchase p)
	{
		cachedPurchases.add(p);
   	}
	
	// 購入済み商品から削除
	public static void removePurchaseCache (Purchase p)
	{
		// Matches by toString equality, not by reference, and removes only the first match; with
		// no match the cache is unchanged.
		int remIndex = -1;
		for(int i = 0;i < cachedPurchases.size();i ++) {
			Purchase tmp = cachedPurchases.get(i);
			
			if (tmp == null)
				continue;
			
			if (tmp.toString().equals(p.toString()) == true) {
				remIndex = i;
				break;
			}
		}
		
		if (remIndex >= 0) {
			cachedPurchases.remove(remIndex);
		}
	}

	// リスナー通知先取得
	public static String getReceiver()
	{
		return strReceiver;
	}
	
	// リスナー通知先設定
	public static void setReceiver(String value)
	{
		// Used as the target GameObject name of every UnitySendMessage; set it before init so
		// billingSupported is delivered.
		strReceiver = value;
	}
}
