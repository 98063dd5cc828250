/*
 * Stand-in for the CountryCodePicker library's country (com.rilixtech.Country), not served here:
 * one entry of CountryCodePicker's list. The app reads only getIso().
 */
package com.rilixtech;

public class Country {

    private final String iso;
    private final int phoneCode;
    private final String name;

    Country(String iso, int phoneCode, String name) {
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    /** The ISO 3166-1 alpha-2 region code, upper case, e.g. "KW". */
    public String getIso() {
        return iso;
    }

    int getPhoneCode() {
        return phoneCode;
    }

    String getName() {
        return name;
    }

    /** The text of the picker's rows, e.g. "Kuwait (+965)". */
    @Override
    public String toString() {
        return name + " (+" + phoneCode + ")";
    }
}
