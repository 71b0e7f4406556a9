package com.renrirel.knownuggetssdk.activities.userSearch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import java.lang.ref.WeakReference

/**
 * Hears the system's connectivity broadcasts and tells the registered screen whether the device
 * is online now.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    interface ConnectivityListener {
        fun onConnectivityChanged(isConnected: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        listener?.get()?.onConnectivityChanged(NetworkUtils.isOnWifiOrMobile(context))
    }

    companion object {
        private var listener: WeakReference<ConnectivityListener>? = null

        /** The screen in front receives the changes from now on. */
        @JvmStatic
        fun register(connectivityListener: ConnectivityListener) {
            listener = WeakReference(connectivityListener)
        }
    }
}
