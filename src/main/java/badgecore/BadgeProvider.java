/*
 * Contract for one launcher's badge mechanism: which packages it covers and how to set a count.
 */
package badgecore;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Sets the app icon's badge count on the launchers it serves.
 */
public interface BadgeProvider {

    /** The launcher packages this provider serves. */
    List<String> getPackageNames();

    void setCount(Context context, ComponentName componentName, int badgeCount);
}
