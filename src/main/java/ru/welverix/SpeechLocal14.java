/*
 * Wraps the platform TextToSpeech engine for a SpeechLocal sink. Construction starts the engine,
 * onInit selects a Japanese locale and reports the result through OnInitComplete, and each
 * utterance started by Say is reported through OnDoneSpeaking when it finishes.
 */
package ru.welverix;

import android.annotation.TargetApi;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

@TargetApi(14) public class SpeechLocal14 implements SpeechLocal.ISpeechLocalImp, TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {
	private TextToSpeech	m_Eng=null;
	private SpeechLocal		m_Sink;

	private SpeechLocal14(Context ctxt, SpeechLocal pSink) {
		m_Sink=pSink;
		m_Eng =new TextToSpeech(ctxt, this);
	}

	/*			TextToSpeech.OnUtteranceCompletedListener		*/

	@Override
	public void onUtteranceCompleted(String uttID) {
		m_Sink.OnDoneSpeaking();
	}

	/*			TextToSpeech.OnInitListener						*/

	private boolean TryLocale(Locale loc) {
		int res=m_Eng.setLanguage(loc);
		// Language, country and variant matches all count as success; any other result makes
		// SetJLocale try the next locale.
		return res==TextToSpeech.LANG_AVAILABLE || res==TextToSpeech.LANG_COUNTRY_AVAILABLE || res==TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
	}

	private boolean SetJLocale() {
		// Short-circuits at the first accepted locale: Japanese, then Japanese for Japan, then one
		// built from the given tag.
		return TryLocale(Locale.JAPANESE) || TryLocale(Locale.JAPAN) || TryLocale(new Locale("ja-JA"));
	}

	@Override
	public void onInit(int ttsInit) {
		if(ttsInit!=TextToSpeech.SUCCESS || !SetJLocale())
			m_Sink.OnInitComplete(false);
		else {
			// The completion listener is attached only after a Japanese locale is set.
			m_Eng.setOnUtteranceCompletedListener(this);
			m_Sink.OnInitComplete(true);
		}
	}

	/*			ISpeechLocalImp									*/

	@Override
	public void Say(String sentence, int nSample) {
		HashMap<String, String>	rgOpts=new HashMap<String, String>();
		// The sample number serves as the utterance id. QUEUE_FLUSH drops anything still queued.
		rgOpts.put("utteranceId", Integer.toString(nSample));
		m_Eng.speak(sentence, TextToSpeech.QUEUE_FLUSH, rgOpts);
	}

	@Override
	public void Die() {
		m_Eng.shutdown();
		m_Eng=null;
	}

	/*			Factory function								*/

	public static SpeechLocal.ISpeechLocalImp New(Context ctxt, SpeechLocal pSink) {
		return new SpeechLocal14(ctxt, pSink);
	}
}
