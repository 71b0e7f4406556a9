/*
 * Answers two connectivity questions from the ConnectivityManager's active network: whether it is
 * Wi-Fi or mobile, and whether it is connected or connecting.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {

    public static boolean isOnWifiOrMobile(Context context) {

        // Starts true, so a null context yields true; with a context it is replaced by the
        // Wi-Fi/mobile result.
        boolean isOnWifiOrMobile = true;

        boolean isConnected = false;
        
        if (context != null) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = null;
            if (connectivityManager != null) {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
            }

            if (activeNetwork != null) { // an active network is present
                // Only these two types count; any other active type, such as Ethernet, leaves the
                // result false.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Connected to a Wi-Fi network

                    isConnected = true;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Connected to the mobile provider's data plan

                    isConnected = true;
                }
            }


            isOnWifiOrMobile = isConnected;

        }


        return isOnWifiOrMobile;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Unlike isOnWifiOrMobile, this checks connection state rather than type, and it also
            // counts a network that is still connecting.
            return ni != null && ni.isConnectedOrConnecting();
        }

        return false;
    }


}
