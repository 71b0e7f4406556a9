/*
 * Delays Firebase Realtime Database value events so that a burst of changes arriving within
 * debounceDelayMs reaches the caller's DebouncedValueListener as only the last snapshot. Three
 * attach methods wrap the caller's listener. Two give one-shot listeners, one plain and one
 * logging, which detach after their first delivered snapshot. The third gives a persistent
 * listener kept in activeListener until removeActiveListener detaches it. Cancellation is passed
 * on at once, without delay. The companion checks internet reachability separately, combining the
 * active network's capability with a short TCP connect to a public DNS server.
 */
package com.renrirel.knownuggetssdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * All handlers post to the main looper, so every debounced callback runs on the main thread; each
 * attach style keeps its own pending task, and each debounced or logging listener its own.
 */
class Debouncer {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by every listener from attachDebouncedListener; each of those listeners cancels only
     * its own pending runnable.
     */
    val dataHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the latest listener from attachActiveListener; a second attach overwrites it, so
     * removeActiveListener can only detach that latest one.
     */
    private var activeListener: ValueEventListener? = null
    val retryHandler = Handler(Looper.getMainLooper())
    /**
     * One pending task for all active listeners of this instance: a new change on any of them
     * replaces whatever delivery is waiting.
     */
    var pendingTaskE: Runnable? = null
    val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Read each time a task is posted, so a change affects later posts only; with 500, changes at
     * 0 ms and 300 ms give one delivery at 800 ms carrying the second snapshot.
     */
    var debounceDelayMs = 500L // Adjust as needed

    /**
     * Delivers only the last snapshot of a burst and then detaches; the removal happens inside the
     * delayed task, so changes within the delay keep postponing delivery.
     */
    fun attachDebouncedListener(databaseReference: Query, debounceValueEventListener: DebouncedValueListener) {
        databaseReference.addValueEventListener(object : ValueEventListener {
            private var pendingTask: Runnable? = null

            override fun onCancelled(error: DatabaseError) {
                debounceValueEventListener.onCancelled(error)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                pendingTask?.let { dataHandler.removeCallbacks(it) }
                val task = Runnable {
                    debounceValueEventListener.onDataChange(snapshot)
                    // Here `this` is the enclosing anonymous listener, because a Kotlin lambda has
                    // no receiver of its own.
                    databaseReference.removeEventListener(this) // Remove listener after data is received
                }
                pendingTask = task
                dataHandler.postDelayed(task, debounceDelayMs)
            }
        })
    }

    interface DebouncedValueListener {
        fun onDataChange(snapshot: DataSnapshot)
        fun onCancelled(error: DatabaseError)
    }

    /**
     * Logs every raw event and every delivered one, and debounces on the owning Debouncer's
     * retryHandler using that Debouncer's current delay.
     */
    class DebouncedLoggingListener(
        private val databaseReference: Query,
        private val debouncer: Debouncer, // Hold a reference to the Debouncer object
        private val debounceValueEventListener: DebouncedValueListener
    ) : ValueEventListener {
        private var pendingTask: Runnable? = null

        override fun onDataChange(snapshot: DataSnapshot) {
            val commentPath = databaseReference.toString()
            val dataAsString = "${snapshot.getValue()}"
            LogInstrumentation.d("commentValue1", "$commentPath $dataAsString")
            pendingTask?.let {
                debouncer.retryHandler.removeCallbacks(it)
            }

            // Each listener keeps its own pending task, so two logging listeners on one Debouncer
            // do not cancel each other's pending deliveries.
            val task = Runnable {
                // Here `this` is this DebouncedLoggingListener, passed in so that delivery can
                // detach exactly this listener.
                deliverDataChange(databaseReference, snapshot, debounceValueEventListener, this)
            }
            pendingTask = task

            debouncer.retryHandler.postDelayed(task, debouncer.debounceDelayMs)
        }

        override fun onCancelled(error: DatabaseError) {
            debounceValueEventListener.onCancelled(error)
        }
        /**
         * Logs the delivered snapshot, hands it to the caller, and only then detaches, so the
         * caller sees the data before the listener is removed.
         */
        private fun deliverDataChange(
            databaseReference: Query,
            snapshot: DataSnapshot,
            debounceValueEventListener: DebouncedValueListener,
            listener: DebouncedLoggingListener
        ) {
            val commentPath = databaseReference.toString()
            val dataAsString = "${snapshot.getValue()}"
            LogInstrumentation.d("commentValue2", "$commentPath $dataAsString")

            debounceValueEventListener.onDataChange(snapshot)

            databaseReference.removeEventListener(listener)
        }
    }

    /**
     * The created listener is not stored anywhere, so only its own delivery removes it.
     */
    fun attachDebouncedLoggingListener(databaseReference: Query, debounceValueEventListener: Debouncer.DebouncedValueListener) {
        val debouncedListener = Debouncer.DebouncedLoggingListener(databaseReference, this, debounceValueEventListener)
        databaseReference.addValueEventListener(debouncedListener)
    }

    /**
     * Does nothing when no active listener exists or the query is null; it does not cancel
     * pendingTaskE, so a delivery already scheduled still runs.
     */
    fun removeActiveListener(databaseReference: Query?) {
        activeListener?.let {
            databaseReference?.removeEventListener(it)
        }
    }

    /**
     * The listener stays attached across all changes until removeActiveListener is called with the
     * same query.
     */
    fun attachActiveListener(
        databaseReference: Query?,
        debounceValueEventListener: DebouncedValueListener
    ) {
        activeListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                debounceValueEventListener.onCancelled(error)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                pendingTaskE?.let {
                    timeoutHandler.removeCallbacks(it)
                }

                pendingTaskE = Runnable {
                    debounceValueEventListener.onDataChange(snapshot)
                }

                timeoutHandler.postDelayed(pendingTaskE!!, debounceDelayMs)
            }
        }

        activeListener?.let {
            databaseReference?.addValueEventListener(it)
        }
    }


    companion object InternetChecker {
        /**
         * Returns false when there is no active network or it has no capabilities; the INTERNET
         * capability alone does not prove the network is reachable, which is why the ping follows.
         */
        private fun isNetworkConnected(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: Network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities: NetworkCapabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        /**
         * Runs on the IO dispatcher because the connect call blocks; a connection that does not
         * succeed within 1500 ms, or any other exception, yields false.
         */
        suspend fun pingDnsServer(): Boolean {
            return withContext(Dispatchers.IO) {
                try {
                    val socket = Socket()
                    val dnsServerAddress = InetSocketAddress("8.8.8.8", 53) // Google DNS
                    socket.connect(dnsServerAddress, 1500)
                    socket.close()
                    true
                } catch (e: Exception) {
                    false
                }
            }
        }

        /**
         * Short-circuits, so the network round trip happens only when a connected network is
         * present.
         */
        suspend fun isInternetAvailable(context: Context): Boolean {
            val isConnected = isNetworkConnected(context) // Check network connectivity
            if (isConnected.not()) return false

            val isServerReachable = pingDnsServer()      // Ping DNS server to check internet
            return isServerReachable
        }
    }
}
