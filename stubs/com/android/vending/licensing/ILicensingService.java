// Stand-in for the Play licensing service AIDL (com.android.vending.licensing), which Maven
// Central does not serve. It always answers NOT_LICENSED.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface
{
	void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

	abstract class Stub extends Binder implements ILicensingService
	{
		// NOT_LICENSED, the answer to every check
		public static final int NOT_LICENSED = 1;

		// Whatever binder is given, the answer is a service that refuses.
		public static ILicensingService asInterface(IBinder obj)
		{
			// Even a null binder gives a service here, where a generated AIDL asInterface returns
			// null.
			return new Stub()
			{
				@Override
				public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException
				{
					listener.verifyLicense(NOT_LICENSED, null, null);
				}
			};
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
