// Stand-in for the SDK's copy of an older YouTube player library (its utils, missing): the time text
// of the player's controls and the connectivity check of NetworkReceiver.
package com.renrirel.knownuggetssdk.youtubePlayer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public final class Utils {
    private Utils() {
    }

    /** Whole seconds as m:ss, e.g. 75.4 gives "1:15". */
    public static String formatTime(float seconds) {
        int total = (int) seconds;
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
