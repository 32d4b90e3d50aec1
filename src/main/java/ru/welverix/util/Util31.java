package ru.welverix.util;

import android.content.Context;
import android.content.Intent;

public class Util31
{
    //returns false if the system refused to start the service
    public static boolean StartService(Context ctxt, Intent intent)
    {
    	try {
    		ctxt.startService(intent);
    		return true;
    	} catch (IllegalStateException ex) {
    		return false;
    	}
    }
}
