/*
 * Holds the result of matching speech against a grammar rule: the rule's ID and name, the
 * recognized text, a group name, the extracted parameters as a SpeechParameter tree, and lists of
 * incoming and outgoing contexts. Parceling sends the parameter tree as a nested Parcelable and
 * the two context lists through writeList, and the constructor reads them back in the same order.
 * toString returns only the recognized text.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.SpeechParameter;

import java.util.ArrayList;
import java.util.List;

public class SpeechIntent implements Parcelable {
    private int m_ruleID;
    private String m_ruleName;
    private String m_recognizedText;
    private String m_groupName;
    /**
     * Root of the parameter tree. It may be null, and a null is written and read back as null.
     */
    private SpeechParameter m_parameters;
    /**
     * Both context lists are null on a new instance, but after unparcelling a null list becomes an
     * empty one.
     */
    private List<SpeechContext> m_contextIn;
    private List<SpeechContext> m_contextOut;

    public int getRuleID() {
        return m_ruleID;
    }

    public void setRuleID(int ruleID) {
        this.m_ruleID = ruleID;
    }

    public String getRuleName() {
        return m_ruleName;
    }

    public void setRuleName(String ruleName) {
        this.m_ruleName = ruleName;
    }

    public String getRecognizedText() {
        return m_recognizedText;
    }

    public void setRecognizedText(String recognizedText) {
        this.m_recognizedText = recognizedText;
    }

    public SpeechParameter getParameters() {
        return m_parameters;
    }

    public void setParameters(SpeechParameter parameters) {
        this.m_parameters = parameters;
    }

    public List<SpeechContext> getContextIn() {
        return m_contextIn;
    }

    public void setContextIn(List<SpeechContext> contextIn) {
        this.m_contextIn = contextIn;
    }

    public List<SpeechContext> getContextOut() {
        return m_contextOut;
    }

    public void setContextOut(List<SpeechContext> contextOut) {
        this.m_contextOut = contextOut;
    }

    public void setGroupName(String groupName)
    {
        m_groupName = groupName;
    }

    public String getGroupName()
    {
        return m_groupName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.m_ruleID);
        dest.writeString(this.m_ruleName);
        dest.writeString(this.m_recognizedText);
        dest.writeString(this.m_groupName);
        // flags are passed on so the nested tree is written with the same parcel flags.
        dest.writeParcelable(this.m_parameters, flags);
        // The order here must match the constructor: an int, three strings, the parameter tree,
        // then the incoming and outgoing contexts.
        dest.writeList(this.m_contextIn);
        dest.writeList(this.m_contextOut);
    }

    public SpeechIntent() {
    }

    protected SpeechIntent(Parcel in) {
        this.m_ruleID = in.readInt();
        this.m_ruleName = in.readString();
        this.m_recognizedText = in.readString();
        this.m_groupName = in.readString();
        this.m_parameters = in.readParcelable(SpeechParameter.class.getClassLoader());
        // The lists are created before reading because readList fills a list it is given rather
        // than returning one.
        this.m_contextIn = new ArrayList<SpeechContext>();
        in.readList(this.m_contextIn, SpeechContext.class.getClassLoader());
        this.m_contextOut = new ArrayList<SpeechContext>();
        in.readList(this.m_contextOut, SpeechContext.class.getClassLoader());
    }

    public static final Parcelable.Creator<SpeechIntent> CREATOR = new Parcelable.Creator<SpeechIntent>() {
        @Override
        public SpeechIntent createFromParcel(Parcel source) {
            return new SpeechIntent(source);
        }

        @Override
        public SpeechIntent[] newArray(int size) {
            return new SpeechIntent[size];
        }
    };

    @Override
    public String toString()
    {
        // May return null, since the recognized text has no default.
        return getRecognizedText();
    }
}
