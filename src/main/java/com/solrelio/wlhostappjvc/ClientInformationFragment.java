/*
 * Shows a menu of client information screens as a list, where each row has a label and a
 * navigation destination id, and tapping a row navigates to that destination. onCreateView
 * inflates the layout, sets the activity toolbar title, wires a RecyclerView to the inner adapter
 * and then fills m_itemList. The adapter reads that same list by position. onDestroyView empties
 * it, so the next view creation starts again from an empty list.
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

import java.util.ArrayList;
import java.util.List;

public class ClientInformationFragment extends Fragment {

    public static final String TAG = "ClientInformationFragment";
    /**
     * Menu rows as (label text, navigation destination id) pairs. registerFragments appends to it
     * and the adapter reads it by position.
     */
    private final List<Pair<String, Integer>> m_itemList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_client_information, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);

        // Update the custom toolbar title
        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        // The toolbar belongs to the activity, so its title is set and the action bar shown only
        // when the activity layout has one.
        if (toolbar != null) {
            TextView title = toolbar.findViewById(R.id.custom_toolbar_title);
            title.setText(R.string.client_information);
            MainActivity.getInstance().getSupportActionBar().show();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                                                                        MainActivity.getInstance().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is attached while m_itemList is still empty. registerFragments fills it
        // before this method returns and ahead of the first layout, so no change notification is
        // sent.
        RecyclerView.Adapter adapter = new CustomRecyclerAdapter();
        recyclerView.setAdapter(adapter);

        // Initialize custom item divider drawable.
        Drawable divider = ContextCompat.getDrawable(MainActivity.getInstance(),
                                                     R.drawable.item_divider);

        if (divider != null) {
            // Enable the divider item decoration to the RecyclerView.
            DividerItemDecoration itemDecoration = new DividerItemDecoration(
                                                        recyclerView.getContext(), layoutManager.getOrientation());
            itemDecoration.setDrawable(divider);
            recyclerView.addItemDecoration(itemDecoration);
        }

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        registerFragments();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // registerFragments appends seven pairs on every onCreateView, so clearing here keeps a
        // recreated view from listing each row twice.
        m_itemList.clear();
    }

    /** Register the client information fragment menu options. */
    private void registerFragments() {
        // Labels are resolved to plain strings once here. The order of the adds below is the order
        // of the rows on screen.
        Resources res = MainActivity.getInstance().getResources();

        m_itemList.add(new Pair<>(res.getString(R.string.client_identity),
                        R.id.clientIdentityFragment));

        m_itemList.add(new Pair<>(res.getString(R.string.client_features),
                        R.id.clientFeaturesFragment));

        m_itemList.add(new Pair<>(res.getString(R.string.client_display_resolution),
                        R.id.clientDisplayResolutionFragment));

        m_itemList.add(new Pair<>(res.getString(R.string.compatibility),
                        R.id.compatibilityFragment));

        m_itemList.add(new Pair<>(res.getString(R.string.ping_info),
                R.id.pingCmdInfoFragment));

        m_itemList.add(new Pair<>(res.getString(R.string.encoder_settings),
                R.id.encoderSettingsFragment));

        m_itemList.add(new Pair<>(res.getString(R.string.driver_distraction),
                R.id.driverRestrictionFragment));
    }


    private static class CustomViewHolder extends RecyclerView.ViewHolder {
        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void setItemText(String text) {
            TextView tv = itemView.findViewById(R.id.tvLabel);
            tv.setText(text);
        }
    }

    private class CustomRecyclerAdapter extends RecyclerView.Adapter<CustomViewHolder> {

        private CustomRecyclerAdapter() {
        }

        @NonNull
        @Override
        public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.base_menu_item, parent, false
            );
            return new CustomViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

            // Skips a position past the list end or a null pair. A recycled row then keeps its
            // earlier text and listener, and only a warning is logged.
            if (position < m_itemList.size() && m_itemList.get(position) != null) {
                holder.setItemText(m_itemList.get(position).first);
                // The listener finds the NavController from the clicked view and navigates to the
                // pair's destination id.
                holder.itemView.setOnClickListener(
                        Navigation.createNavigateOnClickListener(m_itemList.get(position).second));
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
