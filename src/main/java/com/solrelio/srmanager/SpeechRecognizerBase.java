package com.solrelio.srmanager;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

/**
 * Base of the speech recognizers. A recognizer has an id given by its creator, a name, the set of
 * capabilities it advertises and an availability flag; subclasses fill both in their constructor.
 */
public abstract class SpeechRecognizerBase {
    protected final int m_recognId;
    protected final String m_name;
    /** The Android context, for recognizers that use the platform; null for the others. */
    protected final Context m_context;
    protected final Set<ERecognizerCapability> m_capability = EnumSet.noneOf(ERecognizerCapability.class);
    protected boolean m_isAvailable = false;

    protected SpeechRecognizerBase(int recognId, String name, Context context) {
        m_recognId = recognId;
        m_name = name;
        m_context = context;
    }

    public abstract void init();

    public abstract void terminate();

    public abstract void stopListening();
}
