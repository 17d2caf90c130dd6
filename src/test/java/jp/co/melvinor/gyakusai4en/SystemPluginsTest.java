/*
 * Checks the SysAlert, SysDevice and PermissionControl plugins through Robolectric's shadows:
 * dialog clicks reach Unity as button indexes, device queries read the package manager and StatFs,
 * and permission calls show up as permission requests and a settings intent.
 */
package jp.co.melvinor.gyakusai4en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

import jp.co.belmerel.permissioncontrol_lib.PermissionControl;
import jp.co.belmerel.sysalert.SysAlert;
import jp.co.belmerel.sysdevice.SysDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class SystemPluginsTest extends UnityHostTest {
	@Test
	public void dialogButtonsReachUnity() {
		SysAlert alert = new SysAlert();
		alert.Init("Dialog", "OnButton");
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
		// The index i is also the value expected at Unity: the positive button sends 0 and the
		// negative button sends 1.
		for (int i = 0; i < buttons.length; i++) {
			alert.Show2Button("Save?", "Yes", "No");
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Save?", shadowOf(dialog).getMessage());
			// The dialog must not close through back or an outside tap, so an answer always comes
			// from a button.
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
			dialog.getButton(buttons[i]).performClick();
			idle();
			assertEquals("Dialog.OnButton(" + i + ")", sent());
		}
	}

	@Test
	public void deviceAnswers() {
		assertEquals("jp.co.melvinor.gyakusai4en", SysDevice.GetPackageName());
		String url = "https://example.com/";
		// No activity resolves ACTION_VIEW for the URL until one is registered just below.
		assertFalse(SysDevice.CanOpenURL(url));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
		assertTrue(SysDevice.CanOpenURL(url));

		String files = activity.getFilesDir().getPath();
		ShadowStatFs.registerStats(files, 2_000_000, 3000, 1_500_000);
		// The answer counts available blocks, not free ones: 1,500,000 blocks × 4096 bytes =
		// 6,144,000,000 bytes, beyond int range, hence the long.
		assertEquals(4096L * 1_500_000, SysDevice.GetFreeSize(files));
		// A null path gives 0 instead of failing.
		assertEquals(0, SysDevice.GetFreeSize(null));
	}

	@Test
	public void permissions() {
		String camera = Manifest.permission.CAMERA;
		assertFalse(PermissionControl.hasPermission(camera));
		PermissionControl.requestPermission(camera);
		// Exactly one permission is requested, the camera.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		assertEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Granting through the shadow application is enough to make hasPermission true.
		shadowOf(activity.getApplication()).grantPermissions(camera);
		assertTrue(PermissionControl.hasPermission(camera));

		PermissionControl.openAppSetting();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		// The settings intent points at this app through a "package:" URI.
		assertEquals("package:jp.co.melvinor.gyakusai4en", settings.getDataString());
	}
}
