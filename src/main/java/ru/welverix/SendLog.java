/*
 * Builds a debug report and sends it through HTTPMail. The report holds the license in hex
 * (written into the log first), version lines, the order cookie, the log file and the logcat tail.
 * The result can go to a callback that runs on the caller's thread, to an alert, or nowhere.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import ru.welverix.license.LicenseCheck;
import ru.welverix.license.OrderCookies;
import ru.welverix.util.Callback;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.Util;

/** Отправка отчёта с логом */
public class SendLog {
   // Сообщение о результате отправки
   public static void ReportResult(Context c, Exception ex){
      // A null exception means the send succeeded.
      int nRes=(ex!=null)? R.string.IDS_SENDERROR : R.string.IDS_SENTLOG;
      (new AlertDialog.Builder(c)).setMessage(nRes).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton("OK", null).create().show();
   }

    // Посылка отчёта с выводом результат в интерфейс, или без
   public static void Send(final Context c, boolean Silent){
      // In silent mode a null callback goes down, so no Handler is created.
      Send(c, (Silent)? null : new Callback<Exception>(){public void Call(final Exception ex){
         ReportResult(c, ex);
      }});
   }

   // Универсальный вариант, позволяющий выводить сообщение в любом UI-контексте
   public static void Send(Context c, final Callback<Exception> f){
       try {
            // The license goes into the log before that log is read below; if it cannot be read,
            // the report is sent without it.
            String lic=Util.ToHex(LicenseCheck.ReadLicense(c));
            LogFile.LogInfo("License:\n" + lic);
       }catch (IOException e){}

       Context ac=c.getApplicationContext();
       // Without an App context, the version lines and device tag are left out.
       App app=(ac instanceof App)? (App)ac : null;

       String report=(app!=null)?app.ProductVersionLine():"";
       StringBuilder sb=new StringBuilder("Log\n").append(report);

       String cookie = OrderCookies.Get();
       if (cookie != null) sb.append("Cookie :").append(cookie).append("\n");

       sb.append(App.AndroidVersionLine());
       if (app!=null) sb.append(app.ProductVersionLine()).append("Device tag: ").append(app.GetDeviceTagString()).append("\n");

       sb.append("\nLog:\n").append(LogFile.ReadLog());

       String LastCalls=Util.SafeReadBottom(new File(Util.DataDir(),"logcat"), 200);
       String Tag="[android][debug][log]";
       // The logcat section and the [logcat] tag are added only when the tail is non-empty.
       if (LastCalls!=null&&LastCalls.length()>0){
           sb.append("\nLogcat:\n").append(LastCalls); Tag+="[logcat]";
       }

       // The Handler is bound to the calling thread, so that thread needs a looper whenever f is
       // given.
       final Handler h=(f==null)? null : new Handler();
       String Body=sb.toString();
       // Reposts the send result through h, so f always runs on the thread that called Send.
       Callback<Exception> err=(f==null)? null : new Callback<Exception>(){public void Call(final Exception ex){
           h.post(new Runnable(){public void run(){
               f.Call(ex);
           }});
       }};

       HTTPMail.Mail(Tag, Body, err);
   }
}
