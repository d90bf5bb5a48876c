package com.solrelio.wlhostappjvc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * A screen with a title and a text, both string resources given by the navigation graph as the
 * arguments "title" and "text".
 */
public class PageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page, container, false);
        ((TextView) v.findViewById(R.id.page_text)).setText(requireArguments().getInt("text"));
        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.custom_toolbar_title)).setText(requireArguments().getInt("title"));
        toolbar.findViewById(R.id.custom_toolbar_text_button).setVisibility(View.GONE);
        MainActivity.getInstance().getSupportActionBar().show();
        return v;
    }
}
