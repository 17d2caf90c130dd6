/*
 * Runs LicenseVerificationLibrary's check against a licensing service bound in-process, and checks
 * both IsLicenseed and the lines the library logs under the "Unity Native" tag. check() asserts
 * that the value is 0 before the looper runs and returns the value afterwards.
 */
package jp.co.melvinor.gyakusai4en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicenseServer;
import com.pelvaro.LicenseVerificationLibrary;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LicenseVerificationLibraryTest extends UnityHostTest {
	static final String BIND = "com.android.vending.licensing.ILicensingService";
	LicenseVerificationLibrary library = new LicenseVerificationLibrary();

	int check() {
		library.LicenseCheckStart(activity, "placeholder key");
		int before = library.IsLicenseed();
		idle();
		// Right after the start, before the looper has delivered the reply, the value is still 0.
		assertEquals(0, before);
		return library.IsLicenseed();
	}

	static boolean logged(String message) {
		return ShadowLog.getLogsForTag("Unity Native").stream().anyMatch(l -> l.msg.equals("Unity Native " + message));
	}

	@Test
	public void serverRefuses() {
		bind(BIND, new LicenseServer());
		assertEquals(-1, check());
		// 561 equals LicensePolicy.NOT_LICENSED (0x0231).
		assertTrue(logged("dontAllowLicenses561"));
	}

	@Test
	public void unreachableServerIsACommunicationError() {
		// With the action unbindable, the answer is already -1 without idling, and the logged 291
		// equals LicensePolicy.RETRY (0x0123).
		shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
		library.LicenseCheckStart(activity, "placeholder key");
		assertEquals(-1, library.IsLicenseed());
		assertTrue(logged("dontAllowNet291"));
	}

	@Test
	public void licensedAnswerWithBadSignatureIsRefused() {
		bind(BIND, new ILicensingService.Stub() {
			@Override
			public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
				// The signed data carries the right nonce and package name in the order
				// responseCode|nonce|package|versionCode|userId|timestamp, so only the signature
				// check can lead to the refusal this test expects.
				listener.verifyLicense(0, "0|" + nonce + "|" + packageName + "|1|0|0", "c2lnbmF0dXJl");
			}
		});
		assertEquals(-1, check());
		assertTrue(logged("dontAllowLicenses561"));
	}
}
