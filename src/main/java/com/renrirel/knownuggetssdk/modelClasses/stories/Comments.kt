/*
 * Holds a story comment with its author, text and creation time, plus a display name, avatar and
 * key that can be changed later.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

data class Comments(
    val userId: String = "",
    val createdAt: Long = 0,
    val comment: String = "",

    var userName: String = "",
    var avatar: String = "",
    var key: String = ""
){
    // Comments are identified by their key alone
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Comments

        if (key != other.key) return false

        return true
    }

    /**
     * Because key is a var, changing it after the comment is stored in a hash set or map changes
     * its hash.
     */
    override fun hashCode(): Int {
        return key.hashCode()
    }
}
