package com.solrelio.wlhostappjvc;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelio.weblink.core.authentication.DeviceIdentity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists the fields of the device identity. The fields are loaded off the main thread,
 * and the screen then shows either the list or an error text, never both.
 */
public class ClientIdentityFragment extends Fragment {

    // Identity list variables
    private IdentityAdapter m_identityAdapter;
    private RecyclerView m_rvIdentity;
    private TextView m_tvIdentityError;

    // Background task for the identity items
    private GetIdentityItemsTask m_getIdentityTask;

    /**
     * An interface to receive the identity item list task result after
     * the background task has finished.
     */
    protected interface GetIdentityItemListTaskResult {
        /**
         * Called if the task was successful, passing the identity item list as argument.
         * @param identityItems the identity items
         */
        void onGetIdentityItemsSuccess(List<ClientIdentityFragment.IdentityItem> identityItems);

        /** Called if there was an error creating the identity item list. */
        void onGetDeviceIdentityError();
    }

    // An instance of the task results interface to receive the task result after it has finished.
    private final GetIdentityItemListTaskResult m_getIdentityItemListTaskResult = new GetIdentityItemListTaskResult() {
        // Called from onPostExecute, which AsyncTask runs on the main thread, so views can be
        // touched directly.
        @Override
        public void onGetIdentityItemsSuccess(List<ClientIdentityFragment.IdentityItem> identityItems) {
            updateIdentityItems(identityItems);
        }

        @Override
        public void onGetDeviceIdentityError() {
            displayIdentityErrorMessage();
        }
    };

    /**
     * Order matters here: the error view and the recycler view must be cached before the task
     * starts, because the task's result callbacks use both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_client_identity, container, false);

        // Update the custom toolbar title
        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        // If the host activity has no toolbar, the title is left as it is and the action bar is
        // not shown.
        if (toolbar != null) {
            TextView title = toolbar.findViewById(R.id.custom_toolbar_title);
            title.setText(R.string.client_identity);
            MainActivity.getInstance().getSupportActionBar().show();
        }

        // Keep a cached reference to the identity error text view
        m_tvIdentityError = v.findViewById(R.id.tvIdentityError);

        // Keep a cached reference to the RecyclerView and set it up
        setupRecyclerView(v);

        // Create and execute the get identity information task.
        executeGetIdentityTask();

        return v;
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute. Cancelling here keeps
        // the result callbacks from touching views that are being destroyed.
        cancelGetIdentityTask();
        super.onDestroyView();
    }



    /** Keep a cached reference to the identity recycler view and set it up. */
    private void setupRecyclerView(View v) {

        // Initialize the recycler view
        m_rvIdentity = v.findViewById(R.id.rvIdentityContent);

        // Setup the RecyclerView
        m_rvIdentity.setHasFixedSize(true);

        // Kept in a local because its orientation also sets the direction of the divider
        // decoration below.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        m_rvIdentity.setLayoutManager(layoutManager);

        // Set the client identity adapter to the RecyclerView.
        m_identityAdapter = new IdentityAdapter();
        // Stable ids come from getItemId, which returns the label resource id. Each label may
        // appear at most once in the list.
        m_identityAdapter.setHasStableIds(true);
        m_rvIdentity.setAdapter(m_identityAdapter);

        // Initialize divider drawable.
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.item_divider);

        // If the drawable can't be resolved, rows are shown without dividers.
        if (divider != null) {
            // Enable the divider item decoration to the RecyclerView.
            DividerItemDecoration itemDecoration = new DividerItemDecoration(
                    m_rvIdentity.getContext(), layoutManager.getOrientation());
            itemDecoration.setDrawable(divider);
            m_rvIdentity.addItemDecoration(itemDecoration);
        }

        m_rvIdentity.setItemAnimator(new DefaultItemAnimator());
    }

    /** Cancel any active task, then create and execute a get device identity information task. */
    private void executeGetIdentityTask() {
        // Any earlier task is cancelled first, so only the newest task delivers a result to the
        // views.
        cancelGetIdentityTask();

        m_getIdentityTask = new GetIdentityItemsTask(m_getIdentityItemListTaskResult);
        m_getIdentityTask.execute();
    }

    /** Cancel the connected client identity task if active. */
    private void cancelGetIdentityTask() {
        // Cancelling a task that has already finished or been cancelled just returns false.
        if (m_getIdentityTask != null)
            m_getIdentityTask.cancel(true);
    }

    /**
     * Update the identity items.
     *
     * @param identityItemList a list of identity items
     */
    private void updateIdentityItems(List<ClientIdentityFragment.IdentityItem> identityItemList) {
        // Toggle the views visibility. The identity list should be visible and the identity error view should be hidden.
        toggleViewsVisibility(false);

        // Update the identity adapter identity list with the values received.
        m_identityAdapter.setIdentityItemList(identityItemList);
    }

    /** Toggle the views visibility. The identity error view should be visible and the identity list should be hidden. */
    private void displayIdentityErrorMessage() {
        // Toggle the views visibility. The identity error view should be visible and the identity list should be hidden.
        toggleViewsVisibility(true);

        // If there's one of more items on our adapter, clear them.
        if (m_identityAdapter.clearIdentityList()) {
            // A full refresh is requested only when rows were actually removed. An already empty
            // list needs no redraw.
            m_identityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggle the views visibility.
     *
     * @param isError if true, the identity error view should be visible and the identity recycler view should be hidden
     */
    private void toggleViewsVisibility(boolean isError) {
        // Visibility is set only when it differs from the current value.
        if (isError) {
            // The identity error view should be visible.
            if (m_tvIdentityError.getVisibility() != View.VISIBLE)
                m_tvIdentityError.setVisibility(View.VISIBLE);

            // Hide the identity recycler view.
            if (m_rvIdentity.getVisibility() != View.GONE)
                m_rvIdentity.setVisibility(View.GONE);
        } else {
            // Hide the identity error
            if (m_tvIdentityError.getVisibility() != View.GONE)
                m_tvIdentityError.setVisibility(View.GONE);

            // The identity recycler view should be visible.
            if (m_rvIdentity.getVisibility() != View.VISIBLE)
                m_rvIdentity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An identity item is composed of a label string resource id, a detail text
     * and a flag telling whether the item is mandatory.
     */
    protected class IdentityItem {
        /**
         * A string resource id that also serves as the row's stable id. 0 means no label text is
         * set.
         */
        private final int m_label;
        private final String m_detail;
        private final boolean m_isMandatory;

        /**
         * Items built with this constructor are optional, so an empty detail is shown as empty
         * rather than missing.
         */
        protected IdentityItem(int label, String detail) {
            this.m_label = label;
            this.m_detail = detail;
            this.m_isMandatory = false;
        }

        protected IdentityItem(int label, String detail, boolean isMandatory) {
            this.m_label = label;
            this.m_detail = detail;
            this.m_isMandatory = isMandatory;
        }

        /** Return the identity label text id. */
        public int getLabel() {
            return m_label;
        }

        /** Return the detail text. */
        public String getDetail() {
            return m_detail;
        }

        /** Return true if this identity item is mandatory. False otherwise. */
        public boolean isMandatory() {
            return m_isMandatory;
        }
    }

    /** A recycler view adapter for the identity rows. */
    protected class IdentityAdapter extends RecyclerView.Adapter<IdentityViewHolder> {

        // The identity item list passed in setIdentityItemList(...).
        private final List<ClientIdentityFragment.IdentityItem> m_identityItemList = new ArrayList<>();

        @NonNull
        @Override
        public IdentityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_client_identity_row, parent, false);
            return new IdentityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull IdentityViewHolder holder, int position) {
            // Recycle the identity view holder.
            ClientIdentityFragment.IdentityItem identityItem = m_identityItemList.get(position);
            holder.setIdentityLabelText(identityItem.getLabel());
            holder.setIdentityDetailTextAndColor(identityItem.getDetail(), identityItem.isMandatory());
        }

        @Override
        public int getItemCount() {
            return m_identityItemList.size();
        }

        @Override
        public long getItemId(int position) {
            // The label resource id doubles as the row id. Two items with the same label would
            // share an id, which stable ids don't allow.
            return m_identityItemList.get(position).getLabel();
        }

        /** Set the identity item list. */
        public void setIdentityItemList(List<ClientIdentityFragment.IdentityItem> identityItemList) {
            // Bail if the list is null.
            if (identityItemList == null)
                return;

            // Clearing first makes the new list replace the old one rather than append to it.
            // Example: 13 old rows and an empty new list gives a clear plus a notify. Empty before
            // and after gives no notify. A null list returns early and keeps the old rows.
            boolean has_changes = clearIdentityList();

            // Update the identity item list with the items passed in this method.
            if (!identityItemList.isEmpty()) {
                m_identityItemList.addAll(identityItemList);
                has_changes = true;
            }

            // If anything changed, notify.
            if (has_changes) {
                notifyDataSetChanged();
            }
        }

        /** Clear the identity items. Returns true if the list was not empty. */
        public boolean clearIdentityList() {
            // Reports whether anything was removed, so the caller decides whether to notify.
            if (!m_identityItemList.isEmpty()) {
                m_identityItemList.clear();
                return true;
            }

            return false;
        }

    }

    /** A recycler view holder for the identity rows. */
    protected class IdentityViewHolder extends RecyclerView.ViewHolder {
        private final TextView m_tvIdentityLabel, m_tvIdentityDetail;

        protected IdentityViewHolder(View itemView) {
            super(itemView);
            m_tvIdentityLabel = itemView.findViewById(R.id.tvIdentityLabel);
            m_tvIdentityDetail = itemView.findViewById(R.id.tvIdentityDetail);
        }

        /** Set the identity label text from a string resource id, if it is not 0. */
        public void setIdentityLabelText(int labelResId) {
            // An id of 0 is treated as having no label, and the view's current text is kept.
            if (labelResId != 0)
                m_tvIdentityLabel.setText(labelResId);
        }

        /**
         * Set the identity text and text color.
         * If the value text is empty the detail depends on it being mandatory or not.
         * If it is mandatory, the text for missing will be used with the invalid color.
         * Otherwise, the text for empty will be used with the valid color.
         */
        public void setIdentityDetailTextAndColor(String detail, boolean isMandatory) {
            // TextUtils.isEmpty treats null and "" alike, so both count as missing or empty.
            if (TextUtils.isEmpty(detail)) {
                if (isMandatory) {
                    // A mandatory value is missing.
                    m_tvIdentityDetail.setText(R.string.fragment_client_identity_missing);
                    // getResources() belongs to the enclosing fragment, so binding requires the
                    // fragment to be attached.
                    m_tvIdentityDetail.setTextColor(getResources().getColor(R.color.item_row_detail_color_invalid));
                } else {
                    // The value is empty but it is not mandatory.
                    m_tvIdentityDetail.setText(R.string.fragment_client_identity_empty);
                    m_tvIdentityDetail.setTextColor(getResources().getColor(R.color.item_row_detail_color_valid));
                }
            } else {
                // Show the detail text with the valid color.
                m_tvIdentityDetail.setText(detail);
                m_tvIdentityDetail.setTextColor(getResources().getColor(R.color.item_row_detail_color_valid));
            }
        }
    }

    /**
     * Builds the identity rows on a background thread and hands them to the callback on the main
     * thread. A null result means no device identity was available and is reported as an error. A
     * list counts as success even if every detail in it is empty.
     */
    protected class GetIdentityItemsTask extends AsyncTask<Void, Void, List<IdentityItem>> {
        private final GetIdentityItemListTaskResult m_callback;

        protected GetIdentityItemsTask(GetIdentityItemListTaskResult callback) {
            m_callback = callback;
        }

        @Override
        protected List<IdentityItem> doInBackground(Void... voids) {
            // Runs on a background thread; no views may be touched here.
            DeviceIdentity deviceIdentity = WLHostAppUtils.getDeviceIdentity();
            if (deviceIdentity == null)
                return null;

            return getIdentityItems(deviceIdentity);
        }

        @Override
        protected void onPostExecute(List<IdentityItem> identityItems) {
            // Without a callback the result is dropped.
            if (m_callback == null)
                return;

            if (identityItems == null) {
                m_callback.onGetDeviceIdentityError();
            } else {
                m_callback.onGetIdentityItemsSuccess(identityItems);
            }
        }

        /**
         * The list order is the display order. There are 13 rows, 6 of them mandatory: system id,
         * English display name, manufacturer, model, country codes and SDK version. When one of
         * those is empty, it is shown as missing in the invalid color.
         */
        protected List<IdentityItem> getIdentityItems(DeviceIdentity deviceIdentity) {
            // Build the identity item list from the device identity.
            List<IdentityItem> identityItemList = new ArrayList<>();

            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_system_id,
                            deviceIdentity.getSystemId(), true));
            identityItemList.add(new ClientIdentityFragment.IdentityItem(R.string.fragment_client_identity_display_name_en_lang,
                            deviceIdentity.getDisplayNameEn(), true));
            identityItemList.add(new ClientIdentityFragment.IdentityItem(R.string.fragment_client_identity_display_name_multi_lang,
                            deviceIdentity.getDisplayNameMultiLanguage()));
            identityItemList.add(new ClientIdentityFragment.IdentityItem(R.string.fragment_client_identity_manufacturer,
                            deviceIdentity.getManufacturer(), true));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_model,
                            deviceIdentity.getModel(), true));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_country_codes,
                            deviceIdentity.getCountryCodes(), true));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_serial_number,
                            deviceIdentity.getSerialNumber()));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_os,
                            deviceIdentity.getOs()));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_os_version,
                            deviceIdentity.getOsVerison()));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_application,
                            deviceIdentity.getApplication()));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_application_vendor,
                            deviceIdentity.getApplicationVendor()));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_app_version,
                            deviceIdentity.getAppVersion()));
            identityItemList.add(new IdentityItem(R.string.fragment_client_identity_wl_sdk_version,
                            deviceIdentity.getWLSDKVersion(), true));

            return identityItemList;
        }
    }

}
