/*
 * Describes one element of a speech grammar rule: a phrase, the ID of the owning rule, how often
 * it may repeat, an output parameter name and an optional semantic tag. A default item has -1 for
 * both IDs, one occurrence, and no phrase or tag. Parceling writes the fields in the order they
 * are declared, with the repeat type as an ordinal (-1 for null) and the tag as a nested
 * Parcelable.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeechGrammarItem implements Parcelable
{
    /**
     * -1 marks an item that has not been given an ID. The parent rule ID uses the same marker.
     */
    private int m_speechGrammarItemID = -1;
    private int m_parentRuleID = -1;
    private String m_phrase = null;
    /**
     * The defaults are RT_One and a count of 1. The count is stored apart from the type, and this
     * class does not check them against each other.
     */
    private ESGRepeatType m_repeatType = ESGRepeatType.RT_One;
    private int m_repeatCount = 1;
    private String m_outParam = null;
    private GrammarItemTag m_tag = null;

    public SpeechGrammarItem() {
    }

    public int getSpeechGrammarItemID() {
        return m_speechGrammarItemID;
    }

    public void setSpeechGrammarItemID(int itemID) {
        this.m_speechGrammarItemID = itemID;
    }

    public int getParentRuleID() {
        return m_parentRuleID;
    }

    public void setParentRuleID(int parentruleID) {
        this.m_parentRuleID = parentruleID;
    }

    public String getPhrase() {
        return m_phrase;
    }

    public void setPhrase(String phrase) {
        this.m_phrase = phrase;
    }

    public ESGRepeatType getRepeatType() {
        return m_repeatType;
    }

    public void setRepeatType(ESGRepeatType repeatType) {
        this.m_repeatType = repeatType;
    }

    public int getRepeatCount() {
        return m_repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.m_repeatCount = repeatCount;
    }

    public String getOutParam() {
        return m_outParam;
    }

    public void setOutParam(String outParam) {
        this.m_outParam = outParam;
    }

    public GrammarItemTag getTag() {
        return m_tag;
    }

    public void setTag(GrammarItemTag tag) {
        this.m_tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.m_speechGrammarItemID);
        dest.writeInt(this.m_parentRuleID);
        dest.writeString(this.m_phrase);
        dest.writeInt(this.m_repeatType == null ? -1 : this.m_repeatType.ordinal());
        dest.writeInt(this.m_repeatCount);
        dest.writeString(this.m_outParam);
        // writeParcelable writes the tag's class name before its fields, and writes a null marker
        // when there is no tag, so a missing tag comes back as null.
        dest.writeParcelable(this.m_tag, flags);
    }

    protected SpeechGrammarItem(Parcel in) {
        this.m_speechGrammarItemID = in.readInt();
        this.m_parentRuleID = in.readInt();
        this.m_phrase = in.readString();
        int tmpM_repeatType = in.readInt();
        // -1 gives back a null repeat type, not the RT_One default.
        this.m_repeatType = tmpM_repeatType == -1 ? null : ESGRepeatType.values()[tmpM_repeatType];
        this.m_repeatCount = in.readInt();
        this.m_outParam = in.readString();
        // GrammarItemTag's class loader is used to resolve the class name that writeParcelable
        // wrote.
        this.m_tag = in.readParcelable(GrammarItemTag.class.getClassLoader());
    }

    public static final Parcelable.Creator<SpeechGrammarItem> CREATOR = new Parcelable.Creator<SpeechGrammarItem>() {
        @Override
        public SpeechGrammarItem createFromParcel(Parcel source) {
            return new SpeechGrammarItem(source);
        }

        @Override
        public SpeechGrammarItem[] newArray(int size) {
            return new SpeechGrammarItem[size];
        }
    };
}
