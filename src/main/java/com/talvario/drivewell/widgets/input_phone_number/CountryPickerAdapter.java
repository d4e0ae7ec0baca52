/*
 * Feeds the country picker's RecyclerView with two fixed rows followed by the country list.
 * Position 0 is a search box, position 1 is the current country, and every later position maps to
 * countries index position minus ADDITIONAL_ITEMS. getItemViewType picks the row kind by position,
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. getGroupName
 * expects the list sorted by name, since it shows a letter header only where the first letter
 * changes. Clicks and search text go to a CountryPickerListener, and showCountries swaps the list
 * and redraws every row.
 */
package com.talvario.drivewell.widgets.input_phone_number;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;

import java.util.ArrayList;

public class CountryPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<Country> countries;
    public final Country currentCountry;
    public final LayoutInflater inflater;
    public final CountryPickerListener listener;

    /**
     * Number of rows before the first country (the search row and the current-country row);
     * getItemCount and onBindViewHolder both offset by it.
     */
    public static final int ADDITIONAL_ITEMS = 2;
    public static final int SEARCH_VIEW_TYPE = 100;
    public static final int CURRENT_COUNTRY_VIEW_TYPE = 200;
    public static final int COUNTRY_VIEW_TYPE = 300;

    static class CountryPickerViewHolder extends RecyclerView.ViewHolder {
        public final TextView countryName;
        public final TextView countryCode;
        public final TextView groupNameView;
        public final View dividerLong;
        public final View dividerShort;

        public CountryPickerViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.countryName);
            countryCode = itemView.findViewById(R.id.countryCode);
            groupNameView = itemView.findViewById(R.id.groupName);
            dividerLong = itemView.findViewById(R.id.dividerLong);
            dividerShort = itemView.findViewById(R.id.dividerShort);
        }

        /**
         * A non-null groupName starts a new letter section, so the header and long divider show;
         * otherwise the header is hidden and the short divider is used. The click listener is set
         * on every bind so a recycled row reports its new country.
         */
        public void bind(Country country, String groupName, CountryPickerListener clickListener) {
            if (groupName == null) {
                groupNameView.setVisibility(View.GONE);
                dividerLong.setVisibility(View.GONE);
                dividerShort.setVisibility(View.VISIBLE);
            } else {
                groupNameView.setVisibility(View.VISIBLE);
                groupNameView.setText(groupName);
                dividerLong.setVisibility(View.VISIBLE);
                dividerShort.setVisibility(View.GONE);
            }
            countryName.setText(country.name);
            countryCode.setText(new StringBuilder("+").append(country.countryCode).toString());
            itemView.setOnClickListener(v -> clickListener.onCountrySelected(country));
        }
    }

    static class CurrentCountryViewHolder extends RecyclerView.ViewHolder {
        public final TextView countryName;
        public final TextView countryCode;

        public CurrentCountryViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.countryName);
            countryCode = itemView.findViewById(R.id.countryCode);
        }

        public void bind(Country country, CountryPickerListener clickListener) {
            countryName.setText(country.name);
            countryCode.setText(new StringBuilder("+").append(country.countryCode).toString());
            // Tapping the current country does not pass it back; the listener is only told to
            // close. A null listener is ignored.
            itemView.setOnClickListener(v -> {
                if(clickListener != null) {
                    clickListener.onCurrentCountrySelected();
                }
            });
        }
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder {
        public final EditText search;
        public final ImageView searchIcon;
        private TextWatcher textWatcher;

        public SearchViewHolder(View itemView) {
            super(itemView);
            search = itemView.findViewById(R.id.search);
            searchIcon = itemView.findViewById(R.id.searchIcon);
        }

        /**
         * The clear icon appears only while the field holds text, both here and on every change
         * below.
         */
        public void bind(CountryPickerListener listener) {
            if(search.getText().toString().isEmpty()) {
                searchIcon.setImageResource(0);
            } else {
                searchIcon.setImageResource(R.drawable.ic_baseline_close);
            }
            // Without removing the old watcher, each rebind of this holder would stack another
            // one, and every keystroke would run the search once per bind.
            if (textWatcher != null) {
                search.removeTextChangedListener(textWatcher);
            }
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke re-filters through the listener, which replaces the
                    // adapter's list and calls notifyDataSetChanged.
                    listener.onSearch(s.toString());
                    if(s.toString().isEmpty()) {
                        searchIcon.setImageResource(0);
                    } else {
                        searchIcon.setImageResource(R.drawable.ic_baseline_close);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            search.addTextChangedListener(textWatcher);
            // Clearing the text fires onTextChanged with an empty string, which restores the full
            // list and hides the icon.
            searchIcon.setOnClickListener(v -> search.setText(""));
        }
    }

    public CountryPickerAdapter(Context context, ArrayList<Country> countries, Country currentCountry, CountryPickerListener listener, boolean showCurrentCountry) {
        this.countries = countries;
        this.currentCountry = currentCountry;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case SEARCH_VIEW_TYPE:
                return new SearchViewHolder(inflater.inflate(R.layout.item_search, parent, false));
            case CURRENT_COUNTRY_VIEW_TYPE:
                return new CurrentCountryViewHolder(inflater.inflate(R.layout.item_current_country, parent, false));
            default:
                return new CountryPickerViewHolder(inflater.inflate(R.layout.item_country, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case SEARCH_VIEW_TYPE:
                ((SearchViewHolder) holder).bind(listener);
                break;
            case CURRENT_COUNTRY_VIEW_TYPE:
                ((CurrentCountryViewHolder) holder).bind(currentCountry, listener);
                break;
            default:
                // Adapter position 5 reads countries index 3, because the first two rows are not
                // countries.
                Country country = countries.get(position-ADDITIONAL_ITEMS);
                ((CountryPickerViewHolder) holder).bind(country, getGroupName(position-ADDITIONAL_ITEMS), listener);
        }
    }

    @Override
    public int getItemCount() {
        return countries.size() + ADDITIONAL_ITEMS;
    }

    /**
     * Takes an index into countries, not an adapter position. Index 0 always gets its first
     * letter. Later indexes get their first letter only when it differs, ignoring case, from the
     * previous name: "Chad" after "Canada" gets null, and "Denmark" after "Cyprus" gets "D".
     */
    private String getGroupName(int position) {
        if (position == 0) {
            return countries.get(position).name.substring(0, 1);
        }
        Country currentCountry = countries.get(position);
        Country previousCountry = countries.get(position - 1);
        if (currentCountry.name.substring(0, 1).compareToIgnoreCase(previousCountry.name.substring(0, 1)) != 0) {
            return currentCountry.name.substring(0, 1);
        }
        return null;
    }

    /**
     * Keeps the given list reference without copying it; the activity passes either its full list
     * or a newly built filtered one.
     */
    public void showCountries(ArrayList<Country> countryArrayList) {
        countries = countryArrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        switch(position) {
            case 0:
                return SEARCH_VIEW_TYPE;
            case 1:
                return CURRENT_COUNTRY_VIEW_TYPE;
            default:
                return COUNTRY_VIEW_TYPE;
        }
    }

    interface CountryPickerListener {
        void onCountrySelected(Country country);
        void onCurrentCountrySelected();
        void onSearch(String text);
    }
}
