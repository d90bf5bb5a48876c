package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechGrammarCloud;

/**
 * A recognizer with the RC_CloudGrammar capability: it listens against a grammar held by a cloud
 * service. The change count tells which grammar version the recognizer has.
 */
public interface ICloudGrammarRecognizer {
    int getCloudGrammarChangeCount();

    void setCloudGrammarChangeCount(int grammarChangeCount);

    boolean isCloudGrammarRecognizerAvailable();

    boolean isCloudGrammarListening();

    void startCloudGrammarListening();

    void stopCloudGrammarListening();

    void clearGrammar();

    void setGrammar(SpeechGrammarCloud grammar);
}
