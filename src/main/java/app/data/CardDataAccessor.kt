/*
 * Each reader accepts a null map and converts any number type, so callers never cast snapshot
 * values themselves.
 */
package app.data

/**
 * Typed reads from the loosely typed maps that database snapshots give; a missing key or a value
 * of another type gives the default.
 */
object CardDataAccessor {

    /**
     * Any Number converts, so a stored Double 3.9 reads as 3.
     */
    @JvmStatic
    fun getLongValue(map: Map<String, Any?>?, key: String, default: Long): Long =
        (map?.get(key) as? Number)?.toLong() ?: default

    @JvmStatic
    fun readInt(map: Map<String, Any?>?, key: String, default: Int): Int =
        (map?.get(key) as? Number)?.toInt() ?: default

    /**
     * Only a real Boolean counts, so the string "true" gives the default.
     */
    @JvmStatic
    fun getBooleanValue(map: Map<String, Any?>?, key: String, default: Boolean): Boolean =
        map?.get(key) as? Boolean ?: default

    @JvmStatic
    fun getBoolean(map: Map<String, Any?>?, key: String, default: Boolean): Boolean =
        getBooleanValue(map, key, default)
}
