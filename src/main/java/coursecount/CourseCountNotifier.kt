/*
 * Keeps the last count pushed through onCountChanged. Readers see 0 until the first call.
 */
package coursecount

/** Holds the active-course count that CourseFeedCache.countCourses publishes. */
object CourseCountNotifier {
    @JvmStatic
    var count: Int = 0
        private set

    @JvmStatic
    fun onCountChanged(count: Int) {
        this.count = count
    }
}
