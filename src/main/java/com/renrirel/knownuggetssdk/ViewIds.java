package com.renrirel.knownuggetssdk;

/**
 * View ids used to find views in the SDK layouts.
 */
public abstract class ViewIds {
    // Read by name in the common part (P3): the fonts of Config, Typefaces and TypefaceProvider.
    public static int fontLight = com.renrirel.knownuggetssdk.R.font.font_light;
    public static int fontRegular = com.renrirel.knownuggetssdk.R.font.font_regular;
    public static int fontBold = com.renrirel.knownuggetssdk.R.font.expand_text_font;

    /**
     * Mutable static ints; a mismatch makes view lookups return nothing.
     */
    public static int viewA = 2131296256;
    public static int viewB = 2131296257;
    public static int viewC = 2131296258;
    public static int viewD = 2131296259;
    public static int viewE = 2131296264;
    public static int viewF = 2131296267;

}
