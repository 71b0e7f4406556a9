/*
 * Receives one section's courses: each course arrives with its section name, a failure arrives by
 * section code, and emptiness is signalled separately.
 */
package callbacks

import com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass.CourseLibrarySectionItem

/** The courses of one library section as CourseLibraryLoader delivers them to CourseLibraryView. */
interface SectionItemCallback {
    fun onSectionFailed(sectionCode: String)

    fun onItemAdded(sectionItem: CourseLibrarySectionItem, sectionName: String)

    fun onEmpty()
}
