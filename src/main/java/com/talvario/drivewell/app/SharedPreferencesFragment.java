/*
 * Shows a fixed set of boolean shared-preference flags as a list of labelled switches and writes
 * each toggle back to preferences. onActivityCreated reads every listed key (missing keys read as
 * true) into a map and hands it to SharedPreferenceAdapter. The adapter copies the map's entries
 * into a list and binds one row per entry. Flipping a switch updates both the entry and the stored
 * preference, so rows rebound later show the new state.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the user sharedPreferences in a list.
 */
public class SharedPreferencesFragment extends DwFragment {
    public static final String TAG = "SharedPreferencesFragment";

    /**
     * Only keys listed in this initializer appear on the screen; a flag not listed here cannot be
     * viewed or changed.
     */
    public List<String> sSharedPreferencesKeys = new ArrayList<String>() {
        {
            add("PREF_SHOULD_SHOW_WELCOME_DIALOG");
            add("PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG");
            add("PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG");
            add("PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG");
            add("PREF_IS_USER_FIRST_SESSION");
            add("PREF_KEY_SHOULD_SHOW_TRIP_LABEL_TIP_DIALOG");
        }
    };

    public SharedPreferenceAdapter mAdapter;

    public HashMap<String, Boolean> mSharedPreferences;

    public ListView mListView;

    public static SharedPreferencesFragment newInstance() {
        SharedPreferencesFragment fragment = new SharedPreferencesFragment();
        CLog.v(TAG, "SharedPreferencesFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_shared_preferences;
        mTitleResId = R.string.menu_shared_preferences;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        mSharedPreferences = new HashMap<>();

        for (String key : sSharedPreferencesKeys) {
            // A key never written reads as true, so a fresh install shows every switch on.
            Boolean value = Sp.getBooleanPreference(Sp.get(), key, true);
            mSharedPreferences.put(key, value);
        }

        mListView = (ListView) mFragmentView.findViewById(R.id.shared_preferences_list);

        // The rows follow the HashMap's iteration order, not the order of the key list above.
        mAdapter = new SharedPreferenceAdapter(mActivity, mSharedPreferences);
        mListView.setAdapter(mAdapter);
    }

    public class SharedPreferenceAdapter extends BaseAdapter {
        public ArrayList mData;
        public Context mContext;

        public SharedPreferenceAdapter(Context context, HashMap<String, Boolean> sharedPreferences) {
            mContext = context;
            mData = new ArrayList();
            // The list holds the map's own entry objects, so a later setValue on an entry also
            // changes mSharedPreferences.
            mData.addAll(sharedPreferences.entrySet());
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Map.Entry<String, Boolean> getItem(int position) {
            // Unchecked cast from the raw list; it is sound only because the constructor adds
            // nothing but String-to-Boolean entries.
            return (Map.Entry) mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the data never changes size after construction.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is, so every field and listener below must be set
            // again on each bind.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.shared_preference_item, parent, false);
            }
            final Map.Entry<String, Boolean> item = getItem(position);
            TextView key = (TextView) v.findViewById(R.id.shared_preference_key);
            final Switch value = (Switch) v.findViewById(R.id.shared_preference_value);
            key.setText(item.getKey());
            // Unboxing: a null value here would throw, but every value comes from
            // getBooleanPreference with the default true.
            value.setChecked(item.getValue());

            // A new listener is set on each bind, replacing the one a recycled row had for its
            // earlier entry.
            value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isChecked already holds the toggled state when the click fires; updating the
                    // entry keeps later rebinds in step, and apply writes the preference
                    // asynchronously.
                    item.setValue(value.isChecked());
                    Sp.get().edit()
                            .putBoolean(item.getKey(), value.isChecked())
                            .apply();
                }
            });
            return v;
        }
    }
}
