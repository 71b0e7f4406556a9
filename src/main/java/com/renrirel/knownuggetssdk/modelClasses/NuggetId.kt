/*
 * Mutable pair of nugget id and type, compared by both fields.
 */
package com.renrirel.knownuggetssdk.modelClasses

data class NuggetId(
        var nuggetID: String = "",
        var type: String = "")
