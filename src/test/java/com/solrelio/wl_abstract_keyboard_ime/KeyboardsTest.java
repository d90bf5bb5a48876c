/*
 * Builds each language's input method service under Robolectric and checks its three layouts, its
 * input view and its word separators. It then types through the Indonesian one into a real
 * EditText to check key handling and the switches between letter, symbol and extended symbol
 * layouts.
 */
package com.solrelio.wl_abstract_keyboard_ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solrelio.keyboard.english.EnglishInputMethod;
import com.solrelio.keyboard.german.GermanInputMethod;
import com.solrelio.keyboard.hebrew.HebrewInputMethod;
import com.solrelio.keyboard.hebrew.R;
import com.solrelio.keyboard.indonesian.IndonesianInputMethod;
import com.solrelio.keyboard.portuguese.PortugueseInputMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardsTest {

    /**
     * Matches a key by its first code only; a character listed only among a key's later codes is
     * not found.
     */
    private static boolean hasKey(Keyboard keyboard, int code) {
        return keyboard.getKeys().stream().anyMatch(key -> key.codes[0] == code);
    }

    @Test
    public void eachKeyboardLoadsItsLayoutsAndView() {
        // Each row: the service class, a character its letter layout must have, and whether its
        // word separators equal the word_separators string looked up through the imported R.
        Object[][] keyboards = {{EnglishInputMethod.class, 'q', false}, {GermanInputMethod.class, 'ß', false},
                {HebrewInputMethod.class, 'א', true}, {IndonesianInputMethod.class, 'q', true},
                {PortugueseInputMethod.class, 'ç', true}};
        for (Object[] k : keyboards) {
            // The array holds plain Class objects, so the cast to a WLAbstractInputMethod subclass
            // is unchecked.
            @SuppressWarnings("unchecked")
            WLAbstractInputMethod ime = Robolectric.buildService((Class<WLAbstractInputMethod>) k[0]).create().get();
            // Called by hand, as the framework would; the layouts are read only after this call.
            ime.onInitializeInterface();
            assertTrue(hasKey(ime.mQwertyKeyboard, (Character) k[1]));
            assertTrue(hasKey(ime.mSymbolsKeyboard, '1') && hasKey(ime.mExtSymbolsKeyboard, '~'));
            assertNotNull(ime.onCreateInputView());
            // k[2] is a boxed Boolean and the equals result is autoboxed, so assertEquals compares
            // two Boolean objects.
            assertEquals(k[2], ime.m_wordSeparators.equals(ime.getString(R.string.word_separators)));
        }
    }

    @Test
    public void keysReachTheFieldAndSwitchLayouts() {
        // Indonesian sets its layouts after the base initialises: the base must not read them early.
        IndonesianInputMethod ime = Robolectric.buildService(IndonesianInputMethod.class).create().get();
        EditText field = new EditText(ime);
        EditorInfo info = new EditorInfo();
        // Connects the service to the field's input connection as the framework would, so key
        // codes become edits to the field's text.
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
        WLKeyboardView view = ime.onCreateInputView();
        ime.setInputView(view);
        ime.onStartInputView(info, false);
        // Shift capitalises only the next letter, so h becomes H and i stays lower-case; space and
        // x are typed, then the two deletes remove x and the space, leaving Hi.
        int[] keys = {Keyboard.KEYCODE_SHIFT, 'h', 'i', ' ', 'x', Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_DELETE};
        for (int code : keys) {
            ime.onKey(code, null);
        }
        assertEquals("Hi", field.getText().toString());
        // Mode change leads from letters to symbols, shift leads from symbols to extended symbols,
        // and mode change from there returns to letters.
        ime.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        assertSame(ime.mSymbolsKeyboard, view.getKeyboard());
        ime.onKey(Keyboard.KEYCODE_SHIFT, null);
        assertSame(ime.mExtSymbolsKeyboard, view.getKeyboard());
        ime.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        assertSame(ime.mQwertyKeyboard, view.getKeyboard());
    }
}
