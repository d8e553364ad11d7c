/*
 * Stand-in for the iFlytek speech recogniser (a cloud service, not rebuilt here). It keeps its
 * parameters and logs them when listening starts; stopping ends the speech with one last result
 * that holds no words, since nothing is heard here.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.TreeMap;

public class SpeechRecognizer {

    private static final String TAG = "SpeechRecognizer";
    private final TreeMap<String, String> parameters = new TreeMap<>();
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        initListener.onInit(0);
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener recognizerListener) {
        listener = recognizerListener;
        Log.i(TAG, "startListening " + parameters);
        listener.onBeginOfSpeech();
        return 0;
    }

    public void stopListening() {
        if (listener != null) {
            listener.onEndOfSpeech();
            listener.onResult(new RecognizerResult("{\"ws\":[]}"), true);
            listener = null;
        }
    }

    public void cancel() {
        listener = null;
    }

    public void destroy() {
        listener = null;
    }
}
