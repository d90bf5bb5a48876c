/*
 * Gives the shared input method base Indonesian word separators, three keyboards built from XML
 * resources and an inflated keyboard view.
 */
package com.solrelio.keyboard.indonesian;

import com.solrelio.wl_abstract_keyboard_ime.WLAbstractInputMethod;
import com.solrelio.wl_abstract_keyboard_ime.WLKeyboard;
import com.solrelio.wl_abstract_keyboard_ime.WLKeyboardView;

public class IndonesianInputMethod extends WLAbstractInputMethod {

    @Override
    public void onCreate() {
        super.onCreate();

        // The separators come from this package's string resource and are set only after the base
        // onCreate has run.
        setWordSeparators(getResources().getString(R.string.word_separators));
    }

    @Override
    public void onInitializeInterface() {
        // The superclass call runs before the keyboards are assigned, so the base method does not
        // see them while it runs.
        super.onInitializeInterface();

        mQwertyKeyboard = new WLKeyboard(getContext(), R.xml.indonesian_keyboard_qwerty);
        mSymbolsKeyboard = new WLKeyboard(getContext(), R.xml.indonesian_keyboard_symbols);
        mExtSymbolsKeyboard = new WLKeyboard(getContext(), R.xml.indonesian_keyboard_symbols_shift);
    }

    @Override
    public WLKeyboardView onCreateInputView() {
        // The cast requires the layout's root element to be a WLKeyboardView.
        return (WLKeyboardView) getLayoutInflater().inflate(R.layout.indonesian_keyboard_input, null);
    }
}
