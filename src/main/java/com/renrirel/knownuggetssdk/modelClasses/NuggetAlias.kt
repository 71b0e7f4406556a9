/*
 * Holds a read-only nugget id and a settable type, both empty.
 */
package com.renrirel.knownuggetssdk.modelClasses

class NuggetAlias {
    @Suppress("unused")
    val nuggetID: String = ""
    var type: String = ""
}
