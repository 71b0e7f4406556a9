/*
 * Click event whose flags say which status count layout was tapped; all default to false.
 */
package com.renrirel.knownuggetssdk.bus.events

data class StatusCountLayoutClickEvent(
    var isTaskClicked: Boolean = false,
    var isCourseClicked: Boolean = false,
    var isNewCourseClicked: Boolean = false,
    var isIssueClicked: Boolean = false,
    var isFormClicked: Boolean = false,
)
