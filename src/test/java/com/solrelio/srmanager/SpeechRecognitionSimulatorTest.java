/*
 * Runs WLService and SpeechRecognitionSimulatorActivity together under Robolectric to check how
 * the simulator binds the SR manager, lists grammar phrases by group, turns a tapped phrase into a
 * result and hands speech recognition back to Android when it closes. setUp creates the service on
 * a free loopback port, takes its WLSRManager from onBind, records every result it delivers, and
 * makes the shadow application answer the simulator's bind intent with that same manager.
 * WLAndroidSpeechRecognition is a single shared instance, so tearDown switches it off before
 * destroying the service.
 */
package com.solrelio.srmanager;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;


import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.weblinkjvc.service.LoopbackSettings;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostappjvc.R;
import com.solrelio.wlhostappjvc.SpeechRecognitionSimulatorActivity;
import com.solrelio.wlhostlib.WLAndroidSpeechRecognition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionSimulatorTest {

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final WLAndroidSpeechRecognition m_android = WLAndroidSpeechRecognition.getInstance();
    private final List<SpeechIntent> m_results = new ArrayList<>();
    private ServiceController<WLService> m_service;
    private WLSRManager m_manager;
    private ActivityController<SpeechRecognitionSimulatorActivity> m_simulator;

    /** WLService runs; the simulator's bind reaches its SR manager, whose results are listened to. */
    @Before
    public void setUp() throws Exception {
        LoopbackSettings.use(freePort());
        m_service = Robolectric.buildService(WLService.class).create();
        // The result is cast to WLSRManager, so onBind hands out the manager itself; the test and
        // the simulator then share one instance.
        m_manager = (WLSRManager) m_service.get().onBind(new Intent(WLSRManager.INTERFACE_NAME));
        m_manager.setRecognitionListener(m_results::add);
        Intent bind = new Intent(WLSRManager.INTERFACE_NAME).setClassName(m_app, WLService.class.getName());
        // The shadow application answers a bindService for this intent with the component and
        // binder given here, which is how the simulator reaches m_manager.
        shadowOf(m_app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), m_manager);
    }

    @After
    public void tearDown() {
        // The recognition switch is one per process, and each test is a new start.
        if (m_android.isActive()) {
            m_android.deactivate();
        }
        m_service.destroy();
    }

    @Test
    public void theSimulatorBindsTheManagerSwitchesAndroidRecognitionOffAndListsThePhrasesByGroup() {
        m_android.activate();
        // Taken before the simulator starts so it can be compared with the recognizer in use
        // afterwards.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ListView phrases = start().findViewById(R.id.all_phrases);
        // Android recognition went off for the simulator to start, and on again once it is active.
        assertTrue(shadowOf(before).isDestroyed());
        // A different recognizer after the old one was destroyed shows recognition was started
        // again rather than left running.
        assertNotSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(m_android.isActive());

        // With the first group entry selected, the five phrases of both groups are listed in this
        // order.
        assertEquals(Arrays.asList("navigate home", "take me home", "find parking", "play music", "next track"),
                labels(phrases.getAdapter()));
        Spinner groups = m_simulator.get().findViewById(R.id.select_grammar);
        List<String> groupNames = labels(groups.getAdapter());
        assertEquals("All commands", groupNames.get(0));
        // Only the order of the two group names after the first entry is left open, so they are
        // compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("navigation", "media")), new HashSet<>(groupNames.subList(1, 3)));
        groups.setSelection(groupNames.indexOf("media"));
        // The list is only refreshed once the main looper runs what the selection posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("play music", "next track"), labels(phrases.getAdapter()));
    }

    @Test
    public void tappingAPhraseActivatesItAndTheResultReachesTheManagersListener() {
        ListView phrases = start().findViewById(R.id.all_phrases);
        // Position 1 is the second phrase, take me home; clicking it activates that phrase.
        phrases.performItemClick(null, 1, 1);
        assertEquals(1, m_results.size());
        SpeechIntent result = m_results.get(0);
        assertEquals("take me home", result.getRecognizedText());
        assertEquals("navigate_home", result.getRuleName());
        // The list position was 1 but the rule ID is 0, so the result carries the phrase's rule
        // and group, not where it sat in the list.
        assertEquals(0, result.getRuleID());
        assertEquals("navigation", result.getGroupName());
    }

    @Test
    public void leavingTheSimulatorTurnsTheSimulatorOffAndRestoresAndroidRecognition() {
        m_android.activate();
        ListView phrases = start().findViewById(R.id.all_phrases);
        SpeechRecognizer during = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        SpeechPhrase phrase = (SpeechPhrase) phrases.getItemAtPosition(0);
        // Counted before closing so the check below can show that exactly one connection was
        // unbound.
        int bound = shadowOf(m_app).getBoundServiceConnections().size();
        m_simulator.pause().stop().destroy();
        assertEquals(bound - 1, shadowOf(m_app).getBoundServiceConnections().size());
        // After the simulator has gone, activating the phrase directly on the manager produces no
        // result.
        m_manager.activatePhrase(phrase);
        assertTrue(m_results.isEmpty());
        assertTrue(shadowOf(during).isDestroyed());
        assertTrue(m_android.isActive());
        // The newest recognizer is live, so Android recognition was started again once the
        // simulator stopped.
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void theRecognizerThatTheManagerCreatesReportsItsCloudGrammarCapability() {
        start();
        // m_recognizers is read directly; its first entry is the recognizer the manager made once
        // the simulator bound it.
        SpeechRecognizerBase recognizer = m_manager.m_recognizers.get(0);
        assertTrue(recognizer instanceof SpeechRecognizerSpeaktoit);
        assertTrue(recognizer.m_capability.contains(ERecognizerCapability.RC_CloudGrammar));
        assertTrue(recognizer.m_isAvailable);
    }

    private SpeechRecognitionSimulatorActivity start() {
        m_simulator = Robolectric.buildActivity(SpeechRecognitionSimulatorActivity.class).setup();
        // Idling runs what the activity posted during setup before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return m_simulator.get();
    }

    private static List<String> labels(Adapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item's toString is its label, so the lists compare as text.
            labels.add(adapter.getItem(i).toString());
        }
        return labels;
    }

}
