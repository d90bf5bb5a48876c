/*
 * Registers a recognizer that declares the cloud-grammar capability and marks itself available in
 * its constructor. Its grammar queries report zero changes, not available and not listening.
 * stopListening only logs a debug message, and the other overrides have empty bodies.
 */
package com.solrelio.srmanager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.srmanager.grammar.SpeechGrammarCloud;

class SpeechRecognizerSpeaktoit extends SpeechRecognizerBase implements ICloudGrammarRecognizer {

    private static final String TAG = "SpeechRecognSpeaktoit";
    private static final String NAME = "SpeechRecognSpeaktoit";


    public void init() {
    }

    public void terminate() {
    }

    public SpeechRecognizerSpeaktoit(int recognId) {
        super(recognId, NAME, null);
        // Set at construction, so the base-class capability list includes cloud grammar from the
        // start.
        m_capability.add(ERecognizerCapability.RC_CloudGrammar);
        m_isAvailable = true;

    }

    @Override
    public int getCloudGrammarChangeCount() {
        return 0;
    }

    @Override
    public void setCloudGrammarChangeCount(int grammarChangeCount) {

    }

    @Override
    public boolean isCloudGrammarRecognizerAvailable() {
        // Returns false no matter what m_isAvailable was set to in the constructor.
        return false;
    }

    @Override
    public boolean isCloudGrammarListening() {
        return false;
    }

    @Override
    public void stopListening() {
        MCSLogger.log(MCSLogger.eDebug, TAG, "stopListening");
    }

    public void startCloudGrammarListening() {

    }

    @Override
    public void stopCloudGrammarListening() {

    }

    @Override
    public void clearGrammar() {

    }

    @Override
    public void setGrammar(SpeechGrammarCloud grammar) {

    }
}
