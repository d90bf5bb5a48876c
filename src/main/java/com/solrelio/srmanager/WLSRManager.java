package com.solrelio.srmanager;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.srmanager.grammar.GrammarItemTag;
import com.solrelio.srmanager.grammar.SpeechGrammarItem;
import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.weblinkjvc.service.R;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager_Private;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The speech recognition manager. It owns the recognizers, created in init and terminated in
 * terminate, and holds the grammars of res/xml/speech_grammars: each grammar's phrases (items) by
 * the rule they match. While the simulator is active, an activated phrase is the recognition result
 * that its listener gets. WLService returns it for the action INTERFACE_NAME.
 */
public class WLSRManager extends IWLSRManager_Private.Stub {

    private static final String TAG = "WLSRManager";

    public static final String INTERFACE_NAME = "com.solrelio.weblink.service.interfaces.IWLSpeechRecognitionPrivate";

    private final Context m_context;
    /** The recognizers, each with its index as its ID. */
    final List<SpeechRecognizerBase> m_recognizers = new ArrayList<>();
    /** The grammars' items by grammar name; the items' tags name their rules. */
    private final Map<String, List<SpeechGrammarItem>> m_grammars = new LinkedHashMap<>();
    private boolean m_simulatorActive = false;
    private ISpeechRecognitionListener m_listener;

    public WLSRManager(Context context) {
        m_context = context;
    }

    public synchronized void init() {
        loadGrammars();
        m_recognizers.add(new SpeechRecognizerSpeaktoit(m_recognizers.size()));
        for (SpeechRecognizerBase recognizer : m_recognizers) {
            recognizer.init();
        }
    }

    public synchronized void terminate() {
        for (SpeechRecognizerBase recognizer : m_recognizers) {
            recognizer.terminate();
        }
        m_recognizers.clear();
    }

    public synchronized void setRecognitionListener(ISpeechRecognitionListener listener) {
        m_listener = listener;
    }

    @Override
    public synchronized void activateSimulator() {
        MCSLogger.log(MCSLogger.eInfo, TAG, "simulator active");
        m_simulatorActive = true;
    }

    @Override
    public synchronized void deactivateSimulator() {
        MCSLogger.log(MCSLogger.eInfo, TAG, "simulator inactive");
        m_simulatorActive = false;
    }

    @Override
    public synchronized SpeechPhrase[] getSimulatorPhrases() {
        List<SpeechPhrase> phrases = new ArrayList<>();
        for (Map.Entry<String, List<SpeechGrammarItem>> grammar : m_grammars.entrySet()) {
            for (SpeechGrammarItem item : grammar.getValue()) {
                phrases.add(new SpeechPhrase(grammar.getKey(), item));
            }
        }
        return phrases.toArray(new SpeechPhrase[0]);
    }

    /** The phrase is recognized: its rule, text and grammar go to the listener. */
    @Override
    public synchronized void activatePhrase(SpeechPhrase phrase) {
        if (!m_simulatorActive) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "activatePhrase(%s): the simulator is not active", phrase);
            return;
        }
        SpeechGrammarItem item = phrase.getGrammarItem();
        SpeechIntent result = new SpeechIntent();
        result.setRuleID(item.getParentRuleID());
        result.setRuleName(item.getTag().getRuleName());
        result.setRecognizedText(item.getPhrase());
        result.setGroupName(phrase.getGroupName());
        MCSLogger.log(MCSLogger.eInfo, TAG, "recognized \"%s\" (%s)", result, result.getRuleName());
        if (m_listener != null) {
            m_listener.onSpeechRecognized(result);
        }
    }

    /**
     * Reads the grammars: grammar elements (name) of rule elements (name) of item elements (the
     * phrase). Rules are numbered in order from 0.
     */
    private void loadGrammars() {
        XmlResourceParser parser = m_context.getResources().getXml(R.xml.speech_grammars);
        try {
            List<SpeechGrammarItem> items = null;
            int ruleID = -1;
            String ruleName = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("grammar".equals(parser.getName())) {
                    items = new ArrayList<>();
                    m_grammars.put(parser.getAttributeValue(null, "name"), items);
                } else if ("rule".equals(parser.getName())) {
                    ruleID++;
                    ruleName = parser.getAttributeValue(null, "name");
                } else if ("item".equals(parser.getName())) {
                    SpeechGrammarItem item = new SpeechGrammarItem();
                    item.setParentRuleID(ruleID);
                    item.setTag(new GrammarItemTag("", ruleName));
                    item.setPhrase(parser.nextText());
                    items.add(item);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "the grammars do not load: %s", e.toString());
        } finally {
            parser.close();
        }
    }
}
