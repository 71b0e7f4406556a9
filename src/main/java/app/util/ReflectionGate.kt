package app.util

/**
 * Centralized helper for loading classes reflectively.
 * Reflective loading is disabled, so [loadClass] always returns null.
 */
object ReflectionGate {

    /**
     * Always returns false.
     */
    @JvmStatic
    fun isEnabled(): Boolean = false

    /**
     * Load a class by name if enabled; otherwise return null.
     */
    @JvmStatic
    @Throws(ClassNotFoundException::class)
    fun loadClass(className: String): Class<*>? {
        // isEnabled is constant false, so this returns before Class.forName and never throws
        // ClassNotFoundException.
        if (!isEnabled()) return null
        return Class.forName(className)
    }
}
