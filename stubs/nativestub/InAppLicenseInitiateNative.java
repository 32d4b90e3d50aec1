/*
 * Stand-in for the InAppLicenseInitiate natives of the native library "welverix" (not in the
 * project): keeps, sends and makes up nothing.
 */
package nativestub;

public final class InAppLicenseInitiateNative
{
	private InAppLicenseInitiateNative() {}

	public static void Ac(String email)
	{
	}

	// no purchase payload
	public static String PL()
	{
		return null;
	}
}
