package com.solrelio.wl_abstract_keyboard_ime;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/** One layout of an on-screen keyboard, read from an android.inputmethodservice.Keyboard XML resource. */
public class WLKeyboard extends Keyboard {

    public WLKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
