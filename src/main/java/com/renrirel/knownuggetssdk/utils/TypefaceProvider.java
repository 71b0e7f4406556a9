/*
 * Process-wide singleton that caches four typefaces, each loaded on first request and then
 * returned for every later call regardless of the Context passed. Bold, light and regular come
 * from font resources via ResourcesCompat, falling back to a TTF in assets if that call throws.
 * Semibold reads its asset file in both branches.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.renrirel.knownuggetssdk.ViewIds;

import androidx.core.content.res.ResourcesCompat;

public class TypefaceProvider {
    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static TypefaceProvider instance = new TypefaceProvider();

    private Typeface regular = null;
    private Typeface light = null;
    private Typeface semibold = null;
    private Typeface bold = null;

    private TypefaceProvider() {}

    public static TypefaceProvider getInstance() {
        return instance;
    }

    public Typeface getBold(Context context) {
        // If getFont returns null without throwing, the field stays null and loading is retried on
        // the next call.
        if (bold == null) {
            try {
                bold = ResourcesCompat.getFont(context, ViewIds.fontBold);
            } catch (Exception ignored) {
                bold = Typeface.createFromAsset(context.getAssets(), "fonts/opensans_bold.ttf");
            }
        }
        return bold;
    }

    public Typeface getLight(Context context) {
        if (light == null) {
            try {
                light = ResourcesCompat.getFont(context, ViewIds.fontLight);
            } catch (Exception ignored) {
                light = Typeface.createFromAsset(context.getAssets(), "fonts/opensans_light.ttf");
            }
        }
        return light;
    }

    public Typeface getSemibold(Context context) {
        if (semibold == null) {
            try {
                // If this asset load throws, the catch repeats the identical call, so a second
                // failure propagates to the caller.
                semibold = Typeface.createFromAsset(context.getAssets(), "fonts/opensans_semibold.ttf");
            } catch (Exception ignored) {
                semibold = Typeface.createFromAsset(context.getAssets(), "fonts/opensans_semibold.ttf");
            }
        }
        return semibold;
    }

    public Typeface getRegular(Context context) {
        if (regular == null) {
            try {
                regular = ResourcesCompat.getFont(context, ViewIds.fontRegular);
            } catch (Exception ignored) {
                regular = Typeface.createFromAsset(context.getAssets(), "fonts/opensans_regular.ttf");
            }
        }
        return regular;
    }

}
