/*
 * The word being typed is kept in m_composing and mirrored in the editor as composing text. It is
 * committed on a separator, on enter or on onText, and it is fixed in place when the cursor moves
 * away. onStartInput picks the layout from the field's input class, and onStartInputView shows it.
 * setInputView routes the view's key events to onKey.
 */
package com.solrelio.wl_abstract_keyboard_ime;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.solrelio.mcs.logger.MCSLogger;

/**
 * Base of the on-screen keyboards. A keyboard builds its three layouts (letters, symbols, shifted
 * symbols) in onInitializeInterface, before or after calling this class, and returns its
 * WLKeyboardView from onCreateInputView; the layouts are only read once input starts. The mode key
 * switches letters and symbols, shift toggles capitals on the letters and the two symbol layouts.
 * Letters make up a word that a word separator (or enter) completes; all text goes to the current
 * input connection.
 */
public abstract class WLAbstractInputMethod extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {
    private static final String TAG = "WLAbstractInputMethod";
    /** For the keyboards that set none. */
    private static final String DEFAULT_WORD_SEPARATORS = " .,;:!?\n()[]*&@{}/<>_+=|\"";

    protected WLKeyboard mQwertyKeyboard;
    protected WLKeyboard mSymbolsKeyboard;
    protected WLKeyboard mExtSymbolsKeyboard;

    protected String m_wordSeparators = DEFAULT_WORD_SEPARATORS;
    /**
     * Holds the letters typed since the last commit. It is emptied at each start and each end of
     * input, so a half-typed word never carries over into another field.
     */
    private final StringBuilder m_composing = new StringBuilder();
    private WLKeyboardView m_inputView;
    private WLKeyboard m_currentKeyboard;

    public Context getContext() {
        return this;
    }

    public void setWordSeparators(String wordSeparators) {
        m_wordSeparators = wordSeparators;
    }

    @Override
    public abstract WLKeyboardView onCreateInputView();

    @Override
    public void setInputView(View view) {
        super.setInputView(view);
        // The view must be a WLKeyboardView. The listener set here sends its keys to onKey and
        // onText.
        m_inputView = (WLKeyboardView) view;
        m_inputView.setOnKeyboardActionListener(this);
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        m_composing.setLength(0);
        // Only the class bits of inputType decide the layout. A number, date/time or phone field
        // opens on symbols, and any other field opens on letters. The view itself changes later,
        // in onStartInputView.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
            case InputType.TYPE_CLASS_PHONE:
                m_currentKeyboard = mSymbolsKeyboard;
                break;
            default:
                m_currentKeyboard = mQwertyKeyboard;
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // Each new view starts unshifted, so a shift left on in the previous field is dropped.
        setKeyboard(m_currentKeyboard, false);
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        m_composing.setLength(0);
        if (m_inputView != null) {
            m_inputView.closing();
        }
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // The cursor left the word being typed: leave that word as it is.
        if (m_composing.length() > 0 && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            m_composing.setLength(0);
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            // From either symbol layout the mode key returns to letters. From letters it opens the
            // unshifted symbols.
            setKeyboard(m_currentKeyboard == mQwertyKeyboard ? mSymbolsKeyboard : mQwertyKeyboard, false);
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            handleShift();
        } else {
            InputConnection ic = getCurrentInputConnection();
            if (ic == null) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "key " + primaryCode + " without an input connection");
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                handleDelete(ic);
            } else if (primaryCode == '\n' || m_wordSeparators.indexOf(primaryCode) >= 0) {
                commitComposing(ic);
                sendKeyChar((char) primaryCode);
            } else if (primaryCode > 0) {
                handleCharacter(ic, primaryCode);
            }
        }
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            commitComposing(ic);
            ic.commitText(text, 1);
        }
    }

    // Presses and swipes have no action of their own; keys act in onKey.
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    private void setKeyboard(WLKeyboard keyboard, boolean shifted) {
        m_currentKeyboard = keyboard;
        keyboard.setShifted(shifted);
        if (m_inputView != null) {
            m_inputView.setKeyboard(keyboard);
        }
    }

    private void handleShift() {
        if (m_currentKeyboard == mQwertyKeyboard) {
            mQwertyKeyboard.setShifted(!mQwertyKeyboard.isShifted());
            if (m_inputView != null) {
                m_inputView.invalidateAllKeys();
            }
        } else if (m_currentKeyboard == mSymbolsKeyboard) {
            // On symbols, shift moves to the extended layout, drawn as shifted. From the extended
            // layout, shift goes back to plain symbols.
            setKeyboard(mExtSymbolsKeyboard, true);
        } else {
            setKeyboard(mSymbolsKeyboard, false);
        }
    }

    private void handleCharacter(InputConnection ic, int primaryCode) {
        if (m_currentKeyboard == mQwertyKeyboard && mQwertyKeyboard.isShifted()) {
            // Shift acts once on letters: the capital is typed, and handleShift turns shift off
            // again.
            primaryCode = Character.toUpperCase(primaryCode);
            handleShift();
        }
        m_composing.appendCodePoint(primaryCode);
        ic.setComposingText(m_composing, 1);
    }

    private void handleDelete(InputConnection ic) {
        if (m_composing.length() > 0) {
            m_composing.setLength(m_composing.length() - 1);
            ic.setComposingText(m_composing, 1);
        } else if (TextUtils.isEmpty(ic.getSelectedText(0))) {
            ic.deleteSurroundingText(1, 0);
        } else {
            ic.commitText("", 1);
        }
    }

    private void commitComposing(InputConnection ic) {
        if (m_composing.length() > 0) {
            ic.commitText(m_composing, 1);
            m_composing.setLength(0);
        }
    }
}
