/*
 * A single test that binds both Play Store services in-process, sends Robolectric's log to
 * standard output, and then calls each plugin in turn, printing the direct answers. Messages to
 * Unity show up on the console through the log. The billing calls at the end run setup, two
 * queries, a purchase through the store screen and a consume before unbinding. Nothing is
 * asserted.
 */
package jp.co.melvinor.gyakusai4en;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.android.vending.licensing.LicenseServer;
import com.pelvaro.LicenseVerificationLibrary;

import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;
import jp.co.belmerel.permissioncontrol_lib.PermissionControl;
import jp.co.belmerel.sysalert.SysAlert;
import jp.co.belmerel.sysdevice.SysDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** Plays Unity's part: calls every plugin as the game's scripts do and prints the answers. */
public class UnityHostExample extends UnityHostTest {
	@Test
	public void run() {
		// Messages that plugins send to Unity are log entries, so this prints them too.
		ShadowLog.stream = System.out;
		// paid stays false, so the store answers the purchase of item_01 as user-canceled and owns
		// nothing when consumeProduct runs.
		bind("com.android.vending.billing.InAppBillingService.BIND", new PlayStoreBillingService(activity));
		bind("com.android.vending.licensing.ILicensingService", new LicenseServer());

		String files = activity.getFilesDir().getPath();
		// 500 available blocks of 4096 bytes, so GetFreeSize prints 2,048,000 in the way
		// SystemPluginsTest checks.
		ShadowStatFs.registerStats(files, 1000, 600, 500);
		System.out.println("GetPackageName: " + SysDevice.GetPackageName());
		System.out.println("CanOpenURL: " + SysDevice.CanOpenURL("https://example.com/"));
		System.out.println("GetFreeSize: " + SysDevice.GetFreeSize(files));

		String camera = Manifest.permission.CAMERA;
		System.out.println("hasPermission: " + PermissionControl.hasPermission(camera));
		System.out.println("isShouldShowRequestPermissionRationale: "
				+ PermissionControl.isShouldShowRequestPermissionRationale(camera));
		PermissionControl.requestPermission(camera);
		System.out.println("requestPermission: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		PermissionControl.openAppSetting();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		System.out.println("openAppSetting: " + settings.getAction() + " " + settings.getDataString());

		SysAlert alert = new SysAlert();
		alert.Init("Dialog", "OnButton");
		alert.Show2Button("Continue?", "Yes", "No");
		// The first idle shows the dialog and the second delivers the click, which sends
		// Dialog.OnButton(0).
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		LicenseVerificationLibrary license = new LicenseVerificationLibrary();
		license.LicenseCheckStart(activity, "placeholder key");
		// Prints 0 before the looper runs and then, after idle, -1, the answer serverRefuses
		// expects from the same LicenseServer.
		System.out.println("IsLicenseed: " + license.IsLicenseed());
		idle();
		System.out.println("IsLicenseed: " + license.IsLicenseed());

		InAppBillingPlugin billing = InAppBillingPlugin.getInstance();
		InAppBillingPlugin.setReceiver("IABReceiver");
		// Set before init; IabHelper reads getEnableLogging() when it is constructed.
		billing.enableLogging(true);
		billing.init();
		idle();
		billing.querySkuDetails(new String[] {"item_01", "item_02"});
		// Both queries are queued first, and one idle then runs them.
		billing.queryInventory(new String[] {"item_01", "item_02"});
		idle();
		billing.purchaseProduct("item_01", "payload");
		storeScreenReplies();
		billing.consumeProduct("item_01");
		idle();
		billing.unbindService();
	}
}
