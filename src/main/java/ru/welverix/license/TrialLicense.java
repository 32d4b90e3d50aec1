/*
 * Builds a register-type request and hands it to a SendThread. The result code reaches
 * Main.OnLicense, with the interactive flag set only when auto is false.
 */
package ru.welverix.license;

import ru.welverix.Main;

/**
 * Asks the licence server for a trial licence for this device.
 */
public class TrialLicense
{
	/**
	 * auto: the request made on start while there is no licence; only a typed "#trial" is
	 * interactive.
	 */
	public static void Request(Main main, boolean auto)
	{
		LicenseRequest req = new LicenseRequest(main);
		req.SetRegister();
		new SendThread(main.App(), req, code -> main.OnLicense(code, Main.IDD_TRIAL, !auto, false)).start();
	}
}
