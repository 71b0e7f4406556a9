package com.renrirel.knownuggetssdk.modelClasses

data class TaskFilterSelection(
        var id: String = "",
        var name: String = "") {

    // Two selections are equal when their ids match; the name is ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes rejects null and any other class, so equality stays symmetric.
        if (javaClass != other?.javaClass) return false

        other as TaskFilterSelection

        // Only id decides equality; two selections with different names still match.
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
