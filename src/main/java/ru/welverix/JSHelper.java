/*
 * Bridge for WebView JavaScript: fetching a compound by id marks a popup as open until the page
 * reports it closed, and Java can query that state.
 */
package ru.welverix;

import android.webkit.JavascriptInterface;

public class JSHelper
{
	private boolean m_TPopup;

	public JSHelper()
		{ m_TPopup = false; }

	@JavascriptInterface
	public String FetchTango(int id) {
		m_TPopup = true;
		return Compounds.LoadOne(id);
	}

	@JavascriptInterface
	public void OnTPOff() { m_TPopup = false; }

	public boolean TPopupIsOn() { return m_TPopup; }
}
