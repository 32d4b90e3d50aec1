/*
 * Helpers for API level 11 and later: moving a group link through the clipboard, options menu and
 * action bar calls, a two-stage animation, and notification building. A group goes onto the
 * clipboard as a text item carrying a <scheme>://group/<title> URI, and GetExtGroupData reads back
 * the first path segment of such a URI. MakeNotification uses the older getNotification call below
 * Jelly Bean, and the overloads fill its strings from resources.
 */
package ru.welverix.util;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import ru.welverix.App;
import ru.welverix.R;

@TargetApi(11)
public class Util11 {
  /**
   * The parameter has the older text ClipboardManager type; clip data needs the content
   * ClipboardManager subclass, so any other instance yields null.
   */
  public static String GetExtGroupData( ClipboardManager _clipboard ) {
    if ( !( _clipboard instanceof android.content.ClipboardManager ) )
      return null;
    
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)_clipboard;

    ClipData data = clipboard == null ? null : clipboard.getPrimaryClip(); 
    // An empty clip, an item without a URI, or a null clipboard all yield null, as does a URI
    // other than <scheme>://group/<data>.
    ClipData.Item item = ( data == null ) || (data.getItemCount() <= 0) ? null : data.getItemAt(0);
    Uri uri = item == null ? null : item.getUri();
    if ( uri == null )  return null;
    String scheme = uri.getScheme();
    // The scheme must be the one App.LANG picks, the same one CopyGroupExt writes.
    if ( !App.LANG("welverix", "jishop").equals( scheme ) ) return null;
    if ( !"group".equals( uri.getHost() ) || uri.getPathSegments().isEmpty() ) return null;
    // Example: a URI of the form <scheme>://group/Verbs returns "Verbs".
    return uri.getPathSegments().get(0);
  }

  public static void CopyGroupExt( ClipboardManager _clipboard, String group, String title ) {
    if ( !( _clipboard instanceof android.content.ClipboardManager ) )
      return;
    
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)_clipboard;
    
    // The item text is the group argument while the URI ends in the title, so GetExtGroupData
    // later returns the title, not the group; the clip label is empty.
    ClipData clip = new ClipData(
      "", new String[] { "text/plain" },
      new ClipData.Item( group, null, Uri.parse( App.LANG("welverix", "jishop") + "://group/" + title ) ) );
    if ( clipboard != null )
      clipboard.setPrimaryClip( clip );
  }

  public static void RebuildMenu( Activity act ) {
    act.invalidateOptionsMenu();
  }

  public static void ExpandActionBar( Activity act ) {
    // Passing 0 under a mask of the home and title flags clears just those two, hiding the home
    // icon and title while other display options stay as they were.
    act.getActionBar().setDisplayOptions( 0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE );    
  }
  
  /**
   * Plays a 500 ms eased 0 to 1 curve and then a 250 ms 0 to 1 slide, each passing its current
   * value to its own callback, so the whole run lasts 750 ms.
   */
  public static void EntryKanjiAnimate( final Callback<Float> OnCurve, final Callback<Float> OnSlide ) {
    ValueAnimator animCurve = ValueAnimator.ofFloat( 0, 1 );
    animCurve.setInterpolator( new AccelerateDecelerateInterpolator() );
    animCurve.setDuration( 500 );
    animCurve.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {      
      @Override
      public void onAnimationUpdate( ValueAnimator anim ) {
        OnCurve.Call( (Float)anim.getAnimatedValue() );
      }
    } );

    ValueAnimator animSlide = ValueAnimator.ofFloat( 0, 1 );
    animSlide.setDuration(250);
    animSlide.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {      
      @Override
      public void onAnimationUpdate( ValueAnimator anim ) {
        OnSlide.Call( (Float)anim.getAnimatedValue() );
      }
    } );
        
    AnimatorSet set = new AnimatorSet();
    set.playSequentially( animCurve, animSlide );
    set.start();
  }

  public static Notification MakeNotification(Context context, String text, int titleId, int icon, PendingIntent pi, boolean urgent) {
    Notification.Builder builder = new Notification.Builder(context)
        .setContentText( text )
        .setContentTitle( context.getString(titleId) )
        .setSmallIcon(icon);
    if (pi != null)
      builder.setContentIntent( pi );
    // High priority is set only for urgent notifications on Jelly Bean or later, through Util16.
    if (urgent && (Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN))
      Util16.NotificationBuilderSetHighPriority( builder );
    return Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN ? Util16.NotificationBuilderBuild( builder ) : builder.getNotification();
  }

  public static Notification MakeNotification(Context context, int textId, int titleId, int icon, PendingIntent pi, boolean urgent) {
    return MakeNotification( context, context.getString(textId), titleId, icon, pi, urgent );
  }

  public static Notification MakeUndeliverableLicenseCodeNotification(Context context, PendingIntent pi) {
    return MakeNotification( context, R.string.IDS_LICUNDELIVERABLE,
                             R.string.IDS_CALLSUPPORT, R.drawable.ic_noti_license, pi, true );
  }

  /**
   * orderId fills the placeholder in IDS_ORDERFOUND; this notification has no tap intent and is
   * not urgent.
   */
  public static Notification MakeFoundOrderNotification(Context context, String orderId) {
    return MakeNotification( context, String.format( context.getString(R.string.IDS_ORDERFOUND), orderId ),
                             R.string.IDS_ORDERFOUNDTITLE, R.drawable.ic_noti_license, null, false );
  }
}
