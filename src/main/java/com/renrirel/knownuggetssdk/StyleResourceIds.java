package com.renrirel.knownuggetssdk;

/**
 * Style resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class StyleResourceIds {
    // Read by name in the nugget detail part: the filter sheet; the style is the common bottom sheet style.
    public static int bottomSheetDialogTheme = com.renrirel.knownuggetssdk.R.style.KnBottomSheetDialog;
}
