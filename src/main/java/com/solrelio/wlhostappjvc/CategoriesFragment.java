/*
 * Shows four category buttons and opens the apps list filtered to the chosen one by passing a
 * category name in the navigation bundle. The constants double as the argument values AppsFragment
 * compares to pick its title and, once trimmed and lowercased, as the substring it looks for in
 * each app's manifest category. The shared toolbar is retitled and its text button hidden while
 * this screen is shown.
 */
package com.solrelio.wlhostappjvc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

public class CategoriesFragment extends Fragment {
    /**
     * Bundle key that AppsFragment reads back; both sides use this constant.
     */
    public static final String CATEGORY_STRING = "category_key";

    // Category options
    protected static final String NAVIGATION = "Navigation";
    protected static final String MEDIA = "Media";
    protected static final String SOCIAL = "Social";
    /**
     * Filters on "information", which AppsFragment also accepts for the "safety/help" manifest
     * category.
     */
    protected static final String INFORMATION = "Information";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        if (toolbar != null) {

            TextView toolbarTitle = toolbar.findViewById(R.id.custom_toolbar_title);
            toolbarTitle.setText(R.string.categories);

            TextView filterButton = toolbar.findViewById(R.id.custom_toolbar_text_button);
            filterButton.setVisibility(View.GONE);

            MainActivity.getInstance().getSupportActionBar().show();
        }

        v.findViewById(R.id.btnNavigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategorySelected(NAVIGATION, v);
            }
        });
        v.findViewById(R.id.btnMedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategorySelected(MEDIA, v);
            }
        });
        // The search button selects the information category.
        v.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategorySelected(INFORMATION, v);
            }
        });
        v.findViewById(R.id.btnSocial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategorySelected(SOCIAL, v);
            }
        });

        return v;
    }

    protected void onCategorySelected(String category, View view) {
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_STRING, category);
        // Opens the apps destination with the bundle as its arguments.
        Navigation.findNavController(view).navigate(R.id.appsFragment, bundle);
    }
}
