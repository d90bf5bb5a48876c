/*
 * Shows the application catalog as a list, optionally narrowed to one category passed in the
 * fragment arguments by the categories screen. onCreateView sets up the shared toolbar, builds the
 * inner adapter with that category and observes the view model's catalog LiveData. onViewCreated
 * then pushes the catalog's current value, so the list can fill before the next change arrives.
 * The adapter keeps its own filtered copy of the catalog and notifies its registered list
 * observers after each refresh. Each row offers either an install link or a switch that dispatches
 * an UpdateAppVisibilityRequest through the view model's event dispatcher.
 */
package com.solrelio.wlhostappjvc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.navigation.Navigation;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlhostappjvc.mvc.WLViewModel;
import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlstatemachine.events.view.requests.UpdateAppVisibilityRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Apps View Fragment
 */
public class AppsFragment extends Fragment {
    private static final String TAG = "AppsFragment";
    /**
     * Raw category constant from the arguments, or null when every app is shown; it also decides
     * what the toolbar text button does.
     */
    private String m_category;
    /**
     * Created in onCreateView; both the LiveData observer and onViewCreated feed it through
     * updateList.
     */
    private CustomAdapter m_adapter = null;
    // Specify the layout to use when the fragment is created
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apps, container, false);
        ListView lstView = rootView.findViewById(R.id.listView);

        // The toolbar belongs to the shared MainActivity instance, so each fragment rewrites its
        // title and button when its view is created.
        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView toolbarTitle = toolbar.findViewById(R.id.custom_toolbar_title);
            toolbarTitle.setText(R.string.apps);

            MainActivity.getInstance().getSupportActionBar().show();

            TextView filterButton = toolbar.findViewById(R.id.custom_toolbar_text_button);
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setText(R.string.filter);

            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no category the button opens the category picker; with one, it reopens
                    // this fragment without arguments, which leaves m_category null and shows
                    // every app.
                    if (m_category == null) {
                        // Open the categories list
                        Navigation.findNavController(rootView).navigate(R.id.categoriesFragment);
                    } else {
                        // Show all apps again
                        Navigation.findNavController(rootView).navigate(R.id.appsFragment);
                    }
                }
            });

            if (getArguments() != null) {
                // Holds one of CategoriesFragment's constants such as "Navigation"; the adapter
                // trims and lowercases it before filtering.
                m_category = getArguments().getString(CategoriesFragment.CATEGORY_STRING);
            }

            m_adapter = new CustomAdapter(MainActivity.getInstance(), m_category);
            lstView.setAdapter(m_adapter);

            // When filtered, the button reads "all" and the title shows the localized category
            // name; a value matching none of the four constants gives an empty title.
            if (m_category != null) {
                filterButton.setText(getString(R.string.all));

                toolbarTitle.setText(m_category.equals(CategoriesFragment.NAVIGATION) ? getString(R.string.navigation) :
                                     m_category.equals(CategoriesFragment.MEDIA) ? getString(R.string.media) :
                                     m_category.equals(CategoriesFragment.SOCIAL) ? getString(R.string.social) :
                                     m_category.equals(CategoriesFragment.INFORMATION) ? getString(R.string.information) : "");
            }
        }

        Observer<List<WLApplication>> observer = new Observer<List<WLApplication>>() {
            @Override
            public void onChanged(List<WLApplication> apps) {
                m_adapter.updateList(apps);
            }
        };
        // Bound to the view lifecycle, so updates stop when the view is destroyed even if the
        // fragment itself remains.
        WLViewModel.getInstance().getApplicationCatalogLiveData().observe(getViewLifecycleOwner(), observer);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Reads the catalog's current value directly; it is null until the view model has set one,
        // and the list then stays empty until the observer fires.
        List<WLApplication> apps = WLViewModel.getInstance().getApplicationCatalogLiveData().getValue();
        if (apps != null) {
            m_adapter.updateList(apps);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Minimal ListAdapter that keeps the filtered apps and its own list of DataSetObservers; the
     * ListView reads rows through getCount and getView.
     */
    private class CustomAdapter implements ListAdapter
    {
        /**
         * Filtered snapshot, cleared and refilled only in updateList while holding this adapter's
         * monitor.
         */
        private final List<WLApplication> m_apps = new ArrayList<>();
        LayoutInflater m_inflater;
        private final Activity m_activity;
        private final List<DataSetObserver> m_observers = new ArrayList<>();
        private final String m_category;

        public CustomAdapter(Activity activity, String category) {
            m_activity = activity;
            m_inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // An empty string means no filter; "Navigation" becomes "navigation" so it can match
            // manifest categories, which isFilterOK lowercases too.
            m_category = category == null ? "" : category.trim().toLowerCase();
        }

        /**
         * Rebuilds the filtered list from the full catalog, which must be non-null. The observer
         * list is copied inside the lock and notified outside it, so an observer that registers or
         * unregisters during onChanged does not alter the list being iterated.
         */
        private void updateList(List<WLApplication> apps)
        {
            List<DataSetObserver> observers;
            synchronized (this) {
                m_apps.clear();
                for(WLApplication app : apps) {
                    if (isFilterOK(app.getManifest().getCategory())) {
                        m_apps.add(app);
                    }
                }
                observers = new ArrayList<>(m_observers);
            }

            for(DataSetObserver observer : observers)
            {
                observer.onChanged();
            }
        }

        /**
         * Matches by substring after trimming and lowercasing both sides. With filter
         * "navigation", a manifest category "Map/Navigation" passes; "safety/help" contains none
         * of the filter names, so it is accepted explicitly for "information", "search" or "find".
         */
        private boolean isFilterOK(String category)
        {
            // We accept empty category, so the filter will be ignored
            category = category == null ? "" : category.trim().toLowerCase();

            if (m_category.isEmpty())
            {
                // We will not use filter string at all
                return true;
            }

            // IF the filter string is contained in the app category string, the filter is ok
            if (category.contains(m_category))
            {
                return true;
            }

            // Handle Safety/Help category
            if (category.equals("safety/help"))
            {
                if (m_category.equals("search") || m_category.equals("find") || m_category.equals("information"))
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public synchronized void registerDataSetObserver(DataSetObserver observer) {
            m_observers.add(observer);
        }

        @Override
        public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
            m_observers.remove(observer);
        }

        @Override
        public int getCount() {
            return m_apps.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the WLApplication at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Synchronized with updateList so a row never reads m_apps mid-rebuild. A new row is
         * inflated on every call; convertView is not reused.
         */
        @Override
        public synchronized View getView(int position, View convertView, ViewGroup parent) {
            // Out-of-range positions return null instead of throwing.
            if (position < 0 || position >= m_apps.size())
                return null;

            // Infla el archivo XML del ítem
            View listItem = m_inflater.inflate(R.layout.apps_list_item, null);

            try {
                final WLApplication appInfo = m_apps.get(position);

                TextView tvAppName = listItem.findViewById(R.id.app_name);
                tvAppName.setText(appInfo.getManifest().getName());

                // Category
                TextView tvCategory = listItem.findViewById(R.id.app_category);
                // Unlike isFilterOK, this label lookup is exact and case-sensitive: a manifest
                // value "Social" passes the "social" filter but gets an empty label.
                String category = appInfo.getManifest().getCategory();
                category = category == null ? "" : category;

                // Maps the raw manifest category to a localized label; unknown values and a null
                // category show an empty label.
                tvCategory.setText(
                        category.equals("social") ? getString(R.string.social) :
                        category.equals("media/entertainment") ? getString(R.string.media) :
                        category.equals("map/navigation") ? getString(R.string.navigation) :
                        category.equals("safety/help") ? getString(R.string.information) : "");

                // Version
                String version = appInfo.getVersion();
                if (version != null)
                {
                    TextView tvVersion = listItem.findViewById(R.id.app_version);
                    tvVersion.setText(version);
                }
                else
                {
                    // Without a version, the whole version row is detached from its parent rather
                    // than left blank.
                    View versionLine = listItem.findViewById(R.id.version_line);
                    ((ViewManager)versionLine.getParent()).removeView(versionLine);
                }

                // Icon
                String iconPath = appInfo.getIconLocalPath("round");
                if (iconPath != null)
                {
                    iconPath = iconPath.trim();
                    if (iconPath.length()>0)
                    {
                        ImageView ivAppIcon = listItem.findViewById(R.id.app_icon);
                        // First treats the path as a file on disk; decodeFile yields null when the
                        // file can't be read or decoded.
                        Bitmap bmpIcon = BitmapFactory.decodeFile(iconPath);

                        if (bmpIcon == null)
                        {
                            // Replace any references to asset folder and retrieve the icon from asset
                            iconPath = iconPath.replace("file:///android_asset/", "");

                            AssetManager assetManager = m_activity.getAssets();
                            try (InputStream istr = assetManager.open(iconPath)) {
                                bmpIcon = BitmapFactory.decodeStream(istr);
                            }
                        }

                        // May be null when neither source decodes, which leaves the icon view
                        // without an image.
                        ivAppIcon.setImageBitmap(bmpIcon);
                    }
                }

                SwitchCompat switchCompat = listItem.findViewById(R.id.switchButton);
                TextView tvInstall = listItem.findViewById(R.id.tvInstall);

                // Native apps that can't be activated and aren't client actions get an install
                // link instead of a visibility switch.
                if (appInfo.isNativeApp() && !appInfo.canActivate() && !appInfo.isClientAction()) {
                    // Don't show switch, only install button
                    switchCompat.setVisibility(View.GONE);

                    // If manifest has install URL, the install button opens it
                    String installURL = appInfo.getManifest().getAppInfo().getInstallURL();
                    installURL = installURL == null ? "" : installURL.trim();
                    // A blank or missing URL leaves the install text visible but without a click
                    // handler.
                    if (installURL.length() > 0) {
                        final String installUrl = installURL;

                        tvInstall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(installUrl));
                                startActivity(browserIntent);
                            }
                        });
                    }
                }
                else
                {
                    // Don't show install button, only switch
                    tvInstall.setVisibility(View.GONE);

                    // The initial state is set before the listener is attached, so rendering a row
                    // does not dispatch a visibility request.
                    switchCompat.setChecked(appInfo.isEnabled());
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only sends the toggle as an event; appInfo itself is not changed
                            // here.
                            WLViewModel.getInstance().getEventDispatcher().dispatchEvent(new UpdateAppVisibilityRequest(appInfo.getAppID(), isChecked));
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while filling the row is logged, and the partly filled row is still
                // returned.
                MCSLogger.log(MCSLogger.eError, TAG, "Error", e);
            }

            return listItem;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the same layout, matching getItemViewType's constant 0.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they shift whenever updateList refills the list.
            return false;
        }

        @Override
        public boolean isEmpty() {
            return m_apps.size() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
