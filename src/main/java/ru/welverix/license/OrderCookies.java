/*
 * Keeps an order cookie and a push registration ID in static fields mirrored to SharedPreferences,
 * and posts both to devicereg.php once both exist. Load restores them and drops a cookie older
 * than seven days. OnReg and GenerateCookie each send the registration when the other value is
 * already present, so whichever arrives second triggers the post. Clear unregisters from C2DM and
 * removes both values.
 */
package ru.welverix.license;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ru.welverix.App;
import ru.welverix.util.GCMUtil;
import ru.welverix.util.HTTPFormBuilder;
import ru.welverix.util.HTTPPostThread;
import ru.welverix.util.Util;

public class OrderCookies
{
	final static long COOKIE_LIFETIME = 604800000L; // 7 days
	private static String s_Cookie = null;
	private static String s_RegID = null;
	
	public static void OnReg(String RegID, App app) {
		// A repeated ID is ignored; RegID must not be null, because equals is called on it.
		if(!RegID.equals(s_RegID)) {
			s_RegID = RegID;
			EditPrefs(app).putString("C2DMRegID", s_RegID).apply();
			if(s_Cookie != null) // otherwise delay until the cookie is issued
				RegisterDevice(app);
		}
	}
	
	public static void ResetReg(SharedPreferences prefs, SharedPreferences.Editor prefsEdit)
	{
		s_RegID = null;
		// The removal is only staged in the caller's editor, which the caller must apply or
		// commit.
		if(prefs.contains("C2DMRegID"))
			prefsEdit.remove("C2DMRegID");
	}
	
	public static void Load(Context ctx, SharedPreferences prefs) {
		try {
			s_Cookie = prefs.getString("OrderCookie", null);
			s_RegID = prefs.getString("C2DMRegID", null);
			
			// check if cookie is still valid
			long CookieGenTime = prefs.getLong("OrderCookieCreationDate", 0);			
			if (s_Cookie != null && (System.currentTimeMillis() - CookieGenTime) > (COOKIE_LIFETIME)) {
				s_Cookie = null;
				prefs.edit().remove("OrderCookie").remove("OrderCookieCreationDate").apply();
			}
		} catch (Exception e) {}
	}
	
	public static void Clear(App App) {
		SharedPreferences.Editor edit = EditPrefs(App);
		if(s_Cookie != null) {
			s_Cookie = null;
			edit.remove("OrderCookie").remove("OrderCookieCreationDate");
		}
		if(s_RegID != null) {
			GCMUtil.UnregisterC2DM(App);
			s_RegID = null;
			edit.remove("C2DMRegID");
		}
		edit.apply();
	}

	public static String GenerateCookie(Activity act)
	{
		return GenerateCookie((App)act.getApplication());
	}
	
	public static String GenerateCookie(App App)
	{
		SharedPreferences.Editor ed = EditPrefs(App);
		
		if(s_Cookie == null) {
			// A new 80-character cookie is made only when none is held.
			ed.putString("OrderCookie", s_Cookie = Util.MakeRandomString(80));
			
			if(s_RegID != null)
				RegisterDevice(App);
		}
		
		// The date is refreshed on every call, so the seven-day limit in Load counts from the last
		// GenerateCookie rather than from when the cookie was made.
		ed.putLong("OrderCookieCreationDate", System.currentTimeMillis()).apply();
		
		return s_Cookie;
	}
	
	private static void RegisterDevice(App App) {
		Log.d("Welverix", "Issuing a device registration HTTP call");
		// The values are read at call time; Hash is Util.SafeSHA1 over a fixed prefix, the RegID
		// and the cookie, concatenated in that order.
		HTTPPostThread.PostForm(App,
				"DeviceReg HTTP",
				Proto.URLBase() + "devicereg.php",
				new HTTPFormBuilder()
        	.Add("RegID", s_RegID)
        	.Add("Cookie", s_Cookie)
        	.Add("Hash", Util.SafeSHA1("DEVICE_REG_SALT_PLACEHOLDER" + s_RegID + s_Cookie)).Add("GCM", "1")
   	);
	}
	
	private static SharedPreferences.Editor EditPrefs(Context ctx) {
		return Util.Prefs(ctx).edit();
	}

	public static String Get() { return s_Cookie; }
	public static String GetRegID() { return s_RegID; }
}
