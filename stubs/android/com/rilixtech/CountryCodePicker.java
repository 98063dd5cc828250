/*
 * Stand-in for the CountryCodePicker library (com.rilixtech), not served here: a view holding a
 * Spinner of countries. The regions and their calling codes come from libphonenumber, the names
 * from java.util.Locale in the device's language. Only what the app calls: the view constructors
 * (it is used in a layout), getDefaultCountryNameCode, setOnCountryChangeListener and
 * getSelectedCountryCodeWithPlus.
 */
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends LinearLayout {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private final List<Country> countries = new ArrayList<>();
    private Spinner spinner;
    private int defaultIndex;
    private int selectedIndex;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        super(context);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        loadCountries();

        spinner = new Spinner(context, Spinner.MODE_DIALOG);
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(defaultIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first layout; only a change is a pick.
                if (position == selectedIndex) {
                    return;
                }
                selectedIndex = position;
                if (listener != null) {
                    listener.onCountrySelected(countries.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void loadCountries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Locale display = Locale.getDefault();
        for (String region : util.getSupportedRegions()) {
            int code = util.getCountryCodeForRegion(region);
            if (code == 0) {
                continue;
            }
            String name = new Locale("", region).getDisplayCountry(display);
            if (name == null || name.isEmpty()) {
                name = region;
            }
            countries.add(new Country(region, code, name));
        }
        final Collator collator = Collator.getInstance(display);
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                int byName = collator.compare(a.getName(), b.getName());
                return byName != 0 ? byName : a.getIso().compareTo(b.getIso());
            }
        });

        defaultIndex = 0;
        String deviceCountry = display.getCountry();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getIso().equalsIgnoreCase(deviceCountry)) {
                defaultIndex = i;
                break;
            }
        }
        selectedIndex = defaultIndex;
    }

    /** ISO code of the default country: the device locale's country if listed, else the first. */
    public String getDefaultCountryNameCode() {
        return countries.get(defaultIndex).getIso();
    }

    /** Called when the user picks another country. */
    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    /** "+" and the calling code of the selected country, e.g. "+965". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + countries.get(selectedIndex).getPhoneCode();
    }
}
