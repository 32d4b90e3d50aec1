/*
 * Handles runtime permissions and account picking on API 23. CheckOrRequestPermission only starts
 * a request and returns false, leaving the caller to handle the result. The storage helpers run
 * the Runnable at once if access is already granted. Otherwise they register it with Main under a
 * fresh request code and then request the permission.
 */
package ru.welverix.util;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import ru.welverix.Main;

public class Util23
{
    static private int s_PermIDGen = 0;
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    public static boolean CheckOrRequestPermission(Activity act, String permission)
    {
        if (act.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;

        // This request always uses code 0 and registers no Runnable.
        act.requestPermissions(new String[]{permission}, 0);
        
        return false;
    }
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    static public void RequestStorageWrite_(Main main, Runnable r)
    {
        RequestPermissionAndRun(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, r);
    }

    @android.annotation.SuppressLint(value = { "NewApi" })
    static public void RequestStorageRead_(Main main, Runnable r)
    {
        RequestPermissionAndRun(main, Manifest.permission.READ_EXTERNAL_STORAGE, r);
    }
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    private static void RequestPermissionAndRun(Main main, String permission, Runnable r)
    {
        if (main.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
        {
            r.run();
            return;
        }
        
        // The Runnable is registered before the request is made, so the result can never arrive
        // before its handler exists.
        main.RegisterOnPermissions(s_PermIDGen, r);
        
        // Post-increment gives the registration and the request the same code. Each new request
        // then takes the next code, 0, then 1, and so on.
        main.requestPermissions(new String[]{permission}, s_PermIDGen++);
    }

    @android.annotation.SuppressLint(value = { "NewApi" })
    public static Intent ChooseAccountIntent(Activity act, int strid)
    {
        // Only accounts of type "com.google" are offered. The resource string replaces the
        // chooser's description, and no account is preselected.
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                act.getString(strid), null, null, null);
    }
}
