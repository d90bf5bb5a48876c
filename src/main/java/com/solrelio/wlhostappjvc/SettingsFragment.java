/*
 * Builds the top-level settings menu as a RecyclerView list of labelled rows, each tied to a
 * navigation destination ID. onCreateView sets up the toolbar and the list, then registerFragments
 * fills m_itemList with label/destination pairs. The inner adapter reads that same list to draw
 * rows and to navigate when a row is clicked. The cast row appears only when the application
 * catalog contains a cast app. MainActivity.getInstance() must return an instance both when this
 * fragment is constructed and when its view is built.
 */
package com.solrelio.wlhostappjvc;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings Fragment
 */
public class SettingsFragment extends Fragment {

    public static final String TAG = "SettingsFragment";

    //Recycler view vars
    private List<Pair<String, Integer>> m_itemList;
    /**
     * One adapter per fragment instance; it reads m_itemList through the outer fragment rather
     * than keeping its own copy.
     */
    private CustomRecyclerAdapter m_customRecyclerAdapter = new CustomRecyclerAdapter();
    /**
     * Resolved at construction, so MainActivity must already have an instance before this fragment
     * is built.
     */
    private Resources m_resources = MainActivity.getInstance().getResources();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view_settings);
        // A new list is made on every view creation, so coming back to this screen does not
        // duplicate rows.
        m_itemList = new ArrayList<>();
        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        // The shared toolbar is retitled and its text button hidden while this screen shows;
        // without a toolbar these steps are skipped.
        if (toolbar != null) {
            ((TextView) toolbar.findViewById(R.id.custom_toolbar_title)).setText(R.string.settings);
            toolbar.findViewById(R.id.custom_toolbar_text_button).setVisibility(View.GONE);
            MainActivity.getInstance().getSupportActionBar().show();
        }
        LinearLayoutManager lm = new LinearLayoutManager(MainActivity.getInstance().getApplicationContext());
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(m_customRecyclerAdapter);
        Drawable dividerDrawable = ContextCompat.getDrawable(MainActivity.getInstance(), R.drawable.item_divider);
        // Without the divider drawable the list simply has no separators.
        if(dividerDrawable != null) {
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), lm.getOrientation());
                dividerItemDecoration.setDrawable(dividerDrawable);
                recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Filled after the adapter is attached but before the view is returned, so the first
        // layout pass already sees every row without a change notification.
        registerFragments();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // m_itemList is only created in onCreateView, so it is null if no view was ever created.
        if (m_itemList != null) {
            m_itemList.clear();
        }
    }

    /**
     * Row order is fixed: the optional cast row first, then keyboards, FAQ and about.
     */
    private void registerFragments(){
        //Check if weblink cast item has been registered as an available app
        if (checkForMirrorApp()){
            m_itemList.add(new Pair<>(m_resources.getString(R.string.weblink_cast), R.id.WLCastSettingsFragment));
        }
        m_itemList.add(new Pair<>(m_resources.getString(R.string.keyboards), R.id.keyboardsFragment));
        m_itemList.add(new Pair<>(m_resources.getString(R.string.faq), R.id.faqFragment));
        m_itemList.add(new Pair<>(m_resources.getString(R.string.about), R.id.aboutNavigation));
    }

    /**
     * Check if mirror item has been registered as an available application
     *
     * @return true if app is found, otherwise return false
     */
    private boolean checkForMirrorApp(){
        // Stops at the first cast app found; an empty catalog returns false.
        for (WLApplication app : WLHost.getInstance().getAppManager().getApplicationCatalog()) {
            if (app.isCastApp()){
                return true;
            }
        }
        return false;
    }

    /**
     * Custom View Holder to hold a base_menu_item layout
     */
    private static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        public CustomViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Set item text
         * @param text item text
         */
        public void setItemText(String text){
            ((TextView) itemView.findViewById(R.id.tvLabel)).setText(text);
        }
    }

    /**
     * Non-static inner class so that it can read the fragment's m_itemList.
     */
    private class CustomRecyclerAdapter extends RecyclerView.Adapter<CustomViewHolder>
    {
        @NonNull
        @Override
        public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.base_menu_item, parent, false);
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
            // Guards against a position past the end of the list or a null entry; such a row keeps
            // the text and click handler its reused holder already had, and a warning is logged.
            if (position < m_itemList.size() && m_itemList.get(position) != null) {
                holder.setItemText(m_itemList.get(position).first);
                // A click navigates to the pair's second value, an ID in the navigation graph.
                holder.itemView.setOnClickListener(Navigation.createNavigateOnClickListener(m_itemList.get(position).second));
            } else {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Fail to load selected fragment");
            }
        }

        @Override
        public int getItemCount() {
            return m_itemList.size();
        }
    }
}
