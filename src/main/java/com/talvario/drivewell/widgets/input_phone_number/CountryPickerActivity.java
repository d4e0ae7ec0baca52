/*
 * Shows a searchable list of every region the phone number library supports, except the one passed
 * in, so the user can pick another country. Callers start it with the Intent from
 * getIntent(Context, Country). onCreate inflates the layout, then setupCountries reads that extra,
 * builds and sorts the list and hands it to CountryPickerAdapter. The adapter reports back through
 * its listener: a pick returns the chosen Country as a RESULT_OK extra under the same key, while
 * tapping the current country or the close item just finishes.
 */
package com.talvario.drivewell.widgets.input_phone_number;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class CountryPickerActivity extends AppCompatActivity implements CountryPickerAdapter.CountryPickerListener {

    public static final String EXTRAS_COUNTRY = "EXTRAS_COUNTRY";
    public RecyclerView countriesList;
    public CountryPickerAdapter countryPickerAdapter;
    public ArrayList<Country> countries;

    /**
     * Keeps countries whose display name starts with the query, ignoring case; for example "ger"
     * keeps "Germany". An empty query restores the full list. The full list in countries is never
     * changed, only the list the adapter shows.
     */
    private void filter(String s) {
        if (s.isEmpty()) {
            countryPickerAdapter.showCountries(countries);
        } else {
            ArrayList<Country> filteredCountries = new ArrayList<>();
            for (Country country : countries) {
                if ((country.name.toLowerCase().startsWith(s.toLowerCase())) ||
                        (country.name.compareToIgnoreCase(s) == 0)) {
                    filteredCountries.add(country);
                }
            }
            countryPickerAdapter.showCountries(filteredCountries);
        }
    }

    public static Intent getIntent(Context context, Country country) {
        Intent intent = new Intent(context, CountryPickerActivity.class);
        intent.putExtra(EXTRAS_COUNTRY, country);
        return intent;
    }

    private void setupCountries() {
        // The current country must be passed as an extra; the adapter shows it in its own row, so
        // it is skipped from the list below.
        Country currentCountry = getIntent().getParcelableExtra(EXTRAS_COUNTRY);
        Locale l;
        Set<String> isoCountries = PhoneNumberUtil.getInstance().getSupportedRegions();
        isoCountries = Collections.unmodifiableSet(isoCountries);
        countries = new ArrayList<>(isoCountries.size());
        for (String country : isoCountries) {
            if (currentCountry.iso2.compareToIgnoreCase(country) == 0) {
                continue;
            }
            // getDisplayCountry() names the country in the device's default locale, so names and
            // sort order follow the user's language.
            l = new Locale(country.toLowerCase(), country.toLowerCase());
            int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
            Country countryObj = new Country(country, l.getDisplayCountry(), code);
            countries.add(countryObj);
        }
        Collections.sort(countries, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
        countryPickerAdapter = new CountryPickerAdapter(this, countries, currentCountry, this, false);
        countriesList.setAdapter(countryPickerAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.mobileentry_title_select_a_country);
    }

    @Override
    public void onCountrySelected(Country country) {
        Intent intent = getIntent();
        // Reuses the starting Intent, so the chosen country replaces the one passed in under the
        // same key.
        intent.putExtra(EXTRAS_COUNTRY, country);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);
        countriesList = findViewById(R.id.countriesList);
        setupToolbar();
        setupCountries();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close, menu);
        return true;
    }

    @Override
    public void onCurrentCountrySelected() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.item_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearch(String text) {
        filter(text);
    }
}
