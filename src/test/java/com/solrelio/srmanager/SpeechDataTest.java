/*
 * Checks the text forms of SpeechParameter and that SpeechIntent, SpeechParameter and
 * SpeechGrammarItem survive a Parcel round trip. tree builds a parameter x with one value child y,
 * and trip writes any Parcelable, rewinds the parcel and reads it back through the given creator.
 * The round trip sets nulls and non-default flags on purpose, so every null and flag has to be
 * written and read back in step.
 */
package com.solrelio.srmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.grammar.ESemanticInterpretType;
import com.solrelio.srmanager.grammar.GrammarItemTag;
import com.solrelio.srmanager.grammar.SpeechContext;
import com.solrelio.srmanager.grammar.SpeechGrammarItem;
import com.solrelio.srmanager.grammar.SpeechIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeechDataTest {

    /**
     * x gets no type and no interpret type here; y is a Value whose surrounding spaces the
     * renderings below trim away.
     */
    private static SpeechParameter tree() {
        SpeechParameter x = new SpeechParameter();
        x.setName("x");
        SpeechParameter y = new SpeechParameter();
        y.setName("y");
        y.setType(SpeechParameter.SpeechParameterType.Value);
        y.setValue(" 1 ");
        x.getSubParameters().add(y);
        return x;
    }

    private static <T> T trip(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end, so without rewinding the creator would
        // read past the written data.
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void rendersTheTreeAsItsInterpretTypeAsks() {
        SpeechParameter x = tree();
        // With no interpret type set, toString throws; the interpret type decides which rendering
        // is produced.
        assertThrows(IllegalStateException.class, x::toString);
        x.setInterpretType(ESemanticInterpretType.ESI_Literals);
        // Literals form: the name, a colon and braces, with the child indented two spaces and its
        // value trimmed and quoted.
        assertEquals("x: {\n  y: '1'\n}", x.toString());
        x.setInterpretType(ESemanticInterpretType.ESI_EcmaScript);
        // EcmaScript form lists only the names, one per line, each ending in a newline.
        assertEquals("x\ny\n", x.toString());
        // The XML form nests y inside x, two spaces per level, with the trimmed value as text.
        assertEquals("<x>\n  <y>1</y>\n</x>", x.toXMLString(0));
    }

    @Test
    public void parcelsKeepTheSpeechData() {
        SpeechParameter params = tree();
        params.setIsTemp(true);
        params.setInterpretType(ESemanticInterpretType.ESI_Literals);
        // A null type on the child checks that a null enum value survives the parcel.
        params.getSubParameters().get(0).setType(null);
        SpeechIntent intent = new SpeechIntent();
        intent.setRuleID(3);
        intent.setGroupName("nav");
        intent.setRecognizedText("go home");
        intent.setParameters(params);
        intent.setContextIn(Collections.singletonList(new SpeechContext("route")));

        SpeechIntent si = trip(intent, SpeechIntent.CREATOR);
        assertEquals("go home", si.toString());
        assertEquals(3, si.getRuleID());
        assertEquals("nav", si.getGroupName());
        // The rule name was never set, so it must come back as null.
        assertNull(si.getRuleName());
        assertEquals("route", si.getContextIn().get(0).getName());
        // No context out was set; it comes back as an empty list, not null.
        assertTrue(si.getContextOut().isEmpty());
        SpeechParameter p = si.getParameters();
        assertEquals(params.toXMLString(0), p.toXMLString(0));
        assertTrue(p.getIsTemp());
        assertEquals(ESemanticInterpretType.ESI_Literals, p.getInterpretType());
        assertNull(p.getSubParameters().get(0).getType());
        // Only the root got an interpret type, so the child's stays null across the trip.
        assertNull(p.getSubParameters().get(0).getInterpretType());
        // An intent without parameters must also round-trip, giving null parameters back.
        assertNull(trip(new SpeechIntent(), SpeechIntent.CREATOR).getParameters());

        GrammarItemTag tag = new GrammarItemTag(null, "rule");
        tag.setInterpretType(ESemanticInterpretType.ESI_EcmaScript);
        SpeechGrammarItem item = new SpeechGrammarItem();
        item.setPhrase("home");
        item.setRepeatCount(2);
        item.setTag(tag);
        item.setRepeatType(null);
        SpeechGrammarItem gi = trip(item, SpeechGrammarItem.CREATOR);
        // The item ID was never set, and the trip returns -1 for it.
        assertEquals(-1, gi.getSpeechGrammarItemID());
        assertEquals("home", gi.getPhrase());
        assertEquals(2, gi.getRepeatCount());
        assertNull(gi.getRepeatType());
        // The tag was built with null text, which has to come back as null beside its rule name.
        assertNull(gi.getTag().getText());
        assertEquals("rule", gi.getTag().getRuleName());
        assertEquals(ESemanticInterpretType.ESI_EcmaScript, gi.getTag().getInterpretType());
        item.setTag(null);
        // A null tag has to survive the trip as well.
        assertNull(trip(item, SpeechGrammarItem.CREATOR).getTag());
    }
}
