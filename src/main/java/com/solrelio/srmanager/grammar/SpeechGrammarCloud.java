package com.solrelio.srmanager.grammar;

/** The grammar handed to a cloud grammar recognizer (ICloudGrammarRecognizer.setGrammar). */
public class SpeechGrammarCloud {
}
