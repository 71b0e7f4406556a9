/*
 * Holds one day view entry: location, name, timestamps and responder details, parcelable.
 */
package com.renrirel.knownuggetssdk.views.dayview

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DayViewFeed(
    var key: String,
    var role: String,
    val expAt: Long,
    val id: String,
    val locId: String,
    val loc: String,
    val name: String,
    var remAt: Long,
    var respAt: Long,
    var respId: String,
    var respUId: String,
    var respUsr: String,
    var currentDay: Long
) : Parcelable {

    /**
     * All fields default to empty or zero, giving Firebase's class mapping the no-argument
     * constructor it needs.
     */
    constructor(
    ) : this("", "", 0, "", "", "", "", 0, 0, "", "", "", 0)

}
