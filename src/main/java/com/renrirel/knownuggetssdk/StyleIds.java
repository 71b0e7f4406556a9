/*
 * Keeps one bottom sheet theme id in a reassignable static field.
 */
package com.renrirel.knownuggetssdk;

/**
 * Style resource ids read by name (written from its caller, MyNuggetsView's bottom sheet).
 */
public abstract class StyleIds {
    public static int b = R.style.bottom_sheet_theme;
}
