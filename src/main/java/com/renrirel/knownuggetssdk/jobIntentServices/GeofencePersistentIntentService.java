/*
 * Handles work that registers geofences again after they may have been lost. It recognises two
 * actions: Google Play services data being cleared, which drops the geofences it stores, and an
 * SDK broadcast saying the network location provider is enabled. Both log to GeofenceLogs.txt and
 * then call resetGeofencing, which registers only for a known, non-kiosk user.
 */
package com.renrirel.knownuggetssdk.jobIntentServices;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.geofencingApi.GeofencingApiHelper;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.util.Date;

public class GeofencePersistentIntentService extends JobIntentService {

    /**
     * Prefers the in-memory user and falls back to the one saved in shared preferences; with
     * neither, nothing is registered.
     */
    private void resetGeofencing(Context context) {
        User user = Helper.currentUser;
        if (user == null) {
            user = Helper.getUserFromSharedPrefs(context);
        }

        if (user != null && !user.isIsKiosk()) {
            GeofencingApiHelper.getInstance().setGeofencing(context);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case Intent.ACTION_PACKAGE_DATA_CLEARED:
                LogHelper.logDebug("GeofencePersistentIntentService", "Package data cleared");
                NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : GeofencePersistentIntentService : Package data cleared", "GeofenceLogs.txt");
                Uri packageName = intent.getData();
                // For a package URI such as package:com.google.android.gms the scheme-specific
                // part is the package name, so only clears of Play services data trigger a reset.
                if(packageName != null && "com.google.android.gms".equals(packageName.getSchemeSpecificPart())){
                    resetGeofencing(this);
                }
                break;
            case "com.renrirel.knownuggetssdk.intent.NETWORK_PROVIDER_ENABLED":
                LogHelper.logDebug("GeofencePersistentIntentService", "Network provider enabled actions");
                NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : GeofencePersistentIntentService : Network provider enabled actions", "GeofenceLogs.txt");
                resetGeofencing(this);
                break;
        }
    }
}
