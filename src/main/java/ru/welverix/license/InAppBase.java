/*
 * Runs one-off requests against the in-app billing service, binding to it on demand and caching
 * the bound interface in static fields shared by every caller. SendRequest runs a Request at once
 * when an interface is cached; otherwise it parks the request in the single s_Queued slot and
 * binds, and the connection callback then runs it. A RemoteException drops the cached interface,
 * so the next request binds again.
 */
package ru.welverix.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import ru.welverix.util.Util;
import ru.welverix.util.Util4;

public class InAppBase {
  /**
   * Subclasses make the billing call in OnBound; OnRemoteExc returns true to count a remote
   * failure as handled, so SendRequest neither queues nor binds, and BindFail is called when
   * binding cannot start.
   */
  protected static abstract class Request {           
    public abstract void OnBound( IInAppBillingService service ) throws RemoteException;

    boolean OnRemoteExc()                             { return false; }
    void BindFail()                                     {}
  }

  private static class ServConn extends ContextWrapper implements ServiceConnection {
    public ServConn( Context ctx ) { super(ctx); }

    @Override
    public void onServiceConnected( ComponentName name, IBinder service ) {      
      // Only the first connection is kept; a later one is unbound at once, so a single binding
      // stays in use.
      if ( s_MarketService == null ) {
        Log.d("inapp", "Market service connection arrived");
        s_MarketService = IInAppBillingService.Stub.asInterface(service);
        s_SrvConn = this;
        if ( s_Queued != null )
          if ( SendRequestNow( s_Queued ) )
            s_Queued = null;
          else
            if ( !Bind( this ) ) {
              s_Queued.BindFail();
              s_Queued = null;
            }
      } else {
        Log.d("inapp", "Second Market service connection, dropping");
        unbindService( this );
      }
    }

    @Override
    public void onServiceDisconnected( ComponentName name ) {
      Log.d("inapp", "Market service disconnected");
      s_MarketService = null;
      s_SrvConn = null;
    }    
  }
  
  private static IInAppBillingService s_MarketService;
  private static ServConn s_SrvConn;
  /**
   * Holds at most one pending request; a newer SendRequest that has to bind overwrites it.
   */
  private static Request s_Queued;
  
  //----------------- Methods -------------------------------------------
    
  private static boolean SendRequestNow( Request req ) {
    try {
      req.OnBound(s_MarketService);
      return true;
    } catch ( RemoteException ex ) {
      s_MarketService = null;
      s_SrvConn = null;
      return req.OnRemoteExc();
    }
  }
  
  protected static void SendRequest( Context ctx, Request req ) {
    if ( ( s_MarketService == null ) ||
         !SendRequestNow( req ) ) {
      s_Queued = req;
      if ( !Bind( ctx ) ) {
        s_Queued = null;
        req.BindFail();
      }
    }
  }    
  
  private static boolean Bind( Context ctx ) {
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    if ( Util.SDKLevel() >= 4 )
      Util4.SetPackage( intent, "com.android.vending" );
    return ctx.bindService(intent, new ServConn(ctx), Context.BIND_AUTO_CREATE);
  }
  
  public static void Unbind( Context ctx ) {
    if ( ( s_MarketService != null ) && ( s_SrvConn != null ) ) {
      ctx.unbindService( s_SrvConn );
      s_MarketService = null;
      s_SrvConn = null;
    }
  }    
}
