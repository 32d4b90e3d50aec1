package ru.welverix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

import ru.welverix.util.Util;

// Озвучка текста: локальный движок или удалённый синтез

public class Speech {
    /**
     * Engine contract: Speech holds one implementation at a time and swaps it on init failure or
     * Stop.
     */
    static public interface ISpeech {
        // Поставленный в очередь на озвучку слог или слово
        public abstract void Queue(TTSWorkItem workItem);

        // Реакция на изменение настроек
        public abstract void OnPrefsUpdate(SharedPreferences prefs);

        /**
         * Releases the engine; Speech drops its reference right after.
         */
        public abstract void Die();
    }

    // Текущий движок озвучки
    private static ISpeech s_TTS;

    private static boolean ForceRemoteTTS(Context c) {
        return Util.Prefs(c).getBoolean("RemoteTTS", false);
    }

    /**
     * The engine is created on first use and reused. If the local engine's constructor throws,
     * this request is dropped and s_TTS stays null, so the next call retries.
     */
    static public void Speak(Activity activity, String text, Runnable onDone, View view) {
        if (s_TTS == null) {
            if (!ForceRemoteTTS(activity)) {
                try {
                    s_TTS = new SpeechLocalImp(activity);
                } catch (Exception e) {
                    return;
                }
            } else {
                // Удалённый синтез включён в настройках
                s_TTS = new SpeechMSTransThread((App) activity.getApplication());
            }
        }

        s_TTS.Queue(new TTSWorkItem(text, onDone, view));
    }

    // * Завершение озвучки *
    static public void Stop() {
        if (s_TTS != null) {
            s_TTS.Die();
            s_TTS = null;
        }
    }

    // * Реакция на ошибку инициалиции *
    // Вызывается ISpeech при ошибке инициализации. Переключение на SpeechMSTransThread + перепостановка текущей очереди в новый движок
    static public void OnInitError(App app, ArrayList<TTSWorkItem> queue) {
        // queue is the failing engine's own list, which it clears after this returns. Every item
        // must be re-queued here before that happens.
        s_TTS.Die();
        s_TTS = new SpeechMSTransThread(app);

        for (int j = 0; j < queue.size(); j++) s_TTS.Queue(queue.get(j));
    }

    // * Изменение настроек влияющих на движок разговорной речи *
    static public void OnPrefsUpdate(final SharedPreferences prefs) {
        if (s_TTS != null) s_TTS.OnPrefsUpdate(prefs);
    }

    // * Элемент очереди на произношение *
    static public class TTSWorkItem {
        public TTSWorkItem(String text, Runnable OnDone, View vw) {
            this.Text = text;
            this.OnDone = OnDone;
            this.vw = vw;
        }

        public String Text;         // Озвучиваемый текст
        public Runnable OnDone;     // Функтор, вызываемый после окончания текста
        public View vw;             // Связанный элемент интерфейса
    }


    // * Базовый обработчик окончания озвучки с подсветкой на странице *
    // Подсвечивает элемент m_ID при создании, Unhighlight() снимает подсветку
    public abstract static class OnTTSDoneBase implements Runnable {
        protected OnTTSDoneBase(WebView vw, String sTTSA_Head, int nID0) {
            // Created on the first instance's thread; every later Unhighlight posts to that
            // thread.
            if (s_h == null) s_h = new Handler();

            m_vw = vw;
            // For example, head "k" and id 3 give "kttsa3".
            m_ID = String.format("%sttsa%d", sTTSA_Head, nID0);

            // Highlighting starts at construction; Unhighlight calls the same page function with
            // an empty second argument.
            String cmd = "ttshl('" + m_ID + "','hl');";
            m_vw.loadUrl("javascript:" + cmd);
        }

        protected void Unhighlight() {
            final String cmd = "ttshl('" + m_ID + "','');";
            s_h.post(new Runnable() {
                public void run() {
                    m_vw.loadUrl("javascript:" + cmd);
                }
            });
        }

        private WebView m_vw;
        protected String m_ID;
        private static Handler s_h;
    }
}
