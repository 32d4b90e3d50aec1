/*
 * Keeps the Dropbox access token in a static field and in shared preferences, and builds API v2
 * clients from it. Open loads the token from preferences and converts a stored OAuth1 token into
 * an OAuth2 one on the way. BeginAuth starts the OAuth2 login and OnResume picks up its result.
 * Client returns null until one of these has set the token, and Forget removes both stored keys.
 */
package ru.welverix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxOAuth1AccessToken;
import com.dropbox.core.DbxOAuth1Upgrader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.GetMetadataError;
import com.dropbox.core.v2.files.LookupError;

import ru.welverix.App;

public class Dbox {
  /**
   * The key and secret are chosen between the WELVERIX and JiShop values through App.LANG.
   */
  private static final String WELVERIX_Dropbox_Key = "YOUR_WELVERIX_DROPBOX_KEY";
  private static final String WELVERIX_Dropbox_Secret = "YOUR_WELVERIX_DROPBOX_SECRET";
  private static final String JISHOP_Dropbox_Key = "YOUR_JISHOP_DROPBOX_KEY";
  private static final String JISHOP_Dropbox_Secret = "YOUR_JISHOP_DROPBOX_SECRET";
  
  /**
   * Built lazily by Config and shared by every client created afterwards.
   */
  private static DbxRequestConfig s_DboxConfig;
  private static String s_DboxToken;
	
	/**
	 * Holds an OAuth1 key and secret joined by '|', and is read only by Open for conversion.
	 */
	private static final String SETT_TOKENV1 = "DropboxToken";
  private static final String SETT_TOKENV2 = "DropboxTokenV2";
  
  //----------------- Dropbox support -----------------------------------
  
  public static DbxRequestConfig Config() {
    // Built once, with the client identifier and the user locale each picked by App.LANG from a
    // pair of values.
    if ( s_DboxConfig == null )
      s_DboxConfig = DbxRequestConfig.newBuilder( App.LANG("WELVERIX", "JiShop") ).
          withUserLocale( App.LANG("ru_RU", "en_US") ).build();
    return s_DboxConfig;
  }
  
  public static DbxAppInfo AppInfo() {
    return new DbxAppInfo( App.LANG(WELVERIX_Dropbox_Key, JISHOP_Dropbox_Key),
                           App.LANG(WELVERIX_Dropbox_Secret, JISHOP_Dropbox_Secret) );
  }
  
  public static DbxClientV2 Client() { 
    return s_DboxToken != null ? new DbxClientV2(Config(), s_DboxToken) : null;
  }
        
  /**
   * Takes the token that Auth.getOAuth2Token reports after the login begun by BeginAuth; it is
   * cached and stored only when no token is cached yet, so a later call never replaces it.
   */
  public static void OnResume( Context ctx ) {
    String token = Auth.getOAuth2Token();
    if ( ( s_DboxToken == null ) && ( token != null ) ) {
      SharedPreferences.Editor editor = Util.Prefs(ctx).edit();
      s_DboxToken = token;
      
      //Store accessToken in SharedPreferences
      editor.putString( SETT_TOKENV2, token ).commit();      
    }
  }
  
  public static DbxClientV2 Open( SharedPreferences prefs ) {
    // Lookup order is the cached token, then the V2 preference, then the V1 preference upgraded;
    // null when none yields a token.
    if ( s_DboxToken != null ) //already?
      return new DbxClientV2(Config(), s_DboxToken);

    // Check if we have Dropbox V2 token
    s_DboxToken = prefs.getString(SETT_TOKENV2, null);
    if ( s_DboxToken != null )
      return new DbxClientV2(Config(), s_DboxToken);
    
    // Maybe Dropbox V1?
    String token = prefs.getString(SETT_TOKENV1, null);
    if ( token != null ) {
      //convert
      int sep = token.indexOf('|');
      DbxOAuth1AccessToken t1 = new DbxOAuth1AccessToken( token.substring(0, sep), token.substring( sep + 1 ) );
      try {
        DbxOAuth1Upgrader upgrader = new DbxOAuth1Upgrader(Config(), AppInfo());

        //Use the V1 accessToken in order to get the V2 access token.
        s_DboxToken = upgrader.createOAuth2AccessToken(t1);
        if ( s_DboxToken != null ) {
          // Store new V2 token, remove v1
          prefs.edit().putString(SETT_TOKENV2, s_DboxToken)
                      .remove(SETT_TOKENV1)
                      .commit();
          
          // Disable the v1 token at Dropbox as well
          upgrader.disableOAuth1AccessToken(t1);

          return new DbxClientV2(Config(), s_DboxToken);
        }          
      } catch (DbxException ex) {
      }
    }
    // A DbxException from the upgrade requests also ends here and returns null.
    return null; //nothing
  }
  
  public static void BeginAuth( Context ctx ) {
    Auth.startOAuth2Authentication( ctx, App.LANG(WELVERIX_Dropbox_Key, JISHOP_Dropbox_Key) );
  }
  
  public static void Forget( SharedPreferences.Editor edt ) {
    edt.remove(SETT_TOKENV1).remove(SETT_TOKENV2).commit();
  }

  /**
   * True only for a path lookup that failed with NOT_FOUND; a null error gives false.
   */
  public static boolean IsNotFound(DownloadError ex) {
    return (ex != null) && ex.isPath() && (ex.getPathValue() == LookupError.NOT_FOUND);
  }

  public static boolean IsNotFound(GetMetadataError ex) {
    return (ex != null) && ex.isPath() && (ex.getPathValue() == LookupError.NOT_FOUND);
  }

  /**
   * Only DownloadErrorException is checked; every other exception type, and null, gives false.
   */
  public static boolean IsNotFound(Exception ex) {
    return (ex instanceof DownloadErrorException) && IsNotFound(((DownloadErrorException)ex).errorValue);
  }
}
