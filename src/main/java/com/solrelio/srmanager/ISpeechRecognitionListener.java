package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechIntent;

/** Who listens to the speech recognition manager (WLSRManager.setRecognitionListener). */
public interface ISpeechRecognitionListener {
    /** A phrase was recognized: the rule it matched, its text and its grammar (the group). */
    void onSpeechRecognized(SpeechIntent result);
}
