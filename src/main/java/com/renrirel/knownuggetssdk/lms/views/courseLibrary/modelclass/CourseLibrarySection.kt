/*
 * Mutable data holder for one category. id starts empty, seq starts at zero, and sectionItems
 * starts as an empty list.
 */
package com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass

/**
 * One category of the course library (a child of the library's payload/categories): the id of its
 * courseCategory nugget, its order and, once loaded, its name and courses.
 */
class CourseLibrarySection {
    var id: String = ""
    var key: String? = null
    var name: String? = null
    var seq: Long = 0
    var sectionItems: ArrayList<CourseLibrarySectionItem> = ArrayList()
}
