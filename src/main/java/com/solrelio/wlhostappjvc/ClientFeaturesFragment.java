/*
 * Lists the client's features as name/value rows parsed from the SDK's client features string,
 * read once when the view is created. The adapter splits that string into parallel name and value
 * arrays that getView reads by position.
 */
package com.solrelio.wlhostappjvc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solrelio.weblink.sdk.WEBLINK;

public class ClientFeaturesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_client_features, container, false);

        ListView featureListView = v.findViewById(R.id.clientFeaturesList);
        // The string is read at view creation; later changes show only after the view is rebuilt.
        CustomAdapter adapter = new CustomAdapter(getActivity(), WEBLINK.getInstanceInternal().getClientFeaturesString());
        featureListView.setAdapter(adapter);

        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView toolbarTitle = toolbar.findViewById(R.id.custom_toolbar_title);
            toolbarTitle.setText(R.string.client_features);

            MainActivity.getInstance().getSupportActionBar().show();
        }

        return v;
    }

    private class CustomAdapter extends BaseAdapter {
        /**
         * Parallel arrays indexed by row; an entry stays null when its part didn't split into
         * exactly a name and a value.
         */
        String[] m_features;
        String[] m_values;
        LayoutInflater m_inflater;

        private CustomAdapter(Activity activity, String clientFeatureMessage) {
            m_inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (clientFeatureMessage != null) {
                // "a=1|b=2" gives rows a/1 and b/2; an empty string still yields one part, and so
                // one blank row.
                String[] splittedMessage = clientFeatureMessage.split("\\|");
                m_features = new String[splittedMessage.length];
                m_values = new String[splittedMessage.length];

                for (int i = 0; i < splittedMessage.length; i++) {
                    // split drops trailing empty strings, so "a=" gives one piece and "a=b=c"
                    // three; both leave that row's name and value null, which TextView shows as
                    // empty text.
                    String[] featureValue = splittedMessage[i].split("=");
                    if (featureValue.length == 2) {
                        m_features[i] = featureValue[0];
                        m_values[i] = featureValue[1];
                    }
                }

            }
        }

        @Override
        public int getCount() {
            // A null message leaves both arrays null, so the list is empty.
            return m_features == null ? 0 : m_features.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call; convertView is not reused.
            View listItem = m_inflater.inflate(R.layout.client_features_list_item, null);
            TextView tvFeatureText = listItem.findViewById(R.id.featureText);
            TextView tvFeatureValue = listItem.findViewById(R.id.featureValue);

            tvFeatureText.setText(m_features[position]);
            tvFeatureValue.setText(m_values[position]);
            return listItem;
        }
    }
}
