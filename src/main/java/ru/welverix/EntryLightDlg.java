/*
 * Shows one favourite as HTML rendered by native code inside a WebView, and turns links clicked in
 * that page into app actions. The constructor renders a compound from its hash, or an entry from
 * its number together with the user's stored comment. It loads the result with an asset base URL,
 * so relative resources resolve under web/. The nested client maps custom schemes to actions: one
 * starts the license purchase, another speaks natively rendered text through Speech. dismiss works
 * with the JS helper: while the helper's popup is on, the first dismiss closes only the popup.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EntryLightDlg extends Dialog
{
    private WebView m_wv;
    private String m_Notes;
    private int m_Nomer;
    private Main m_Main;
    private JSHelper m_JSHelper;

    public EntryLightDlg(final Main main, GroupFile.Fave f)
    {
        super(main);
        m_Notes = null;
        // -1 stays in place for compound favourites, because only the entry branch of the render
        // call assigns it.
        m_Nomer = -1;
        m_JSHelper = null;

        m_Main = main;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.entrylight);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        m_wv = (WebView) findViewById(R.id.TheWeb);
        m_wv.setWebViewClient(new EntryLightClient());

        m_wv.getSettings().setJavaScriptEnabled(true);
        // The page's scripts reach the helper under the name "welverix". The reference is also
        // kept so dismiss can ask whether the popup is showing.
        m_wv.addJavascriptInterface(m_JSHelper = new JSHelper(), "welverix");
        m_wv.getSettings().setBuiltInZoomControls(prefs.getBoolean("ZoomControls", true));

        // The assignments sit inside the ternary, so m_Nomer and m_Notes are set only when
        // rendering an entry.
        String html = f.Tango() ? RenderTango(f.Hash) : RenderEntry(m_Nomer = f.Nomer, m_Notes = m_Main.UserDB().GetComment(f.Nomer));

        m_wv.loadDataWithBaseURL("file:///android_asset/web/", html, "text/html", "UTF-8", null);
    }

    class EntryLightClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            String protocol = uri.getScheme();
            String host = uri.getHost();
            
            // Only the scheme is tested. Each branch falls through to return true, which consumes
            // the URL. The exception is "javascript", which returns false so the WebView runs it
            // itself.
            if(protocol.equalsIgnoreCase("l"))
                m_Main.BuyLicense();
            else if(protocol.equalsIgnoreCase("javascript"))
                return false;
            else if(protocol.equalsIgnoreCase("tts"))
            {
                final boolean forKanji = uri.getQueryParameter("k") != null;
                final int index = Integer.parseInt(uri.getPathSegments().get(0));
                String text;
                if(host.compareToIgnoreCase("kun") == 0)
                  text = RenderKunForTTS(m_Nomer, index, forKanji ? 1 : 0);
                else if(host.compareToIgnoreCase("ktango") == 0)
                  text = RenderKanjiCompoundForTTS(index, forKanji ? 1 : 0);
                else
                  text = RenderCompoundForTTS(index, forKanji ? 1 : 0);

                if(text != null)
                {
                    // The callback carries the lowercased host and the index, and calls
                    // Unhighlight once speech is done.
                    Speech.OnTTSDoneBase onDone = new Speech.OnTTSDoneBase(m_wv, host.toLowerCase(), index)
                    {
                        @Override public void run()
                        {
                            Unhighlight();
                        }
                    };

                    Speech.Speak(m_Main, text, onDone, view);
                }
            }            

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	if(!url.startsWith("file://"))
        		this.shouldOverrideUrlLoading(view, url);
        }
    };
    
    public void dismiss()
    {
        // The first dismiss while the popup is on only closes it, through OnTPOff and the page's
        // tpaway script. The dialog closes on the next dismiss.
        if (m_JSHelper != null && m_JSHelper.TPopupIsOn())
        {
            m_JSHelper.OnTPOff();
            m_wv.loadUrl("javascript:tpaway()");
        }
        else
            super.dismiss();
    }

    private static native String	RenderTango(long hash);
    private static native String	RenderEntry(int entry, String Note);
    private static native String	RerenderTango();
    private static native String	RerenderEntry(int entry, String Note);
    private static native String	RenderCompoundForTTS(int wnomer, int k);
    private static native String	RenderKanjiCompoundForTTS(int wnomer, int k);
    private static native String	RenderKunForTTS(int entry, int knomer, int k);
}
