/*
 * Resolves every server URL from one base: the "ServerURL" preference, cached in s_Server, or a
 * build-variant default when that is empty. SetPrefs may be called again to refresh the cache, and
 * Server loads it from App's preferences when nothing has set it yet. SODURL rewrites third-party
 * diagram links to go through the configured server.
 */
package ru.welverix.license;

import android.content.SharedPreferences;

import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.welverix.App;
import ru.welverix.util.Util;

/**
 * Addresses of the app's server scripts and the licence server's public key. The server address
 * comes from the string preference "ServerURL" (e.g. "http://127.0.0.1:8080/"); without it the
 * placeholder host of the build variant is used.
 */
public class Proto
{
	/**
	 * RSA-1024 public key (X.509) that encrypts pickup keys and verifies licence files. Its private
	 * half was never kept, so no licence can be signed for it.
	 */
	public static final KeySpec PwdKey = new X509EncodedKeySpec(Util.FromHex(
		"30819F300D06092A864886F70D010101050003818D0030818902818100C446BD8871B67A6E5F4F014C6FE090CC" +
		"84C54583F61A3B5235F632CA31DC2AC3FAB04303250DB994DD796C6A714C395C3EDB3DFB3AE0AB196E169CC877" +
		"A0ECAAD1C3AC604B573FFEAB49DD2163322FDF042BA47EB232C3D1655A9022C8CB652A4AE3DF894DD680E1FA9E" +
		"8FEF6F4857D2BB26EEC8BEE6623CB1C6A1B9A21ABCD30203010001"));

	public static final String PREF_SERVER = "ServerURL";

	// null until SetPrefs ran; "" when the preference is not set
	private static String s_Server = null;

	public static void SetPrefs(SharedPreferences p)
	{
		String s = p.getString(PREF_SERVER, "").trim();
		if (s.length() > 0 && !s.endsWith("/"))
			s += "/";
		s_Server = s;
	}

	// Server set in the preferences, or "" when none
	private static String Server()
	{
		// Services and crash reports may run before Main has passed the preferences.
		if (s_Server == null && App.s_TheApp != null)
			SetPrefs(Util.Prefs(App.s_TheApp));
		// When App.s_TheApp is also null, "" is returned without caching, so a later call tries
		// again.
		return s_Server == null ? "" : s_Server;
	}

	// Folder of the server scripts, ends in "/"
	public static String URLBase()
	{
		String s = Server();
		// An empty setting falls back to the variant's default folder.
		return s.length() > 0 ? s : App.LANG("https://dictionary.example/android/", "https://shop.example/android/");
	}

	public static String MailURL() { return URLBase() + "mail.php"; }
	public static String StatsURL() { return URLBase() + "stats.php"; }
	public static String LicenseURL() { return URLBase() + "licreq.php"; }
	public static String ChallengeURL() { return URLBase() + "challenge.php"; }
	public static String InAppURL() { return URLBase() + "inapp.php"; }
	public static String SODBaseURL() { return URLBase() + "sodarc/"; }
	public static String PresetGroupURL() { return URLBase() + "groups/"; }

	/**
	 * Stroke-order diagrams come from third-party hosts. With a server set, "http://host/path?q"
	 * becomes "<server>sodgif/host/path/q" on it; otherwise the URL stays as it is.
	 */
	public static String SODURL(String url)
	{
		String s = Server();
		if (url == null || s.length() == 0)
			return url;
		String rest = url.substring(url.indexOf("://") + 3);
		return s + "sodgif/" + rest.replace('?', '/');
	}
}
