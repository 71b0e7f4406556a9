/*
 * A mutable holder with no logic. Every string starts empty and both member lists start as empty
 * ArrayLists, so readers never meet null here; issueMembers and filteredList are set separately by
 * callers.
 */
package com.renrirel.knownuggetssdk.views.issue.model

import com.renrirel.knownuggetssdk.modelClasses.User

/** The incident shown by IssueDetailsViewActivity, with its members and the filtered member list. */
class IssueDetailsModel {
    var id: String = ""
    var issueTitle: String = ""
    var isIssueCompleted: Boolean = false
    var issueSeverity: String = ""
    var severityColor: String = ""
    var issueDescription: String = ""
    var issueType: String = ""
    var issueLocation: String = ""
    var issueReportedOn: String = ""
    var issueMembers: List<User> = ArrayList()
    var filteredList: List<User> = ArrayList()
}
