package com.renrirel.knownuggetssdk;

/**
 * Dimension resource ids, stored as mutable static ints.
 */
public abstract class DimenIds {
    // Read by name in the engagement part; the resources are in res/ (dimens_lms.xml).
    public static int dimen_10dp = com.renrirel.knownuggetssdk.R.dimen.dimen_10dp;


    /**
     * Values must match the dimension entries in the packaged resources.
     */
    public static int dimenA = 2131165184;
    public static int dimenB = 2131165185;
    public static int dimenC = 2131165270;
    public static int dimenD = 2131165295;
    public static int dimenE = 2131165296;
    public static int dimenF = 2131165298;
    public static int dimenG = 2131165299;
    public static int dimenH = 2131165407;
    public static int dimenI = 2131165609;
    public static int dimenJ = 2131165610;
    public static int dimenK = 2131165826;
    public static int dimenL = 2131165837;

    // Read by name in the feed part; the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int divider_inset = R.dimen.divider_inset;
}
