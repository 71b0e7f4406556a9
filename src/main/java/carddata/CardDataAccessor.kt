/*
 * Every read goes through a safe cast, so a null map, a missing key or a value of the wrong type
 * yields null or the given default, never an exception.
 */
package carddata

/**
 * Typed reads from the loosely typed maps that the course feed, module and card data arrive in.
 * A value of another type than asked for counts as absent. Numbers may arrive as Long or Double.
 */
object CardDataAccessor {

    @JvmStatic
    fun getString(map: Map<*, *>?, key: String): String? = map?.get(key) as? String

    @JvmStatic
    fun getStringOrDefault(map: Map<*, *>?, key: String, defaultValue: String): String =
        getString(map, key) ?: defaultValue

    @JvmStatic
    fun getBoolean(map: Map<*, *>?, key: String, defaultValue: Boolean): Boolean =
        map?.get(key) as? Boolean ?: defaultValue

    @JvmStatic
    fun getNumber(map: Map<*, *>?, key: String): Number? = map?.get(key) as? Number

    /**
     * Any Number converts through toLong, which drops a fraction: a Double of 3.9 reads as 3.
     */
    @JvmStatic
    fun getLong(map: Map<*, *>?, key: String): Long? = getNumber(map, key)?.toLong()

    @JvmStatic
    fun getLongOrDefault(map: Map<*, *>?, key: String, defaultValue: Long): Long =
        getLong(map, key) ?: defaultValue

    /**
     * toInt drops fractions the same way, and a Long outside Int range keeps only its low 32 bits.
     */
    @JvmStatic
    fun getInt(map: Map<*, *>?, key: String, defaultValue: Int): Int =
        getNumber(map, key)?.toInt() ?: defaultValue

    /**
     * Only a HashMap instance passes; any other Map implementation reads as absent, and its key
     * and value types are not checked.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun getMap(map: Map<*, *>?, key: String): HashMap<String, Any>? =
        map?.get(key) as? HashMap<String, Any>

    /** The same read as [getString], called on the map (ComplimentListView). */
    fun Map<*, *>.getStringValue(key: String): String? = getString(this, key)
}
