/*
 * A plain holder whose four fields are set one at a time. toString prints all four in one line for
 * logging.
 */
package com.renrirel.knownuggetssdk.modelClasses.lmsCallback

/**
 * One course analytics event that DalveVex.raiseCallbackAnalytics stamps and pushes under
 * LMSAnalyticRequests: organization, server time (ServerValue.TIMESTAMP), device time and user.
 */
class LMSCourseInternalAnalytics {
    var orgId: String? = null
    /**
     * Typed Any rather than Long because it holds the ServerValue.TIMESTAMP placeholder, unlike
     * dt, which is a plain number.
     */
    var st: Any? = null
    var dt: Long = 0
    var knUserId: String? = null

    override fun toString(): String {
        return "orgId: $orgId st: $st dt: $dt knUserId: $knUserId"
    }
}
