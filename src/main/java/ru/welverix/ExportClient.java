/*
 * Sends a byte payload to a host over TCP on a background SafeThread. The dialogs are then closed
 * on the UI thread. The exchange reads one version byte from the server, then writes 'e' followed
 * by the data. On success the caller's dialog and the progress dialog are both dismissed. On
 * failure only the progress dialog closes, and an export-error alert is shown.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

public class ExportClient
{
    public static void ExportTo(final ProgressDialog pd, final Main m, final InetAddress Host, final int Port, final Dialog Dlg, final byte[] Data)
    {
        new SafeThread(m.App(), new Runnable()
        {
            private final int PROTO_VERSION = 1;

            boolean Export()
            {
                Socket s = null;
                InputStream in;
                OutputStream out;

                try
                {
                    s = new Socket(Host, Port);
                    in = s.getInputStream();
                    // read() returns -1 when the stream ends, which is below PROTO_VERSION. A
                    // server that closes without sending its byte therefore counts as a failure,
                    // just as an older version does.
                    if(in.read() < PROTO_VERSION)
                    {
                        in.close();
                        s.close();
                        return false;
                    }
                    out = s.getOutputStream();
                    out.write('e');
                    out.write(Data);

                    out.close();
                    in.close();
                    s.close();

                    // Views may only be touched on the UI thread, and this code runs on the export
                    // thread.
                    m.runOnUiThread(new Runnable(){
                        @Override public void run(){
                            Dlg.dismiss();
                            pd.dismiss();
                        }
                    });

                    return true;
                }
                catch (IOException e)
                {
                    // An IOException at any step closes the socket, and the method falls through
                    // to return false.
                    Util.SafeClose(s);
                }

                return false;
            }

            @Override
            public void run()
            {
                if(!Export())
                    m.runOnUiThread(new Runnable(){
                        @Override public void run(){
                            pd.dismiss();
                            (new AlertDialog.Builder(m))
                                    .setMessage(R.string.IDS_EXPORTERROR)
                                    .setCancelable(true)
                                    .create().show();
                        }
                    });
            }
        }, "ExportTo").start();
    }
}
