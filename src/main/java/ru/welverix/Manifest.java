package ru.welverix;

/**
	Holds the application's own permission names, in the manner of the android Manifest class
*/
public final class Manifest {
	/**
	 * Lowercase nested class mirrors android.Manifest.permission, so references read the same way.
	 */
	public static final class permission {
		public static final String Cookie="ru.welverix.permission.Cookie";
	}
}
