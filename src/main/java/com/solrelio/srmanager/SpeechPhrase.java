package com.solrelio.srmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.grammar.SpeechGrammarItem;

/**
 * A phrase of one of the manager's grammars, as the simulator lists it: the grammar item and the
 * name of its grammar (the group). Its label is the item's phrase.
 */
public class SpeechPhrase implements Parcelable {
    private final String m_groupName;
    private final SpeechGrammarItem m_item;

    public SpeechPhrase(String groupName, SpeechGrammarItem item) {
        m_groupName = groupName;
        m_item = item;
    }

    public String getGroupName() {
        return m_groupName;
    }

    SpeechGrammarItem getGrammarItem() {
        return m_item;
    }

    @Override
    public String toString() {
        return m_item.getPhrase();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_groupName);
        dest.writeParcelable(m_item, flags);
    }

    public static final Parcelable.Creator<SpeechPhrase> CREATOR = new Parcelable.Creator<SpeechPhrase>() {
        @Override
        public SpeechPhrase createFromParcel(Parcel source) {
            return new SpeechPhrase(source.readString(),
                    source.readParcelable(SpeechGrammarItem.class.getClassLoader()));
        }

        @Override
        public SpeechPhrase[] newArray(int size) {
            return new SpeechPhrase[size];
        }
    };
}
