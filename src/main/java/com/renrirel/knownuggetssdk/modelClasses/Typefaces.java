/*
 * Loads font resources by resource ID once and keeps them in a shared static cache, so later calls
 * with the same ID return the same Typeface.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Typeface;

import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.util.Hashtable;

public class Typefaces {


    public static final String TAG = LogHelper.buildTag("Typefaces");

    public static final Hashtable<Integer, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, Integer assetPath) {
        // Locking on the cache makes the containment check and the put one step, so two threads
        // asking for the same ID load the font only once.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = ResourcesCompat.getFont(c, assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    LogHelper.logError(TAG, "Could not get typeface because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
