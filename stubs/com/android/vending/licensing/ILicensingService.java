// Stand-in for the Play Store's licensing service interface: the Play Store is not rebuilt.
// The Stub works in-process, without Parcel marshalling.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {
	void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

	abstract class Stub extends Binder implements ILicensingService {
		static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ILicensingService asInterface(IBinder obj) {
			return obj == null ? null : (ILicensingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
