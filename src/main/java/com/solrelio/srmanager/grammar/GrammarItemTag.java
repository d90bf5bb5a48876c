/*
 * Holds the text of a semantic tag attached to a grammar item, the name of its rule, and how the
 * tag text is interpreted. Parceling writes the text, the rule name and the interpretation type in
 * that order. The type is written as its enum ordinal, or -1 for null.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

public class GrammarItemTag implements Parcelable {
    /**
     * Empty by default, but the two-argument constructor and setText can still set it to null, and
     * a null written to a parcel is read back as null.
     */
    private String m_text = "";
    private String m_ruleName;
    /**
     * Null until it is set, and written as -1 when parceled.
     */
    private ESemanticInterpretType m_interpretType;

    public GrammarItemTag()
    {
    }

    public GrammarItemTag(String text, String ruleName)
    {
        this.m_text = text;
        this.m_ruleName = ruleName;
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        this.m_text = text;
    }

    public String getRuleName() {
        return m_ruleName;
    }

    public void setRuleName(String ruleName) {
        this.m_ruleName = ruleName;
    }

    public ESemanticInterpretType getInterpretType() {
        return m_interpretType;
    }

    public void setInterpretType(
        ESemanticInterpretType interpretType) {
        this.m_interpretType = interpretType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.m_text);
        dest.writeString(this.m_ruleName);
        dest.writeInt(this.m_interpretType == null ? -1 : this.m_interpretType.ordinal());
    }

    protected GrammarItemTag(Parcel in) {
        this.m_text = in.readString();
        this.m_ruleName = in.readString();
        int tmpM_interpretType = in.readInt();
        // Maps -1 back to null and any other value by ordinal, so the enum order must be the same
        // on both sides.
        this.m_interpretType = tmpM_interpretType == -1 ? null : ESemanticInterpretType.values()[tmpM_interpretType];
    }

    public static final Parcelable.Creator<GrammarItemTag> CREATOR = new Parcelable.Creator<GrammarItemTag>() {
        @Override
        public GrammarItemTag createFromParcel(Parcel source) {
            return new GrammarItemTag(source);
        }

        @Override
        public GrammarItemTag[] newArray(int size) {
            return new GrammarItemTag[size];
        }
    };
}
