/*
 * Presents two seek-bar preferences, audio preroll and video mux offset, and stores them as
 * millisecond values in the default shared preferences under the audio manager's keys. Each bar
 * runs from 0 to 100 and is scaled linearly onto its millisecond range: preroll onto 0..400 and
 * mux offset onto -400..1000. onCreatePreferences loads the XML, opens the preferences and wires
 * both bars; this precedes onResume, which resets the toolbar and refreshes both summaries from
 * stored values. Each change listener converts the bar position back to milliseconds, updates the
 * summary and saves the value.
 */
package com.solrelio.wlhostappjvc;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelio.weblinkjvc.service.WLServiceAudioManager;

public class AudioSettingsPreferenceFragment extends PreferenceFragmentCompat {

    private SharedPreferences m_preferences;
    private SeekBarPreference m_prerollSeekBar;
    private SeekBarPreference m_muxOffsetSeekBar;

    /**
     * Bar positions span 0..100; the millisecond ranges below are mapped onto them.
     */
    private static final int SEEK_BAR_MIN = 0;
    private static final int SEEK_BAR_MAX = 100;

    private static final int PREROLL_MIN = 0;
    private static final int PREROLL_MAX = 400;

    /**
     * The mux range is 1400 ms wide, so one bar step equals 14 ms; a preroll step equals 4 ms.
     */
    private static final int MUX_MIN = -400;
    private static final int MUX_MAX = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if ( view != null ) {
            // Replaces the preference list's default background with the app's fragment
            // background.
            view.setBackgroundColor(getResources().getColor(R.color.fragments_background, null));
        }

        return view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_fragment_audio_settings, rootKey);
        m_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        setPrerollSeekBar();
        setMuxOffSetSeekBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setPreferenceDividers();
    }

    @Override
    public void onResume() {
        super.onResume();
        createToolbar();
        updateSummaries();
    }

    /**
     * Looks up a preference by the string resource holding its key, so callers pass R.string ids;
     * the result is null when the XML has no such key, which both setup methods check.
     */
    private Preference findPreference(int prefId) {
        String prefKey = getResources().getString(prefId);
        return getPreferenceManager().findPreference(prefKey);
    }

    private void createToolbar() {
        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        if (toolbar != null) {

            TextView toolbarTitle = toolbar.findViewById(R.id.custom_toolbar_title);
            toolbarTitle.setText(R.string.audio_settings);

            TextView toolbarButton = toolbar.findViewById(R.id.custom_toolbar_text_button);
            toolbarButton.setVisibility(View.GONE);

            MainActivity.getInstance().getSupportActionBar().show();
        }
    }

    /**
     * The divider is added only when the drawable resolves; otherwise the list keeps its default
     * dividers.
     */
    private void setPreferenceDividers() {
        RecyclerView recyclerView = getListView();
        Drawable drawable = ContextCompat.getDrawable(MainActivity.getInstance(), R.drawable.item_divider);
        if (drawable != null) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(drawable);
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    private void setPrerollSeekBar() {
        m_prerollSeekBar = (SeekBarPreference) findPreference(R.string.pref_key_audio_preroll);
        if ( m_prerollSeekBar != null ) {
            int prerollMs = m_preferences.getInt(WLServiceAudioManager.PREF_AUDIO_PREROLL, WLServiceAudioManager.DEFAULT_AUDIO_PREROLL);
            // A stored 200 ms gives bar position 200 * 100 / 400 = 50; integer division floors
            // values that fall between steps.
            m_prerollSeekBar.setValue((prerollMs + PREROLL_MIN) * SEEK_BAR_MAX / (PREROLL_MAX + PREROLL_MIN));
            m_prerollSeekBar.setSummary(prerollMs + " ms");

            m_prerollSeekBar.setOnPreferenceChangeListener(new SeekBarPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Bar position 25 becomes 25 * 400 / 100 = 100 ms, which is shown and stored.
                    int value = (int) newValue * (PREROLL_MAX + PREROLL_MIN) / SEEK_BAR_MAX - PREROLL_MIN;

                    if (value < PREROLL_MIN) {
                        m_prerollSeekBar.setValue(SEEK_BAR_MIN);
                    }

                    if ((value + PREROLL_MIN) * SEEK_BAR_MAX / (PREROLL_MAX + PREROLL_MIN) > SEEK_BAR_MAX) {
                        m_prerollSeekBar.setValue(SEEK_BAR_MAX);
                    }

                    m_prerollSeekBar.setSummary(value + " ms");
                    // apply() writes in the background; returning true lets the bar keep its new
                    // position.
                    m_preferences.edit().putInt(WLServiceAudioManager.PREF_AUDIO_PREROLL, value).apply();
                    return true;
                }
            });
        }
    }

    private void setMuxOffSetSeekBar() {
        m_muxOffsetSeekBar = (SeekBarPreference) findPreference(R.string.pref_key_video_mux_offset);
        if ( m_muxOffsetSeekBar != null ) {
            // No summary is set here; updateSummaries in onResume shows the stored value.
            int muxOffset = m_preferences.getInt(WLServiceAudioManager.PREF_VIDEO_MUX_OFFSET, WLServiceAudioManager.DEFAULT_VIDEO_MUX_OFFSET);
            // Adds 400 so the range starts at zero: a stored 0 ms gives (0 + 400) * 100 / 1400 =
            // 28 after flooring.
            m_muxOffsetSeekBar.setValue((muxOffset + Math.abs(MUX_MIN) ) * SEEK_BAR_MAX / (MUX_MAX + Math.abs(MUX_MIN)));

            m_muxOffsetSeekBar.setOnPreferenceChangeListener(new SeekBarPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Bar 28 maps back to 28 * 1400 / 100 - 400 = -8 ms, so every value saved from
                    // the bar is -400 plus a multiple of 14.
                    int value = ((int) newValue) * (MUX_MAX + Math.abs(MUX_MIN)) / SEEK_BAR_MAX - Math.abs(MUX_MIN);

                    if (value < MUX_MIN) {
                        m_muxOffsetSeekBar.setValue(SEEK_BAR_MIN);
                    }

                    if ((value - Math.abs(MUX_MIN)) * SEEK_BAR_MAX / (MUX_MAX + Math.abs(MUX_MIN)) > SEEK_BAR_MAX) {
                        m_muxOffsetSeekBar.setValue(SEEK_BAR_MAX);
                    }

                    m_muxOffsetSeekBar.setSummary(value + " ms");
                    m_preferences.edit().putInt(WLServiceAudioManager.PREF_VIDEO_MUX_OFFSET, value).apply();
                    return true;
                }
            });
        }
    }

    /**
     * Re-reads both stored values so the summaries match storage each time the screen resumes.
     */
    private void updateSummaries() {
        if ( m_prerollSeekBar != null ) {
            int prerollMs = m_preferences.getInt(WLServiceAudioManager.PREF_AUDIO_PREROLL, WLServiceAudioManager.DEFAULT_AUDIO_PREROLL);
            m_prerollSeekBar.setSummary(prerollMs + " ms");
        }

        if ( m_muxOffsetSeekBar != null ) {
            int muxOffset = m_preferences.getInt(WLServiceAudioManager.PREF_VIDEO_MUX_OFFSET, WLServiceAudioManager.DEFAULT_VIDEO_MUX_OFFSET);
            m_muxOffsetSeekBar.setSummary(muxOffset + " ms");
        }
    }
}
