/*
 * Holds the splash theme's resource id; it cannot be instantiated.
 */
package app;

import com.swiggy.telvenor.R;

/**
 * Style resource ids used by the shell.
 */
public final class StyleIds {
    public static final int splashTheme = R.style.SplashTheme;

    private StyleIds() {
    }
}
