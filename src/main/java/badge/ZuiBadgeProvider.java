/*
 * Sets an app icon badge by calling the "setAppBadgeCount" method of the content provider at a
 * fixed URI, with the count in a Bundle under "app_badge_count". getPackageNames reports the
 * single launcher package this provider handles.
 */
package badge;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import badgecore.BadgeProvider;

import java.util.Collections;
import java.util.List;

public class ZuiBadgeProvider implements BadgeProvider {

    private final Uri badgeUri = Uri.parse("content://com.android.badge/badge");

    @Override
    public List<String> getPackageNames() {
        return Collections.singletonList("com.zui.launcher");
    }

    @Override
    public void setCount(Context context, ComponentName componentName, int badgeCount) {
        Bundle extras = new Bundle();
        extras.putInt("app_badge_count", badgeCount);
        context.getContentResolver().call(badgeUri, "setAppBadgeCount", null, extras);
    }
}
