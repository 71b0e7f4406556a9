/*
 * Plain mutable holder whose fields start empty, never null, until filled.
 */
package com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass

/** One course of a library section: its id and its course details (with the id under "key"). */
class CourseLibrarySectionItem {
    var id: String = ""
    var courseMap: HashMap<String, Any> = HashMap()
}
