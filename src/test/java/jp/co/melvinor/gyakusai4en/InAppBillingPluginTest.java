/*
 * Drives InAppBillingPlugin against a PlayStoreBillingService bound in-process for the billing
 * action, and checks the messages sent to the Unity receiver "IAB", read back with sent(). Each
 * test binds a fresh store before the plugin starts and releases the plugin's binding afterwards.
 * idle() runs the main looper's queued work before each check that follows a step waiting on the
 * service.
 */
package jp.co.melvinor.gyakusai4en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStoreBillingService;

import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InAppBillingPluginTest extends UnityHostTest {
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	PlayStoreBillingService store;
	InAppBillingPlugin plugin = InAppBillingPlugin.getInstance();

	@Before
	public void registerStore() {
		store = new PlayStoreBillingService(activity.getApplication());
		bind(BIND, store);
		InAppBillingPlugin.setReceiver("IAB");
	}

	@After
	public void release() {
		plugin.unbindService();
	}

	void init() {
		plugin.init();
		idle();
	}

	@Test
	public void setupAnswersWhetherBillingIsSupported() {
		init();
		assertEquals("IAB.billingSupported(true)", sent());
		plugin.unbindService();
		// With the action now unbindable, bindService fails, so the second setup reports false.
		shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
		init();
		assertEquals("IAB.billingSupported(false)", sent());
	}

	@Test
	public void detailsOfSoldItemsOnly() {
		// Asked before init, the query fails at once, with no looper run needed.
		plugin.querySkuDetails(new String[] {"item_01"});
		assertEquals("IAB.querySkuDetailsFailed()", sent());
		init();
		// "unknown" is not in the store's product list, so only item_01 appears in the reply.
		plugin.querySkuDetails(new String[] {"item_01", "unknown"});
		idle();
		assertEquals("IAB.querySkuDetailsSucceeded([{\"productId\":\"item_01\",\"type\":\"inapp\",\"price\":\"$0.99\","
				+ "\"title\":\"Item 1\",\"description\":\"The first item\"}])", sent());
	}

	@Test
	public void unpaidOrUnknownPurchaseFails() {
		init();
		plugin.purchaseProduct("item_01", "payload");
		// The store is unpaid, so its screen replies with code 1, user canceled, which shows up as
		// "response":1.
		storeScreenReplies();
		assertTrue(sent(), sent().startsWith("IAB.purchaseFailed({\"response\":1,"));
		plugin.purchaseProduct("unknown", "payload");
		// The store refuses the buy intent for an unknown SKU with code 4, so the failure arrives
		// without any store screen.
		assertTrue(sent(), sent().startsWith("IAB.purchaseFailed({\"response\":4,"));
	}

	@Test
	public void paidPurchaseIsOwnedUntilConsumed() {
		// A paid store puts the purchase data in its reply and records the purchase as owned.
		store.paid = true;
		init();
		plugin.purchaseProduct("item_02", "payload");
		storeScreenReplies();
		// The signature is empty because the store sends an empty string for it.
		assertTrue(sent(), sent().matches("IAB\\.purchaseSucceeded\\(\\{\"purchaseData\":\\{.*\"productId\":\"item_02\".*\\},\"signature\":\"\"\\}\\)"));
		// Strips the "IAB.purchaseSucceeded(" prefix and the closing parenthesis, leaving the
		// purchase JSON to compare against later messages.
		String purchase = sent().substring("IAB.purchaseSucceeded(".length(), sent().length() - 1);
		plugin.queryInventory(new String[] {"item_01", "item_02"});
		idle();
		// Only item_02 was bought, so the inventory lists that one purchase.
		assertEquals("IAB.queryInventorySucceeded([" + purchase + "])", sent());
		plugin.consumeProduct("item_02");
		idle();
		assertEquals("IAB.consumePurchaseSucceeded(" + purchase + ")", sent());
		// The first consume removed the token from the store, so the store answers this one with
		// code 8 and it fails.
		plugin.consumeProduct("item_02");
		idle();
		assertTrue(sent(), sent().startsWith("IAB.consumePurchaseFailed("));
	}
}
