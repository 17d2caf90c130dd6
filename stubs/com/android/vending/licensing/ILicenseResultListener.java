// Stand-in for the Play Store's licence result callback interface: the Play Store is not rebuilt.
// The Stub works in-process, without Parcel marshalling.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface {
	void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

	abstract class Stub extends Binder implements ILicenseResultListener {
		static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
