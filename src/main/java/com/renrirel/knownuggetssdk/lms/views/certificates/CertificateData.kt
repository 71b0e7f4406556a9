/*
 * Holds one certificate record. It is Serializable so CertificateListView can pass it to
 * CertificateViewActivity as an Intent extra.
 */
package com.renrirel.knownuggetssdk.lms.views.certificates

import java.io.Serializable

data class CertificateData(
    var id: String?,
    var cID: String?,
    var completedAt: Long?,
    var dt: Long,
    var isJourney: Boolean,
    var miniThumbnail: String,
    var sID: String?,
    var st: Any?,
    var thumbnail: String,
    var title: String,
    var url: String? = "",
    var templateURL: String? = "",
    var userId: String,
    var userName: String
):Serializable {
    /**
     * Sets id and st to null, the numbers to 0, the flag to false, and the other strings to empty.
     */
    constructor() : this(null, "", 0L, 0L, false, "", "", null, "", "", "", "", "", "")
}
