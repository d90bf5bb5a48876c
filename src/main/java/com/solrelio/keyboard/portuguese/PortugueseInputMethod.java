/*
 * Gives the shared input method base Portuguese word separators, three keyboards built from XML
 * resources and an inflated keyboard view.
 */
package com.solrelio.keyboard.portuguese;

import com.solrelio.wl_abstract_keyboard_ime.WLAbstractInputMethod;
import com.solrelio.wl_abstract_keyboard_ime.WLKeyboard;
import com.solrelio.wl_abstract_keyboard_ime.WLKeyboardView;

public class PortugueseInputMethod extends WLAbstractInputMethod {

	@Override
	public void onCreate() {
		super.onCreate();

		// The separators come from this package's string resource and are set only after the base
		// onCreate has run.
		setWordSeparators(getResources().getString(R.string.word_separators));
	}

    @Override
    public void onInitializeInterface() {
		// The base method runs before the keyboards below are assigned, so it does not see them.
		super.onInitializeInterface();

		mQwertyKeyboard = new WLKeyboard(getContext(), R.xml.portuguese_keyboard_qwerty);
		mSymbolsKeyboard = new WLKeyboard(getContext(), R.xml.portuguese_keyboard_symbols);
		mExtSymbolsKeyboard = new WLKeyboard(getContext(), R.xml.portuguese_keyboard_symbols_shift);
    }

	@Override
	public WLKeyboardView onCreateInputView() {
        // The cast requires the layout's root element to be a WLKeyboardView.
        return (WLKeyboardView) getLayoutInflater().inflate(R.layout.portuguese_keyboard_input, null);
	}
}
