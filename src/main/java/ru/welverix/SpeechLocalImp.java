/*
 * Speaks text with the phone's TextToSpeech engine in Japanese, on top of the queue kept by
 * SpeechLocal. The engine's init callback can arrive before m_Eng is assigned; its status is then
 * saved and replayed through a posted Handler. onInit picks a Japanese locale, applies the rate
 * and a completion listener, then reports to OnInitComplete. Completion callbacks call
 * OnDoneSpeaking, which starts the next item.
 */
package ru.welverix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

import ru.welverix.util.CallbackN;
import ru.welverix.util.Util;
import ru.welverix.util.Util21;

// Произносилка слов с использованием языкового пакета в телефоне
public class SpeechLocalImp extends SpeechLocal implements TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener, CallbackN {
    private TextToSpeech m_Eng = null;
    /**
     * Sentinel meaning onInit has not arrived early.
     */
    private final int DUMMY_INIT_STATUS=Integer.MAX_VALUE;
    private int m_InitStatus=DUMMY_INIT_STATUS;
    private float m_Rate=1;

    public SpeechLocalImp(Activity activity) {
        super(activity);

        m_Rate=ReadRate(activity);
        m_Eng = new TextToSpeech(activity, this);

        // onInit already ran inside the TextToSpeech constructor and stored its status.
        if (m_InitStatus!=DUMMY_INIT_STATUS) {
            // onInit() был вызван до присвоения m_Eng - повторяем его позже
            final int status=m_InitStatus;
            // The sentinel is restored so the replayed onInit proceeds normally.
            m_InitStatus=DUMMY_INIT_STATUS;
            m_Eng.setSpeechRate(m_Rate);
            (new Handler()).post(new Runnable(){public void run(){onInit(status);}});
        }
    }

    private boolean TryLocale(Locale loc){
        int nRes=m_Eng.setLanguage(loc);
        // Any of the three availability codes counts as success.
        return nRes==TextToSpeech.LANG_AVAILABLE || nRes==TextToSpeech.LANG_COUNTRY_AVAILABLE || nRes==TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
    }

    private boolean SetJLocale(){
        // Tries each locale in turn and stops at the first one accepted.
        return (TryLocale(Locale.JAPANESE) || TryLocale(Locale.JAPAN) ||
                TryLocale(new Locale("ja-JA")) || TryLocale(new Locale("ja-JP")));
    }

    public void onInit(int status) {
        // Engine not assigned yet, so the status is saved for the constructor to replay.
        if (m_Eng==null){ m_InitStatus=status; return; }

        if (status == TextToSpeech.SUCCESS&&SetJLocale()) {
            m_Eng.setSpeechRate(m_Rate);
            if (Util.SDKLevel()>=Build.VERSION_CODES.LOLLIPOP) Util21.SetUtteranceProgressListener(m_Eng, this);
            else m_Eng.setOnUtteranceCompletedListener(this);
            OnInitComplete(true);
        } else {
            // Failure to init or to get a Japanese locale passes the pending queue to remote
            // synthesis through SpeechLocal.
            OnInitComplete(false);
        }
    }

    /**
     * Runs on the TTS thread; OnDoneSpeaking is synchronized.
     */
    public void onUtteranceCompleted(String uttId) { // На нитке TTS'а
        OnDoneSpeaking();
    }

    /**
     * Completion path on API 21+, because onInit registers this object through Util21.
     */
    public void Call(int dummy){
        OnDoneSpeaking();
    }

    // Чтение скорости речи из настроек

    private float ReadRate(Context context) {
        return ReadRate(Util.Prefs(context));
    }

    private float ReadRate(SharedPreferences prefs) {
        String rate = prefs.getString("TTSRate", null);
        // The pref value is a step count. For example, "1" gives 0.75 and "2" gives 0.5, and an
        // absent value gives 1. A non-numeric value throws NumberFormatException.
        return (rate != null) ? (float) (1 - Integer.parseInt(rate) * .25) : 1;
    }

    public void Say(String text, int ID) {
        if (Util.SDKLevel() >= Build.VERSION_CODES.LOLLIPOP) Util21.Speak(m_Eng, text, ID);
        else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("utteranceId", Integer.toString(ID));
            // QUEUE_FLUSH replaces anything playing; SpeechLocal sends only one item at a time.
            m_Eng.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    public void Die() {
        m_Eng.shutdown();
        m_Eng = null;
    }

    public void OnPrefsUpdate(SharedPreferences prefs) {
        // Updates both the stored rate and the live engine, and does nothing after Die.
        if (m_Eng!=null) m_Eng.setSpeechRate(m_Rate=ReadRate(prefs));
    }
}
