package app.util

import com.facebook.infer.annotation.Assertions

/**
 * Checks that all calls to [assertSameThread] come from the same thread.
 */
class ThreadConfinement {

    // the first thread that called assertSameThread()
    private var ownerThread: Thread? = null

    /**
     * Ensures that this is called from one thread only.
     */
    fun assertSameThread() {
        val currentThread: Thread = Thread.currentThread()
        // The first caller becomes the owner and ownership is never released, so later calls from
        // any other thread fail the check.
        if (ownerThread == null) {
            ownerThread = currentThread
        }
        Assertions.assertCondition(ownerThread == currentThread)
    }
}
