package ru.welverix;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Handles URL navigation. Allows for overriding two main events, not handled here */
abstract class RadicalInfoClient extends WebViewClient {

	public RadicalInfoClient(Main main) {
		m_Main = main;
	}
	
	private Main m_Main;
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri u = Uri.parse(url);
		String scheme = u.getScheme();
		String dest = u.getHost();
		// The host must parse as an integer, otherwise parseInt throws.
		if (scheme.equals("k")) {
			OnExternalNav();
			m_Main.EntryDisplay(Integer.parseInt(dest));
		} 
        else if (scheme.equals("r")) {
        	OnInternalNav(Integer.parseInt(dest));
		}
		// Always true, so the WebView never loads a URL itself. Other schemes are ignored.
		return true;
	}
	
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	if (!url.startsWith("file://"))
    		shouldOverrideUrlLoading(view, url);
    }
	
	/** Called from shouldOverrideUrlLoading in case of internal (r-) navigation. */
	abstract void OnInternalNav(int rid);

	/** Called from shouldOverrideUrlLoading in case of external (k-) navigation. */
	abstract void OnExternalNav();

	
}
