/*
 * activate creates a recognizer, attaches the logging listener and starts one free-form listening
 * session; deactivate destroys it. The recognizer reference is the only state, read and written
 * under the instance's lock.
 */
package com.solrelio.wlhostlib;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.solrelio.mcs.logger.MCSLogger;

/**
 * The host's speech recognition through Android's SpeechRecognizer: while active, a recognizer of
 * the host's application listens, and what it recognizes is logged. Called on the main thread, as
 * SpeechRecognizer asks.
 */
public class WLAndroidSpeechRecognition {

    private static final String TAG = "WLAndroidSpeechRecognition";
    private static final WLAndroidSpeechRecognition ms_instance = new WLAndroidSpeechRecognition();

    /**
     * Null while inactive; isActive reports only this field, so after final results or an error
     * the host counts as active until deactivate.
     */
    private SpeechRecognizer m_speechRecognizer;

    public static WLAndroidSpeechRecognition getInstance() {
        return ms_instance;
    }

    public synchronized boolean isActive() {
        return m_speechRecognizer != null;
    }

    public synchronized void activate() {
        m_speechRecognizer = SpeechRecognizer.createSpeechRecognizer(WLHost.getInstance().getApplication());
        m_speechRecognizer.setRecognitionListener(m_recognitionListener);
        // The free-form language model is for general speech rather than short search phrases.
        m_speechRecognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
        MCSLogger.log(MCSLogger.eInfo, TAG, "Android speech recognition active");
    }

    public synchronized void deactivate() {
        // Only to be called while active, since it uses the recognizer that activate created.
        m_speechRecognizer.destroy();
        m_speechRecognizer = null;
        MCSLogger.log(MCSLogger.eInfo, TAG, "Android speech recognition inactive");
    }

    /**
     * Set when the singleton is built, so it exists before any activate call.
     */
    private final RecognitionListener m_recognitionListener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            MCSLogger.log(MCSLogger.eInfo, TAG, "recognized %s",
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
        }

        @Override
        public void onError(int error) {
            // The value is one of SpeechRecognizer's ERROR_ codes.
            MCSLogger.log(MCSLogger.eWarning, TAG, "recognition error %d", error);
        }

        // These callbacks are ignored; only final results and errors are logged.
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
