/*
 * Appends diagnostic lines to log.txt in the app's private Data directory, sending each line to
 * logcat as well, and can read the whole file back, copy it to external storage or empty it. Init
 * must run before any other call, since every method uses s_File; before it, writes are silently
 * dropped. Each write opens the file in append mode and closes it again, so no stream stays open
 * between calls.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import ru.welverix.util.Util;

public class LogFile
{
    private static File s_File;
    /**
     * Off by default; LogVerbose writes nothing until SetVerbose(true).
     */
    private static boolean s_Verbose = false;

    public static void Init(Context context)
    {
        File ddir = context.getDir("Data", Context.MODE_PRIVATE);
        s_File = new File(ddir, "log.txt");
    }

    public static void SetVerbose(boolean fVerbose)
    {
        s_Verbose = fVerbose;
    }

    /**
     * where is printed without a newline, so the build line follows on the same line, e.g. "Load:
     * Build <guid>", then the stack trace.
     */
    public static void LogException(String where, Exception ex)
    {
        try
        {
            Log.d("Welverix", "Exception");
            Log.d("Welverix", where);
            Log.d("Welverix", ex.toString());
            FileOutputStream stream = new FileOutputStream(s_File, true);
            PrintStream out = Util.NewPrintStreamUTF8(stream);
            out.print(where);
            out.println("Build " + App.GetGUID().toString());
            ex.printStackTrace(out);
            out.close();
            stream.close();
        }
        catch (Exception e)
        {

        }
    }

    public static void LogVerbose(String msg, Object... args)
    {
        if (s_Verbose) LogInfo(msg, args);
    }
    public static void LogVerbose(String msg)
    {
        if (s_Verbose) LogInfo(msg);
    }

    /**
     * msg is a String.format pattern; the formatting runs outside any try, so a bad pattern throws
     * to the caller.
     */
    public static void LogInfo(String msg, Object... args)
    {
        LogInfo(String.format(msg, args));
    }

    public static void LogInfo(String msg)
    {
        try
        {
            // Logcat gets the line even when the file write fails.
            Log.d("Welverix", msg);
            FileOutputStream stream = new FileOutputStream(s_File, true);
            PrintStream out = Util.NewPrintStreamUTF8(stream);
            out.println(msg);
            out.close();
            stream.close();
        }
        catch (Exception e)
        {

        }
    }

    public static String ReadLog()
    {
        try
        {
            FileInputStream stream = new FileInputStream(s_File);
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            byte[] buffer = new byte[200];
            while (true)
            {
                // Reads in 200-byte chunks until read returns -1, or 0.
                int count = stream.read(buffer);
                if (count > 0) contents.write(buffer, 0, count);
                else break;
            }
            stream.close();
            // Decoded whole, so a character split between two reads stays whole.
            return new String(contents.toByteArray(), Util.s_UTF8);
        }
        catch (IOException err)
        {
            // A missing file also lands here, since FileNotFoundException is an IOException.
            return "No log, blank log or log reading error";
        }
    }

    public static boolean CopyToCard(final Main main)
    {
        // False only when there is no external storage; otherwise the copy runs later in the
        // callback once write permission is granted, so true does not mean it succeeded.
        if (!Util.HaveExternalStorage()) return false;

        Util.RequestStorageWrite(main, () -> {
            // An existing WelverixLog.txt is overwritten.
            File card = new File(Environment.getExternalStorageDirectory(), "WelverixLog.txt");
            FileInputStream stream = null;
            FileOutputStream outs = null;
            try
            {
                stream = new FileInputStream(s_File);
                outs = new FileOutputStream(card);
                byte[] buffer = new byte[200];
                while (true)
                {
                    int count = stream.read(buffer);
                    if (count > 0) outs.write(buffer, 0, count);
                    else break;
                }
                stream.close();
                outs.close();
            }
            catch (IOException err)
            {
                // Both streams are closed and a plain error dialog is shown on main.
                Util.SafeClose(stream, outs);
                AlertDialog.Builder builder = new AlertDialog.Builder(main);
                builder.setMessage("Error").setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return true;
    }

    public static void Clear()
    {
        try
        {
            // Opening without append truncates the file to zero length.
            FileOutputStream stream = new FileOutputStream(s_File, false);
            stream.close();
        }
        catch (IOException e)
        {
            
        }
    }
}
