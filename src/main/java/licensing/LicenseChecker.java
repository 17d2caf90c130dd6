/*
 * checkAccess stores the callback, draws a fresh nonce and binds to the licensing service;
 * onServiceConnected sends the nonce and package name, and the reply arrives on ResultListener,
 * which unbinds and maps the response code to a LicensePolicy decision. finish records that
 * decision in the policy and then calls allow or dontAllow, depending on allowAccess. Codes
 * outside the known set go to applicationError and leave the policy unchanged. A failed bind or
 * remote call becomes a RETRY decision, and mBound records whether unbind still has a connection
 * to release.
 */
package licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asks the Play Store's licensing service whether this app is licensed. A LICENSED answer counts
 * only when its signature verifies against the public key and it carries this request's nonce
 * and package name.
 */
public class LicenseChecker implements ServiceConnection {
	/**
	 * These are the codes sent by the licensing service; the public LicensePolicy constants of the
	 * same names hold different numbers, and this class uses those only as decisions passed to
	 * finish.
	 */
	private static final int LICENSED = 0x0;
	private static final int NOT_LICENSED = 0x1;
	private static final int LICENSED_OLD_KEY = 0x2;
	private static final int ERROR_SERVER_FAILURE = 0x4;
	private static final int ERROR_OVER_QUOTA = 0x5;
	private static final int ERROR_CONTACTING_SERVER = 0x101;

	private final Context mContext;
	private final LicensePolicy mPolicy;
	private final String mEncodedPublicKey;
	private LicenseCheckerCallback mCallback;
	/**
	 * Replaced on each checkAccess, and so is mCallback, so a second check started before the
	 * first reply makes verify compare against the newer nonce.
	 */
	private long mNonce;
	private boolean mBound;

	public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
		mContext = context;
		mPolicy = policy;
		mEncodedPublicKey = encodedPublicKey;
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		mCallback = callback;
		mNonce = new SecureRandom().nextLong();
		Intent intent = new Intent("com.android.vending.licensing.ILicensingService");
		intent.setPackage("com.android.vending");
		mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		// A failed bind is answered synchronously: with LicensePolicy, RETRY never allows access,
		// so the callback gets dontAllow(RETRY).
		if (!mBound) {
			finish(LicensePolicy.RETRY);
		}
	}

	public void onDestroy() {
		unbind();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			ILicensingService.Stub.asInterface(service).checkLicense(mNonce, mContext.getPackageName(),
					new ResultListener());
		} catch (RemoteException e) {
			// Unbinding comes before finish, so the callback already sees the connection released.
			unbind();
			finish(LicensePolicy.RETRY);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private class ResultListener extends ILicenseResultListener.Stub {
		@Override
		public void verifyLicense(int responseCode, String signedData, String signature) {
			// The connection is released before any branch runs, whatever code arrived.
			unbind();
			switch (responseCode) {
				case LICENSED:
				case LICENSED_OLD_KEY:
					// An answer made with the old key is checked the same way; a failed verify
					// turns it into NOT_LICENSED.
					finish(verify(signedData, signature) ? LicensePolicy.LICENSED : LicensePolicy.NOT_LICENSED);
					break;
				case NOT_LICENSED:
					finish(LicensePolicy.NOT_LICENSED);
					break;
				case ERROR_SERVER_FAILURE:
				case ERROR_OVER_QUOTA:
				case ERROR_CONTACTING_SERVER:
					finish(LicensePolicy.RETRY);
					break;
				// The policy is not updated here, and neither allow nor dontAllow is called.
				default: // ERROR_NOT_MARKET_MANAGED, ERROR_INVALID_PACKAGE_NAME, ERROR_NON_MATCHING_UID
					mCallback.applicationError(responseCode);
			}
		}
	}

	// 署名データ: responseCode|nonce|packageName|versionCode|userId|timestamp
	private boolean verify(String signedData, String signature) {
		try {
			// Checks an RSA signature with SHA-1 over the UTF-8 bytes of signedData, using the
			// Base64 X.509 public key given to the constructor.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mEncodedPublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			// split takes a regex, so the bar is escaped; "0|12345|jp.example|1|0|0" gives
			// fields[1] "12345" and fields[2] "jp.example".
			String[] fields = signedData.split("\\|");
			// && stops at the first false, so the nonce and package name are compared only once
			// the signature has verified.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT))
					&& Long.parseLong(fields[1]) == mNonce && fields[2].equals(mContext.getPackageName());
		} catch (Exception e) {
			// Any exception, such as an undecodable key or signature, too few fields or a
			// non-numeric nonce, gives false, which the caller treats as NOT_LICENSED.
			return false;
		}
	}

	private void finish(int decision) {
		// The decision is recorded before allowAccess is asked, so the answer reflects this
		// decision.
		mPolicy.processServerResponse(decision);
		if (mPolicy.allowAccess()) {
			mCallback.allow(decision);
		} else {
			mCallback.dontAllow(decision);
		}
	}

	private void unbind() {
		// The flag makes a second call do nothing, since both the reply and onDestroy unbind.
		if (mBound) {
			mBound = false;
			mContext.unbindService(this);
		}
	}
}
