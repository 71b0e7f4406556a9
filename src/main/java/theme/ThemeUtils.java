/*
 * Two separate steps: getThemeId reads the stored id, and isDefaultTheme decides from any id, also
 * counting null or an empty string as the default, e.g. "" gives true.
 */
package theme;

import android.content.Context;

import com.renrirel.knownuggetssdk.utils.PrefsStore;

/**
 * The app theme that the form screen colours its title by: the id kept in the SDK's preferences
 * under "theme_id"; none kept, or "default", is the default theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static String getThemeId(Context context) {
        return PrefsStore.getStringPref(context, "Knownuggets", "theme_id", "default");
    }

    public static boolean isDefaultTheme(String themeId) {
        return themeId == null || themeId.isEmpty() || "default".equals(themeId);
    }
}
