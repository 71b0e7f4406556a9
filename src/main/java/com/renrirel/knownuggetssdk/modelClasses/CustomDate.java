/*
 * Each call builds a new SimpleDateFormat, so instances share no formatter state.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One day offered in a date spinner: the day itself, its plain ISO form (yyyy-MM-dd, the form the
 * requests take) and the label shown.
 */
public class CustomDate {

    private final Date date;

    public CustomDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getPlainDate() {
        // Locale.US keeps the digits ASCII whatever the device locale, so the request value never
        // takes local numerals.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    @Override
    public String toString() {
        // The spinner label, with day and month names in the device's locale.
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(date);
    }
}
