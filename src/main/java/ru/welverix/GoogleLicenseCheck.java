/*
 * Asks the platform licensing service about this package and stores the answer as the boolean
 * preference "GooPlay". Check binds to the service, using this object as the connection.
 * onServiceConnected sends the request with this object as the result listener, and posts run to
 * fire 30000 ms later. verifyLicense stores the result and unbinds; run stores false and unbinds.
 * Any failure to bind stores false at once.
 */
package ru.welverix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import ru.welverix.util.Util;

public class GoogleLicenseCheck extends ILicenseResultListener.Stub implements ServiceConnection, Runnable
{
    private Context m_Ctxt;

    public static void Check(Context Ctxt)
    {
        GoogleLicenseCheck Check = null;
        try
        {
            Check = new GoogleLicenseCheck(Ctxt);
            
            Intent bindIntent = new Intent("com.android.vending.licensing.ILicensingService");
            // When bindService returns false, the connection is still unbound and the flag is set
            // to false.
            if(!Ctxt.bindService(bindIntent, Check, Context.BIND_AUTO_CREATE))
            {
                Util.SafeUnbind(Ctxt, Check);
                SaveGooPlayFlag(Ctxt, false);
            }
        }
        catch (Exception e)
        {
            if(Check != null)
                Util.SafeUnbind(Ctxt, Check);
            SaveGooPlayFlag(Ctxt, false);
        }
    }

    private GoogleLicenseCheck(Context Ctxt)
    {
        m_Ctxt = Ctxt;
    }
    
    private static void SaveGooPlayFlag(Context Ctxt, boolean bHave)
    {
        // apply() commits the edit to memory at once and writes it to disk in the background.
        GetPrefsEdit(Ctxt).putBoolean("GooPlay", bHave).apply();
    }    
    
    private static SharedPreferences.Editor GetPrefsEdit(Context Ctxt)
    {
        return PreferenceManager.getDefaultSharedPreferences(Ctxt).edit();
    }    
    
    private void SaveGooPlayFlag(boolean bHave)
    {
        SaveGooPlayFlag(m_Ctxt, bHave);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        try
        {
            ILicensingService ls = ILicensingService.Stub.asInterface(service);
            ls.checkLicense(17, m_Ctxt.getPackageName(), this);
            // new Handler() attaches to the looper of the thread that delivers the connection
            // callback, so run executes on that thread.
            Handler h = new Handler();
            h.postDelayed(this, 30000);
        }
        catch (Exception e)
        {
            SaveGooPlayFlag(false);
        }
    }

    @Override
    public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException
    {      
        // The flag is true only for response codes 0 and 2; every other code stores false.
        SaveGooPlayFlag(responseCode == 0 || responseCode == 2);
        Util.SafeUnbind(m_Ctxt, this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
    }

    @Override
    public void run()
    {
        SaveGooPlayFlag(false);
        Util.SafeUnbind(m_Ctxt, this);
    }
}
