package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids, stored as mutable static ints.
 */
public abstract class LayoutIds {
    // Read by name in the nugget detail part (P10); the resources are in res/ (layouts, *_detail.xml).
    public static int cardButton = com.renrirel.knownuggetssdk.R.layout.card_button;
    public static int audioPlayerView = com.renrirel.knownuggetssdk.R.layout.audio_player_view;
    public static int ratingSliderView = com.renrirel.knownuggetssdk.R.layout.rating_slider_view;


    public static int layoutA = 2130903046;
    public static int layoutB = 2130903047;
    public static int layoutC = 2130903049;

}
