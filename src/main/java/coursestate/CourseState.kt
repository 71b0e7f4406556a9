/*
 * The three flags start false and live only as long as the process does. count() reads
 * CourseCountNotifier instead of keeping its own copy, so it always returns the last published
 * count.
 */
package coursestate

import coursecount.CourseCountNotifier

/**
 * Process-wide state of the course flow: whether the next course is to be launched when the
 * current one finishes, the list's auto-start setting, and whether the completion screen has
 * already confirmed the course.
 */
object CourseState {
    private var launchPending = false
    private var autoStart = false
    private var completed = false

    @JvmStatic
    fun isLaunchPending(): Boolean = launchPending

    @JvmStatic
    fun setLaunchPending(pending: Boolean) {
        launchPending = pending
    }

    @JvmStatic
    fun getAutoStart(): Boolean = autoStart

    @JvmStatic
    fun setAutoStart(autoStart: Boolean) {
        this.autoStart = autoStart
    }

    @JvmStatic
    fun isCompleted(): Boolean = completed

    @JvmStatic
    fun setCompleted(completed: Boolean) {
        this.completed = completed
    }

    /** The number of active courses last counted by CourseFeedCache.countCourses. */
    @JvmStatic
    fun count(): Int = CourseCountNotifier.count
}
