package com.solrelio.srmanager;

/**
 * What a speech recognizer can do. A recognizer lists its capabilities in
 * SpeechRecognizerBase.m_capability.
 */
public enum ERecognizerCapability {
    /** Recognizes against a cloud grammar; the recognizer implements ICloudGrammarRecognizer. */
    RC_CloudGrammar
}
