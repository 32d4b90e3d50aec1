/*
 * Sets up the TextToSpeechBeta engine for a SpeechLocal sink and finds a Japanese voice for it,
 * first in the current engine and then in a fixed list of engine packages. m_State follows the
 * init callbacks. The first callback reports success or failure to the sink, and any later
 * callback counts as an init loop. That loop permanently stores the "RemoteTTS" preference and
 * silences further callbacks. Say and Die forward to the engine, and finished utterances come back
 * through onUtteranceCompleted.
 */
package ru.welverix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.tts.TextToSpeechBeta;

import java.util.HashMap;
import java.util.Locale;

@TargetApi(4) public class SpeechLocalLegacy implements SpeechLocal.ISpeechLocalImp, TextToSpeechBeta.OnInitListener, TextToSpeechBeta.OnUtteranceCompletedListener {
	private TextToSpeechBeta	m_Eng=null;
	private Context				m_Ctxt;
	private SpeechLocal			m_Sink;
	private int					m_State=0; //0 - not initialized yet, 1 - Japanese found locally, -1 - fall back to remote server, -2 - init loop, fall back to remote server permanently

	static private void LogCat(String s) {
		Log.v("Welverix", s);
	}

	public SpeechLocalLegacy(Context ctxt, SpeechLocal pSink) {
		m_Ctxt=ctxt;
		m_Sink=pSink;
		m_Eng =new TextToSpeechBeta(ctxt, this);
	}

	/*			Engine and language lookup						*/

	private boolean TryEngine(String sEngine) {
		// The locale probe runs only after the engine switch succeeds, so a missing package is
		// rejected without touching the language.
		if(m_Eng.setEngineByPackageNameExtended(sEngine)==0) {//success
			boolean fSuccess=SetJLocale();
			if(fSuccess)
				LogCat(String.format("TTS local: Japanese found in engine %s", sEngine));
			return fSuccess;
		}

		return false;
	}

	private boolean TryLocale(Locale loc) {
		int res=m_Eng.setLanguage(loc);
		return res==0 || res==1 || res==2;//language, country or variant available
	}

	private boolean SetJLocale() {
		return TryLocale(Locale.JAPANESE) || TryLocale(Locale.JAPAN) || TryLocale(new Locale("ja-JA"));
	}

	/*			TextToSpeechBeta.OnInitListener					*/

	@Override
	public void onInit(int ttsInit, int version) {
		// State -2 is final: later callbacks are ignored, and the sink is not told again.
		if(m_State==-2)
			return;

		// Any callback after the first is treated as a loop. For example, the first fails and sets
		// -1, the second sets -2 and stores the preference, and the third returns at once.
		if(m_State==-1 || m_State>0) {
			// onInit() called again after initialization: an init loop, switch to remote TTS permanently
			LogCat("TTS local: crazy init loop detected");
			m_State=-2;
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(m_Ctxt);
			SharedPreferences.Editor ed=pref.edit();
			ed.putBoolean("RemoteTTS", true);
			// commit() writes the preference synchronously before returning.
			ed.commit();
			return ;
		}

		boolean fSuccess=false;

		try {
			if(ttsInit==0) {//success
				// The `||` chain stops at the first engine that accepts Japanese and leaves that
				// engine selected, so Say uses it.
				fSuccess=(SetJLocale() || TryEngine("com.a_quest.aquestalka") || TryEngine("com.svox.classic") || TryEngine("jp.co.createsystem") || TryEngine("jp.co.createsystem.DTalkerTtsDemo"));
			}
		} catch(Exception ex) {
			// An exception from any probe is handled like a missing language, so the sink still
			// gets a failure report.
			LogCat(String.format("TTS local: error in OnInit, %s", ex));
			fSuccess=false;
		}

		if(!fSuccess) {
			LogCat("TTS local: no Japanese found, switching to remote");
			m_State=-1;
			m_Sink.OnInitComplete(false);
			return ;
		}

		m_State=1;
		// The listener is registered before success is reported, so the first Say can already
		// signal completion.
		m_Eng.setOnUtteranceCompletedListener(this);
		m_Sink.OnInitComplete(true);
	}

	/*			TextToSpeechBeta.OnUtteranceCompletedListener	*/

	@Override
	public void onUtteranceCompleted(String uttID) {
		m_Sink.OnDoneSpeaking();
	}

	/*			ISpeechLocalImp									*/

	@Override
	public void Die() {
		m_Eng.shutdown();
		m_Eng=null;
	}

	@Override
	public void Say(String sentence, int nSample) {
		HashMap<String, String>	rgOpts=new HashMap<String, String>();
		rgOpts.put("utteranceId", Integer.toString(nSample));
		// The value 0 is the flush mode, so a new sentence replaces any that is still queued.
		m_Eng.speak(sentence, 0, rgOpts);//flush the queue
	}
}
