// Stand-in for the Play Store's licence server: the Play Store is not rebuilt. It refuses every
// request with NOT_LICENSED and never answers LICENSED.
package com.android.vending.licensing;

import android.os.RemoteException;

public class LicenseServer extends ILicensingService.Stub {
	@Override
	public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
		listener.verifyLicense(1, null, null); // NOT_LICENSED
	}
}
