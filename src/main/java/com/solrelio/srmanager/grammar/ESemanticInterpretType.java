package com.solrelio.srmanager.grammar;

/**
 * How the semantic result of a rule is written: as literal name/value pairs or as script code.
 * SpeechParameter.toString() renders a tree as JSON-like text for the first and as code for the
 * second.
 */
public enum ESemanticInterpretType {
    ESI_Literals,
    ESI_EcmaScript
}
