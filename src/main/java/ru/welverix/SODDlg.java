/*
 * Shows an animated GIF for one entry, picked by nomer, from one of three sources chosen with
 * radio buttons. The constructor loads the entry info into the shared s_si. show() enables only
 * the sources whose bit is set in s_si.Map and checks the first one, which leads through
 * onCheckedChanged to Display. Display plays a cached file if one decodes; otherwise
 * DownloadThread tries a primary URL and then a fallback URL, and posts the bytes back through
 * m_Done for decoding into m_mv. The offline buttons call Main().OfflineSODs unless the SODMode
 * pref is already 2.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.example.giffiledecoder.GifFileDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.welverix.license.Proto;
import ru.welverix.util.DownloadProgressDialog;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.MovieView;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

public class SODDlg  extends OriDialog implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * The index of each ID is both its bit in s_si.Map and the source number passed to SODBase.
     * For example, Map=6 (binary 110) disables Yoshida and enables WWWJDIC and Kakijun, and
     * WWWJDIC becomes the default.
     */
    private static final int []SourceIDs={R.id.Yoshida, R.id.WWWJDIC, R.id.Kakijun};

    /**
     * Static, so every dialog instance shares it. Each constructor overwrites it in place, and
     * GetSODURL reads it when a download starts.
     */
    private static DB.SODInfo s_si=new DB.SODInfo();
    private MovieView m_mv;
    private RadioGroup m_Source;
    private boolean m_AlreadyOffline;

    public SODDlg(final Main main, int nomer) {
        super(main);
        try{
            setTitle(R.string.IDS_STROKESTITLE);
            setContentView(R.layout.strokes);

            DB.GetSODInfo(nomer, s_si);

            m_mv=(MovieView)findViewById(R.id.TheMovie);

            m_Source=(RadioGroup)findViewById(R.id.Source);
            m_Source.setOnCheckedChangeListener(this);

            // This value decides in SetupOrientation whether the offline controls are hidden.
            m_AlreadyOffline=Util.Prefs(getContext()).getInt("SODMode", 0)==2;

            ((Button)findViewById(R.id.Offline)).setOnClickListener(this);
            ((Button)findViewById(R.id.OfflineLand)).setOnClickListener(this);
        }catch (Exception e) {Main().LogAlert(e,"StrokesDlg.StrokesDlg()", main);}
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Any exception from width wrapping is swallowed, and the dialog starts regardless.
        try {Util.WrapContentWidth(findViewById(R.id.TopLL));}
        catch (Exception e) {}
    }

    @Override
    public void show(){
        super.show();
        try{
            SetupOrientation(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            int defaultForm=-1;
            for(int j=0;j<SourceIDs.length;j++){
                boolean enabled=(s_si.Map&(1<<j))!=0;
                final RadioButton rb=(RadioButton)findViewById(SourceIDs[j]);
                rb.setEnabled(enabled);
                if (enabled&&defaultForm==-1){
                    defaultForm=j;
                    // The check is posted rather than done here, so loading happens later through
                    // onCheckedChanged. If no bit in Map is set, nothing is checked and nothing
                    // loads.
                    Main().Post(new Runnable(){public void run(){rb.setChecked(true);}});
                }
            }

        }catch (Exception e) {Main().LogAlert(e,"StrokesDlg.show()", getContext());}
    }

    private static int ToSourceID(int control_id){
        for(int i=0;i<SourceIDs.length;i++){
            if (SourceIDs[i]==control_id) return i;
        }
        // Returns -1 when the ID is not one of SourceIDs, including when no button is checked.
        return -1;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Reads the group's current checked button instead of using checkedId.
        int source=ToSourceID(m_Source.getCheckedRadioButtonId());

        Display(source);
    }

    private void Display(int source){
        try {
            File f = SODBase.FindInCache(getContext(), s_si, source);
            // A cached file that fails to decode is not fatal: control falls through to a fresh
            // download.
            if (f!=null&&DisplaySOD(f))return;

            m_mv.Stop();
            // The progress dialog is created in a runnable posted to m_Done before the thread
            // starts, so it is queued ahead of the thread's completion runnable, which dismisses
            // it.
            m_Done.post(new Runnable(){public void run(){
                m_pd=new DownloadProgressDialog(getContext(), R.string.IDS_SODPROGRESS);
            }});
            (new DownloadThread(Main().App(), s_si.Nomer, source, GetSODURL(source, false), GetSODURL(source, true))).start();
        } catch (OutOfMemoryError e){
            // Decoding a large animation can run out of memory; the user gets a toast instead of a
            // crash.
            Toast.makeText(getContext(), R.string.IDS_OOM, Toast.LENGTH_SHORT).show();
        }catch (Exception e) {Main().LogAlert(e,"StrokesDlg.Display()", getContext());}
    }

    private Boolean LoadGIF(File f){
        try {
            // Uses a 32 KB read buffer. A missing file yields false, the same as a decode failure.
            return LoadGIF(new BufferedInputStream(new FileInputStream(f), 32768));
        }
        catch (FileNotFoundException e) {return false;}
    }

    private Boolean LoadGIF(byte []buf){
        return LoadGIF(new ByteArrayInputStream(buf));
    }

    private Boolean LoadGIF(InputStream in){
        // Resets m_mv to the GIF size and adds every frame with its delay until readFrame returns
        // null. An IOException gives false, and the decoder is closed in every case.
        GifFileDecoder gfd=new GifFileDecoder();
        try{
            gfd.start(in);
            m_mv.Reset(gfd.getWidth(), gfd.getHeight());

            while(true){
                int [] pix=gfd.readFrame();
                if (pix==null) break;

                m_mv.AddFrame(pix, gfd.getDelay());
            }

            return true;
        } catch (IOException e) {return false;}
        finally { gfd.close(); }
    }

    private boolean DisplaySOD(File f){
        boolean result=LoadGIF(f);
        // The animation starts only when every frame was read without an IOException.
        if (result) m_mv.Start();
        return result;
    }

    private void DisplaySOD(byte []buf){
        if (LoadGIF(buf)) m_mv.Start();
        else {
            m_mv.Stop();

            // Sends a debug report by mail before telling the user the data was bad.
            HTTPMail.Mail("[android][debug]", "DebugReport BADSOD");

            new AlertDialog.Builder(getContext()).setMessage(R.string.IDS_BADSOD).setCancelable(true).create().show();
        }
    }

    /**
     * SODBase builds the address for the chosen server or its fallback, and Proto.SODURL turns it
     * into the final URL.
     */
    private static String GetSODURL(int server, boolean fallback){ return Proto.SODURL(SODBase.GetSODURL(s_si, server, fallback)); }

    /**
     * Touched only inside runnables posted to m_Done, so creation and dismissal happen on one
     * thread.
     */
    private ProgressDialog m_pd;
    /**
     * Bound to the looper of the thread that constructs the dialog.
     */
    private Handler m_Done=new Handler();
    class DownloadThread extends SafeThread{
        DownloadThread(App ctxt, int Nomer, int server, String URL, String FallbackURL){
            super(ctxt, "SODDL"); m_Ctxt=ctxt; m_URL=URL; m_FallbackURL=FallbackURL; m_Nomer=Nomer; m_Server=server;
        }

        /**
         * Returns bytes only for HTTP 200 with a content type of exactly image/gif. Any exception,
         * including a missing content type, gives null. The finally block closes the stream and
         * disconnects on every path.
         */
        private byte []Download(String address){
            HttpURLConnection c=null;
            InputStream in=null;
            try{
                try{
                    URL url=new URL(address);
                    c=(HttpURLConnection)url.openConnection();

                    if (c.getResponseCode()==HttpURLConnection.HTTP_OK&&c.getContentType().equals("image/gif")){
                        in=c.getInputStream();

                        return SODBase.ReadCacheSODFile(m_Ctxt, in, m_Nomer, m_Server);
                    }else return null;
                }
                finally { Util.SafeClose(in); if (c!=null) c.disconnect(); }
            }
            catch (Exception e){ return null; }
        }

        /**
         * The second URL, the fallback one from GetSODURL, is tried only when the first returns
         * null.
         */
        private byte []DownloadWithFallback(){
            byte []buf0=Download(m_URL);
            if (buf0!=null)return buf0;
            return Download(m_FallbackURL);
        }

        public void run(){
            // Runs on the worker thread; everything that touches the UI is posted to m_Done.
            final byte []buf=DownloadWithFallback();
            m_Done.post(new Runnable(){public void run(){
                // Dismisses the progress dialog only while it is showing and Main is active, and
                // clears m_pd in either case.
                if (m_pd!=null&&m_pd.isShowing()&&Main().IsActive())m_pd.dismiss();
                m_pd=null;
                if (buf!=null){
                    try {DisplaySOD(buf);}
                    catch (OutOfMemoryError e){Toast.makeText(getContext(), R.string.IDS_OOM, Toast.LENGTH_SHORT).show();}
                }
                else if (Main().IsActive()) (new AlertDialog.Builder(getContext()))
                        .setMessage(R.string.IDS_SODDLERROR).setCancelable(true).create().show();
            }});
        }

        private Context m_Ctxt;
        private String m_URL, m_FallbackURL;
        private int m_Nomer, m_Server;
    }

    @Override
    public void onClick(View view){
        // Re-reads the pref on each click, because it may have changed since construction.
        m_AlreadyOffline = Util.Prefs(getContext()).getInt("SODMode", 0) == 2;

        // When offline mode is already on, only the clicked button is disabled.
        if (m_AlreadyOffline) ((Button)view).setEnabled(false);
        else Main().OfflineSODs();
    }

    @Override
    public void SetupOrientation(boolean land){
        // Offline controls are hidden even on a pad, before the pad check returns.
        if (m_AlreadyOffline){
            Gone(R.id.OfflineLand);
            Gone(R.id.Offline);
            Gone(R.id.Spring);
        }
        // On a pad, none of the orientation layout changes below are made.
        if (Util.Pad()) return;
        LLOriHV(R.id.TopLL, land);
        LLOriVH(R.id.Source, land);
        ViewH(R.id.Source, land, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);

        float dens=Util.Density();
        // Sizes are in dp scaled to pixels. At density 2 they are 6, 520 and 440 px.
        int sepSize=(int)(3*dens), movieSide=(int)(260*dens), movieHeight=(int)(220*dens);
        if (!m_AlreadyOffline) {
            OnlyLandscape(R.id.Spring, land);
            OnlyLandscape(R.id.OfflineLand, land);
            OnlyPortrait(R.id.Offline, land);
        }
        ViewWH(R.id.TSep, land, sepSize, LinearLayout.LayoutParams.FILL_PARENT);
        OnlyPortrait(R.id.BSep, land);

        LinearLayout.LayoutParams llp=(LinearLayout.LayoutParams)m_mv.getLayoutParams();
        // Landscape gives a movie of 520x440 px at density 2; portrait gives full width by 520 px.
        llp.width=(land)? movieSide : LinearLayout.LayoutParams.FILL_PARENT;
        llp.height=(land)? movieHeight : movieSide;
        m_mv.setLayoutParams(llp);
    }
}
