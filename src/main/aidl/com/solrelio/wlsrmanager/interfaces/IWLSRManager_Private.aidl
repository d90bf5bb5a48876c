package com.solrelio.wlsrmanager.interfaces;

import com.solrelio.srmanager.SpeechPhrase;

/**
 * The speech recognition manager's simulator (SpeechRecognitionSimulatorActivity): while it is
 * active, an activated phrase of the manager's grammars is the recognition result.
 */
interface IWLSRManager_Private {
    void activatePhrase(in SpeechPhrase phrase);

    void activateSimulator();

    void deactivateSimulator();

    SpeechPhrase[] getSimulatorPhrases();
}
