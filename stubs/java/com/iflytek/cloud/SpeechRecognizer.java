/*
 * Stand-in for the unserved iFlytek MSC speech SDK (com.iflytek.cloud): only the members this app
 * calls. There is no recognition engine: a session collects the audio written to it, and
 * stopListening() ends it with one last result whose recognised text is empty
 * ({"sn":1,"ls":true,"ws":[]}), delivered on the main thread, so the app's flow runs to its end.
 * cancel() ends a session with no result.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    /** The final result of every session: sentence 1, last, no words. */
    private static final String EMPTY_RESULT = "{\"sn\":1,\"ls\":true,\"ws\":[]}";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private RecognizerListener listener;
    /** Counts sessions, so a result posted for an ended session is dropped. */
    private int session;
    private boolean listening;
    private boolean stopping;

    private SpeechRecognizer() {
    }

    /** Returns a recognizer; listener hears onInit(SUCCESS) on the main thread. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.mainHandler.post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return recognizer;
    }

    /** Sets one parameter; PARAMS with null clears them all. */
    public synchronized boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /** Opens a session; the audio comes through writeAudio. */
    public synchronized int startListening(RecognizerListener listener) {
        session++;
        audio.reset();
        this.listener = listener;
        listening = true;
        stopping = false;
        return ErrorCode.SUCCESS;
    }

    /** Keeps the audio of the open session; outside a session the data is dropped. */
    public synchronized int writeAudio(byte[] buffer, int offset, int length) {
        if (listening && !stopping) {
            audio.write(buffer, offset, length);
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * A session stays listening until its result is delivered: that comes later, on the main
     * thread, as the last result with no recognised words.
     */
    public synchronized void stopListening() {
        if (!listening || stopping) {
            return;
        }
        stopping = true;
        final int stopped = session;
        mainHandler.post(() -> {
            RecognizerListener target;
            synchronized (SpeechRecognizer.this) {
                if (session != stopped || !listening) {
                    return;
                }
                listening = false;
                stopping = false;
                audio.reset();
                target = listener;
            }
            if (target != null) {
                target.onResult(new RecognizerResult(EMPTY_RESULT), true);
            }
        });
    }

    /** Ends the session without a result. */
    public synchronized void cancel() {
        session++;
        listening = false;
        stopping = false;
        audio.reset();
    }

    public synchronized boolean isListening() {
        return listening;
    }
}
