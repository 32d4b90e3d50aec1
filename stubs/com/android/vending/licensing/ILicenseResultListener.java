// Stand-in for the Play licensing result callback AIDL (com.android.vending.licensing), which
// Maven Central does not serve.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface
{
	void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

	/**
	 * Unlike an AIDL stub, binder transactions never reach verifyLicense.
	 */
	abstract class Stub extends Binder implements ILicenseResultListener
	{
		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
