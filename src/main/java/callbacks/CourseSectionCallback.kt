/*
 * Receives section events: each loaded or removed section arrives on its own, with separate
 * signals for no sections and for a reset.
 */
package callbacks

import com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass.CourseLibrarySection

/** The course library's sections as CourseLibraryLoader delivers them to CourseLibraryView. */
interface CourseSectionCallback {
    fun onSectionLoaded(section: CourseLibrarySection)

    fun onEmpty()

    fun onReset()

    fun onSectionRemoved(section: CourseLibrarySection)
}
