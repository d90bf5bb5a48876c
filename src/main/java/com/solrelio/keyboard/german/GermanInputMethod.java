/*
 * Supplies the German layouts to the shared input method base: three keyboards built from XML
 * resources and an inflated keyboard view.
 */
package com.solrelio.keyboard.german;

import com.solrelio.wl_abstract_keyboard_ime.WLAbstractInputMethod;
import com.solrelio.wl_abstract_keyboard_ime.WLKeyboard;
import com.solrelio.wl_abstract_keyboard_ime.WLKeyboardView;

public class GermanInputMethod extends WLAbstractInputMethod {

    @Override
    public void onInitializeInterface() {
        // The keyboards are assigned before the superclass call, so the base method already finds
        // these fields set.
        mQwertyKeyboard = new WLKeyboard(getContext(), R.xml.german_keyboard_qwerty);
        mSymbolsKeyboard = new WLKeyboard(getContext(), R.xml.german_keyboard_symbols);
        mExtSymbolsKeyboard = new WLKeyboard(getContext(), R.xml.german_keyboard_symbols_shift);

        super.onInitializeInterface();
    }

    @Override
    public WLKeyboardView onCreateInputView() {
        // Inflated without a parent; the cast requires the layout's root element to be a
        // WLKeyboardView.
        return (WLKeyboardView) getLayoutInflater().inflate(R.layout.german_keyboard_input, null);
    }
}
