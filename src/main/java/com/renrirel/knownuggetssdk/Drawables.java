/*
 * Holds R.drawable ids in public fields that are not final: on/off pairs for the status and
 * favorite toggles, plus the normal and failed course status backgrounds. Assigning a field swaps
 * the drawable.
 */
package com.renrirel.knownuggetssdk;

/**
 * Drawables the SDK names directly: status and favorite icons, and the course status backgrounds.
 */
public abstract class Drawables {
    public static int statusOnIcon = R.drawable.core_status_on;
    public static int statusOffIcon = R.drawable.core_status_off;
    public static int favoriteOnIcon = R.drawable.core_favorite_on;
    public static int favoriteOffIcon = R.drawable.core_favorite_off;
    public static int course_status_background = R.drawable.core_course_status_background;
    public static int course_failed_background = R.drawable.core_course_failed_background;
}
