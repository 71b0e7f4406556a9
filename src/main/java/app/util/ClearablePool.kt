/*
 * Keeps released objects in a fixed-size array used as a stack, so acquire returns the most
 * recently released object first. Each method synchronizes on the pool instance.
 */
package app.util

import androidx.core.util.Pools.Pool

/**
 * A simple and thread safe implementation of a pool with a clear() method.
 */
class ClearablePool(capacity: Int) : Pool<Any> {
    private val items: Array<Any?>
    private var size = 0

    init {
        this.items = arrayOfNulls(capacity)
    }

    @Synchronized
    override fun acquire(): Any? {
        if (size == 0) {
            return null
        } else {
            val instance: Any = items.get(size - 1)!!
            items.set(size - 1, null)
            size--
            return instance
        }
    }

    @Synchronized
    override fun release(instance: Any): Boolean {
        // A full pool refuses the object and returns false.
        if (size < items.size) {
            items.set(size, instance)
            size++
            return true
        }
        return false
    }

    @Synchronized
    fun clear() {
        // Slots are nulled so the pool drops its references to cleared objects.
        for (i in 0..< size) {
            items.set(i, null)
        }
        size = 0
    }
}
