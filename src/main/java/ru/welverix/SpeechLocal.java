package ru.welverix;

import android.app.Activity;

import java.util.ArrayList;

// Движок разговорной речи(базовый)
public abstract class SpeechLocal implements Speech.ISpeech {
    private final ArrayList<Speech.TTSWorkItem> m_Queue = new ArrayList<Speech.TTSWorkItem>();
    private Speech.TTSWorkItem m_SayingNow = null; // Надо запомнить для вызова OnDone
    private int m_IDGen = 0;

    // Состояние движка: 1 - готов, 2 - говорит
    private int m_State;

    private App m_App;

    protected SpeechLocal(Activity activity) {  m_App=(App)activity.getApplication(); }

    // Engine wrapper that speaks for a SpeechLocal (SpeechLocal14)
    public interface ISpeechLocalImp {
        void Say(String text, int id);
        void Die();
    }

    public abstract void Die();

    public synchronized void Queue(Speech.TTSWorkItem wi) {
        // m_State starts at 0 and becomes 1 only in OnInitComplete(true), so items queued before
        // then wait in m_Queue.
        if (m_State == 1) {
            // Если движок свободен, говорим сразу
            m_SayingNow = wi; Say();
        } else m_Queue.add(wi);
    }

    private void Say() {
        // Each utterance gets a new increasing ID.
        Say(m_SayingNow.Text, m_IDGen++);
        m_State = 2;
    }

    abstract public void Say(String text, int ID);

    // Озвучка следующего элемента очереди
    private void SpeakFromQueue() {
        if (m_Queue.size() > 0) {
            m_SayingNow = m_Queue.get(0);
            m_Queue.remove(0);
            Say();
        }
    }

    // Вызывается реализацией по окончании озвучки
    protected synchronized void OnDoneSpeaking() {
        // OnDone runs before the next queued item starts, and it must not be null.
        m_SayingNow.OnDone.run();
        m_SayingNow = null;

        m_State = 1;
        SpeakFromQueue();
    }

    // Завершение инициализации; при неудаче очередь передаётся удалённому синтезу
    protected synchronized void OnInitComplete(boolean success) {
        if (success) {
            m_State = 1;
            SpeakFromQueue();
        } else {
            // On failure the queue is handed to the remote engine, then cleared so nothing is
            // spoken twice.
            Speech.OnInitError(m_App, m_Queue);
            m_Queue.clear();
        }
    }
}
