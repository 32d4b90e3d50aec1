/*
 * Plays queued text as Japanese speech on a worker thread that starts as soon as the object is
 * built. Queue appends work items and the run loop takes them in order under the object's monitor.
 * Each item's text is sent as SSML to a remote speech service, authorised by a bearer token that
 * is fetched and cached by EnsureAzureToken. The raw 16 kHz 16-bit mono PCM reply is streamed into
 * an AudioTrack. Die ends the loop before the next item is taken, and any items still queued are
 * dropped.
 */
package ru.welverix;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.welverix.license.Proto;
import ru.welverix.util.AppException;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;
import ru.welverix.util.Util21;

public class SpeechMSTransThread extends SafeThread implements Speech.ISpeech {

    /**
     * Sample rate in Hz, which must match the "raw-16khz-16bit-mono-pcm" output format asked for
     * in the request headers.
     */
    private static final int FREQ = 16000;

    private final App m_App;
    private final ArrayList<Speech.TTSWorkItem> m_Queue = new ArrayList<>();
    private boolean m_bDie = false;
    /**
     * Playback chunk buffer, shared by run, which sizes it, and ReadAndSpeak, which fills it.
     */
    private byte[] m_Buffer = null;
    /**
     * Speaking rate from the "TTSRate" preference: 0 is normal, 2 is "x-slow", and any other value
     * is "slow".
     */
    private int m_Rate = 0;

    private String m_Token = null;
    /**
     * Wall-clock time in ms after which m_Token is fetched again.
     */
    private long m_TokenExpires = 0;

    private static final String TTS_SECRET = "YOUR_TTS_SECRET";

    /**
     * Fallback token life in ms (7 minutes), used when the token carries no readable "exp" claim.
     */
    private static final int TOKEN_LIFETIME = 7 * 60 * 1000;
    /**
     * Subtracted from the token's own expiry so that a new token is fetched 3 minutes early.
     */
    private static final int TOKEN_EXPIRATION_MARGIN = 3 * 60 * 1000;

    public SpeechMSTransThread(App app){
        super(app, "TTS");

        m_App = app;
        SharedPreferences prefs = Util.Prefs(app);

        m_Rate = Integer.parseInt(prefs.getString("TTSRate", "0"));

        // The thread starts inside the constructor, so every field has to be set before this call.
        start();
    }

    public void run(){
        
        AudioTrack track = null;

        // After any exception the track is released in finally and this loop builds a fresh one,
        // so a single failure does not stop the speech thread.
        while (true) {
            try {
                // Three times the platform minimum gives the track headroom, and m_Buffer uses the
                // same size so that one chunk fills it.
                int buffsize = 3 * AudioTrack.getMinBufferSize(FREQ,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

                // The buffer is reallocated only when the size changed, so it is reused across
                // rebuilds of the track.
                if (m_Buffer == null || m_Buffer.length != buffsize)
                    m_Buffer = new byte[buffsize];

                if (Util.SDKLevel() >= Build.VERSION_CODES.LOLLIPOP)
                    track = Util21.NewAudioTrackForTTS(FREQ, buffsize);
                else
                    track = new AudioTrack(AudioManager.STREAM_MUSIC,
                        FREQ, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        buffsize, AudioTrack.MODE_STREAM);

                float maxvol = AudioTrack.getMaxVolume();
                track.setStereoVolume(maxvol, maxvol);

                while (true) {
                    Speech.TTSWorkItem item;
                    synchronized (SpeechMSTransThread.this) {
                        if (m_bDie)
                            return;
                        // Waits only while the queue is empty. Queue and Die therefore need to
                        // notify only when the queue is empty at that moment.
                        while (m_Queue.size() == 0 && !m_bDie)
                            try {
                                SpeechMSTransThread.this.wait();
                            } catch (InterruptedException ex) {
                            }
                        // Checked again after waking, because Die may have been what ended the
                        // wait.
                        if (m_bDie)
                            return;
                        item = m_Queue.get(0);
                        m_Queue.remove(0);
                    }

                    // Called outside the lock, so Queue can add items while this one is being
                    // spoken.
                    Say(track, item);
                }

            } catch (Exception ex) {
                LogCat(String.format("TTS: top level exception, %s", ex));
            } finally {
                if (track != null) {
                    track.release();
                }
            }
        }
    }

    private void Say(AudioTrack track, Speech.TTSWorkItem item) {

        InputStream stream = null;
        try {
            try {
                    // A failed token fetch or request throws here, so the failure is handled by
                    // the catch below instead of ending the thread.
                    stream = RequestAudioFromAzure(item.Text);

                    if (stream != null)
                        ReadAndSpeak(stream, track);

                } catch (Exception ex) {
                    LogCat(String.format("TTS: playback exception %s", ex));
                    // A long-press haptic pulse on the item's view is the only signal to the user
                    // that speech failed.
                    item.vw.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }

        } finally {
            Util.SafeClose(stream);
            // OnDone runs in finally, so the caller is notified whether the item succeeded or
            // failed.
            if (item.OnDone != null)
                item.OnDone.run();
        }
    }

    private InputStream RequestAudioFromAzure(String text)
            throws AppException, MalformedURLException, IOException {

        EnsureAzureToken();

        // The string preference "TTSURL" points the speech request at another server.
        HttpURLConnection conn = (HttpURLConnection)
                new URL(Util.Prefs(m_App).getString("TTSURL", "https://westeurope.tts.speech.microsoft.com/cognitiveservices/v1"))
                        .openConnection();
        conn.setDoOutput(true);

        conn.setRequestProperty("Content-Type", "application/ssml+xml;charset=utf-8");
        conn.setRequestProperty("X-Microsoft-OutputFormat", "raw-16khz-16bit-mono-pcm");
        conn.setRequestProperty("Authorization", "Bearer " + m_Token);

        // The text goes into XML markup, so its markup characters are escaped.
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // "&" is replaced before "<" and ">" so that the "&" inside the new entities is not
        // escaped a second time.
        if (m_Rate != 0) {
            // rate="x-slow" or "slow"
            text = "<prosody rate=\"" + (m_Rate == 2 ? "x-slow" : "slow") + "\">" + text + "</prosody>";
        }

        String ssml = "<speak version=\"1.0\" xml:lang=\"ja-JP\"><voice name=\"ja-JP-NanamiNeural\">"
                        + text + "</voice></speak>";

        OutputStream out = null;
        try {
            out = conn.getOutputStream();
            out.write(ssml.getBytes(Util.s_UTF8));
        } finally {
            Util.SafeClose(out);
        }

        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
            throw new AppException("TTS: on string %s got code %d", text, code);

        String contentType = conn.getContentType();
        // A reply is accepted only with a 200 code and an "audio/basic" content type, compared
        // case-insensitively; anything else throws AppException.
        if (contentType.compareToIgnoreCase("audio/basic") != 0)
            throw new AppException("TTS: on string %s got content type %s", text, contentType);

        return conn.getInputStream();
    }

    private void EnsureAzureToken() throws IOException, AppException {
        // The cached token is reused while its expiry time is still ahead of the clock.
        if (m_Token != null && m_TokenExpires - System.currentTimeMillis() > 0)
            return;

        // The request is signed with the current Unix time in seconds and its HMAC-SHA256 under
        // TTS_SECRET.
        String t = Long.toString(System.currentTimeMillis()/1000);
        String auth_req = Proto.URLBase()
                + "azttstoken.php?t=" + t + "&h=" + Util.HMACSHA256(t, TTS_SECRET);

        HttpURLConnection conn = (HttpURLConnection) (new URL(auth_req).openConnection());

        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            byte[] b = new byte[2001];
            InputStream authstream = conn.getInputStream();
            try {
                // The token is read whole, up to 2001 bytes, however many parts it comes in.
                int r = Util.ReadBuffer(authstream, b);
                if (r == 0)
                    throw new AppException("TTS: empty auth token");
                m_Token = new String(b, 0, r, Util.s_ASCII);
                m_TokenExpires = GetTokenExpiration(m_Token);
            } finally {
                Util.SafeClose(authstream);
            }

        } else {

            // The error body is read and thrown away before disconnecting. Only the status code
            // goes into the exception.
            byte b[] = new byte[1000];
            Util.ReadBuffer(conn.getErrorStream(), b);
            conn.disconnect();
            throw new AppException("TTS: for auth got code %d", code);
        }
    }

    /**
     * Reads "exp" (in seconds) from the JSON in the middle dot-separated part of the token. For
     * example, exp=1000 gives 1,000,000 − 180,000 = 820,000 ms. Without two dots, a decodable
     * middle part or an "exp" key, the result is now + 7 minutes.
     */
    private static long GetTokenExpiration(String token) {
        int part1 = token.indexOf('.');
        int part2 = 0 < part1 ? token.indexOf('.', part1+1) : -1;
        if (0 < part2) {
            byte bytes[] = Base64.decode(token.substring(part1+1, part2), Base64.URL_SAFE);
            try {
                JSONObject structure = new JSONObject(new String(bytes, 0, bytes.length, Util.s_UTF8));
                long exp = structure.optLong("exp", -1);
                if (exp != -1) {
                    return exp * 1000 - TOKEN_EXPIRATION_MARGIN;
                }
            } catch (JSONException e) {
                /* fallback */
            }
        }
        return System.currentTimeMillis() + TOKEN_LIFETIME;
    }

    private void ReadAndSpeak(InputStream stream, AudioTrack track) throws IOException {
        boolean first = true;
        while(true){
            // A read shorter than the buffer means the stream has ended, which is the loop's only
            // exit condition.
            int read = Util.ReadBuffer(stream, m_Buffer);
            if (read > 0)
                track.write(m_Buffer, 0, read);
            // play starts only after the first chunk has been written, so the track does not start
            // with an empty buffer.
            if (first) {
                track.play();
                first = false;
            }
            if (read != m_Buffer.length)
                break;
        }
        // On a streaming track, stop lets the audio already written finish playing.
        track.stop();
    }

    void LogCat(String s) {
        Log.v("TTS-MS", s);
    }

    @Override
    public void Die() {
        synchronized (this) {
            m_bDie = true;
            // Notifies only when the queue is empty, because only then can the worker be waiting.
            // Otherwise the worker sees m_bDie before it takes the next item.
            if (m_Queue.size() == 0)
                notifyAll();
        }
    }

    @Override
    public void Queue(Speech.TTSWorkItem item) {
        synchronized (this) {
            m_Queue.add(item);
            // A size of 1 means the queue was empty before this add, which is the only case in
            // which the worker can be waiting.
            if (m_Queue.size() == 1)
                notifyAll();
        }
    }

    @Override
    public void OnPrefsUpdate(SharedPreferences prefs) {
        m_Rate = Integer.parseInt(prefs.getString("TTSRate", "0"));
    }
}
