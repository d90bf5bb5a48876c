/*
 * Holds a tree of named parameters in which each node is either a leaf with a string value or a
 * list of child nodes, and renders that tree as text. toString picks the format from the root's
 * interpretation type: literal interpretation gives the indented object-literal form from
 * toJsonString, and script interpretation gives toCodeString. Any other type, including null,
 * throws. toXMLString and toJsonString recurse with a depth that adds two spaces of indent per
 * level. Parceling writes the fields and the children in one fixed order, so that trees can be
 * passed between processes.
 */
package com.solrelio.srmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.grammar.ESemanticInterpretType;

import java.util.ArrayList;
import java.util.List;

public class SpeechParameter implements Parcelable {
    /**
     * Value nodes use m_value and List nodes use m_children. The renderers check only this type,
     * so a List node's value and a Value node's children never appear in the output.
     */
    public enum SpeechParameterType
    {
        Value,
        List
    }

    private String m_name;
    private String m_value;
    private SpeechParameterType m_type;
    private List<SpeechParameter> m_children;
    private boolean isTemp;
    /**
     * Null until it is set, and toString throws while it is null.
     */
    private ESemanticInterpretType m_interpretType;
    private static final String m_indent = "  ";

    /**
     * A new node is an unnamed, empty list, so until it is filled it renders as an empty
     * container.
     */
    public SpeechParameter()
    {
        m_name = null;
        m_value = null;
        m_type = SpeechParameterType.List;
        m_children = new ArrayList<>();
        isTemp = false;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        this.m_name = name;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        this.m_value = value;
    }

    public SpeechParameterType getType() {
        return m_type;
    }

    public void setType(SpeechParameterType type) {
        this.m_type = type;
    }

    /**
     * Returns the live list, so a caller that edits it changes this node's children.
     */
    public List<SpeechParameter> getSubParameters() {
        return m_children;
    }

    /**
     * The list is kept by reference. The XML and JSON renderers treat a null list like an empty
     * one.
     */
    public void setChildren(List<SpeechParameter> children) {
        this.m_children = children;
    }

    boolean getIsTemp() {
        return isTemp;
    }

    void setIsTemp(boolean isTemp) {
        this.isTemp = isTemp;
    }

    public ESemanticInterpretType getInterpretType() {
        return m_interpretType;
    }

    public void setInterpretType(ESemanticInterpretType interpretType) {
        this.m_interpretType = interpretType;
    }

    @Override
    public String toString() {
        String result;
        // Only the root's type is checked here; the children are rendered by the chosen method
        // whatever their own type is.
        if(m_interpretType == ESemanticInterpretType.ESI_Literals)
        {
            result = toJsonString(0, true);
        }
        else if(m_interpretType == ESemanticInterpretType.ESI_EcmaScript)
            result = toCodeString();
        else
            throw new IllegalStateException("Unsupported semantic interpretation type");

        return result;
    }

    /**
     * Writes each non-empty name on its own line in depth-first pre-order and never writes values.
     * Example: an unnamed root with children "a" (a value) and "b" (a list holding "c") gives
     * "a\nb\nc\n".
     */
    public String toCodeString()
    {
        StringBuilder sb = new StringBuilder();
        toCodeString(sb);
        return sb.toString();
    }

    private void toCodeString(StringBuilder sb)
    {
        // An unnamed node, such as a typical root, adds no line but still writes its children.
        if(m_name != null && !m_name.isEmpty())
        {
            sb.append(m_name);
            sb.append('\n');
        }

        if(m_type == SpeechParameterType.List)
        {
            // write the children
            for(SpeechParameter child : m_children) {
                child.toCodeString(sb);
            }
        }
    }

    /**
     * Example: a list "p" with one value child x="1", at depth 0, gives "<p>\n  <x>1</x>\n</p>";
     * the child is rendered at depth 1, so it gets two spaces.
     */
    public String toXMLString(int depth)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < depth; ++i)
            sb.append(m_indent);

        // A null name gives an empty tag "<>". Names and values are trimmed and then inserted as
        // they are.
        String name = (m_name == null) ? "" : m_name.trim();
        sb.append('<');
        sb.append(name);
        sb.append('>');

        if(m_type == SpeechParameterType.Value)
        {
            // write the value
            String value = (m_value != null) ? m_value.trim() : "";
            sb.append(value);
        }
        else
        {
            if(m_children != null && m_children.size() > 0)
            {
                // Only the local copy changes, so children are indented one level deeper while the
                // closing tag below uses this node's own depth.
                ++depth;

                // write the children
                for(SpeechParameter child : m_children)
                {
                    String str = child.toXMLString(depth);
                    sb.append('\n');
                    sb.append(str);
                }

                --depth;
            }

            // An empty list still gets a newline before its closing tag, so it renders as
            // "<p>\n</p>".
            sb.append('\n');

            for(int i = 0; i < depth; ++i)
                sb.append(m_indent);
        }

        sb.append("</");
        sb.append(name);
        sb.append('>');

        return sb.toString();
    }

    /**
     * last says whether this node is the final child of its parent; any other node gets a trailing
     * comma. Example: list "p" with a="1" and b="2", at depth 0 with last true, gives "p: {\n  a:
     * '1',\n  b: '2'\n}".
     */
    public String toJsonString(int depth, boolean last)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < depth; ++i)
            sb.append(m_indent);

        String name = (m_name == null) ? "" : m_name.trim();
        sb.append(name);
        sb.append(": ");

        if(m_type == SpeechParameterType.Value)
        {
            // write the value
            String value = (m_value != null) ? m_value.trim() : "";
            // Values are always single-quoted strings, even when they look numeric.
            sb.append("'");
            sb.append(value);
            sb.append("'");
        }
        else
        {
            sb.append('{');

            if(m_children != null && m_children.size() > 0)
            {
                ++depth;
                int childCount = m_children.size();

                // write the children
                int idx = 1;
                for(SpeechParameter child : m_children)
                {
                    // idx starts at 1, so only the child at position childCount is passed
                    // last=true.
                    String str = child.toJsonString(depth, (idx == childCount) );
                    sb.append('\n');
                    sb.append(str);
                    ++idx;
                }

                --depth;
            }

            sb.append('\n');

            for(int i = 0; i < depth; ++i)
                sb.append(m_indent);

            sb.append('}');
        }

        if(!last)
            sb.append(',');

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.m_name);
        dest.writeString(this.m_value);
        // Enums are stored as ordinals, with -1 for null. The constructor below must read the
        // fields in exactly this order.
        dest.writeInt(this.m_type == null ? -1 : this.m_type.ordinal());
        // writeList writes each child through its own writeToParcel, so the whole subtree is
        // written recursively.
        dest.writeList(this.m_children);
        dest.writeByte(this.isTemp ? (byte) 1 : (byte) 0);
        dest.writeInt(this.m_interpretType != null ? this.m_interpretType.ordinal() : -1);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. Any mismatch would shift every field
     * after it.
     */
    protected SpeechParameter(Parcel in) {
        this.m_name = in.readString();
        this.m_value = in.readString();
        int tmpM_type = in.readInt();
        this.m_type = tmpM_type == -1 ? null : SpeechParameterType.values()[tmpM_type];
        // Always a new list, so an unparcelled node has a non-null child list.
        this.m_children = new ArrayList<SpeechParameter>();
        in.readList(this.m_children, SpeechParameter.class.getClassLoader());
        this.isTemp = in.readByte() != 0;
        int tmpM_interpretType = in.readInt();
        this.m_interpretType = tmpM_interpretType == -1 ? null : ESemanticInterpretType.values()[tmpM_interpretType];
    }

    public static final Parcelable.Creator<SpeechParameter> CREATOR = new Parcelable.Creator<SpeechParameter>() {
        @Override
        public SpeechParameter createFromParcel(Parcel source) {
            return new SpeechParameter(source);
        }

        @Override
        public SpeechParameter[] newArray(int size) {
            return new SpeechParameter[size];
        }
    };
}
