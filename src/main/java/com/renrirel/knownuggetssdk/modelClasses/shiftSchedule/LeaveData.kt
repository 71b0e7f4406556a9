package com.renrirel.knownuggetssdk.modelClasses.shiftSchedule

data class LeaveData(
    var key: String = "",
    var remaining: Any = -1,
    var name: String = ""
) {
    // Two leave entries are the same when their keys match
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance never equals a LeaveData.
        if (javaClass != other?.javaClass) return false

        other as LeaveData

        if (key != other.key) return false

        return true
    }

    /**
     * Hashes only key, matching equals, so sets and maps dedupe entries by key.
     */
    override fun hashCode(): Int {
        return key.hashCode()
    }
}
