package com.solrelio.wl_abstract_keyboard_ime;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/** The view that shows a WLKeyboard; the root of every keyboard's input layout. */
public class WLKeyboardView extends KeyboardView {

    public WLKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
