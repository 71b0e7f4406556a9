package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class BrIds {
    // Read by name in the nugget detail part (P10): app/audio; the resources are in res/ (layouts, *_detail.xml).
    public static int dialogAudioPlayer = com.renrirel.knownuggetssdk.R.layout.dialog_audio_player;
    public static int dialogAudioRecorder = com.renrirel.knownuggetssdk.R.layout.dialog_audio_recorder;
}
