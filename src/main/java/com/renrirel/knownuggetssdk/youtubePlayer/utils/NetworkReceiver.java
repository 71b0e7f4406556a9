/*
 * Broadcast receiver that asks Utils.isOnline for the current network state on each broadcast and
 * calls exactly one of the listener's two methods.
 */
package com.renrirel.knownuggetssdk.youtubePlayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

    private NetworkListener listener;

    public NetworkReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected: any broadcast this receiver is registered for triggers the
        // same check.
        if (Utils.isOnline(context)) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkUnavailable();
        }
    }

    public interface NetworkListener {

        void onNetworkAvailable();

        void onNetworkUnavailable();
    }
}
