/*
 * Text-to-speech and audio helpers built on API 21 calls. Speak sends the int id as the decimal
 * utterance id. The listener parses that id back and passes it to the callback when the utterance
 * finishes, so ids round-trip between the two methods.
 */
package ru.welverix.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class Util21 {
    public static void SetUtteranceProgressListener(final TextToSpeech tts, final CallbackN cb) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // An utterance started elsewhere with an id that is not numeric makes parseInt
                // throw here. Start and error events are ignored.
                cb.Call(Integer.parseInt(utteranceId));
            }
        });
    }

    public static int Speak(TextToSpeech tts, String text, int id) {
        // QUEUE_FLUSH drops any speech that is queued or playing. The return value is the engine's
        // success or error code.
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, Integer.toString(id));
    }

    public static String VoiceName(TextToSpeech tts) {
        return tts.getVoice().getName();
    }

    public static  Drawable GetDrawable(Context ctxt, int id)
    {
        return ctxt.getDrawable(id);
    }

    @android.annotation.SuppressLint(value = {"NewApi"})
    public static AudioTrack NewAudioTrackForTTS(int rate, int length)
    {
        AudioAttributes ats = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();

        AudioFormat fmt = new AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();

        // In streaming mode the caller feeds data with write, and each track gets a newly
        // generated audio session.
        return new AudioTrack(ats, fmt, length, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }
}
