/*
 * Stand-in for the InAppNeedEmail natives of the native library "welverix" (not in the project): keeps, sends and makes up nothing.
 */
package nativestub;

public final class InAppNeedEmailNative
{
	private InAppNeedEmailNative() {}

	public static void E(String email)
	{
	}

	// no purchase payload
	public static String PL()
	{
		return null;
	}
}
