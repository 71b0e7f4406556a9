/*
 * A completion card shown after a lesson or course ends, offering a "next" action and a
 * "return/finish" action. The constructor inflates and binds the layout, locks the activity to
 * portrait and calls CourseFeedCache.countCourses. A caller then sets isLastModule, which picks
 * lesson, course or failure visuals, and then setCompletionState, which stores the lock and
 * next-course values and runs updateButtons to choose the visible controls. That order matters
 * because updateButtons reads isLastModule, locked, nextCourseName and journeyCompleted. Both the
 * next and return actions report to mCourseCompletionViewListener, either directly or after a
 * four-second countdown.
 */
package app.coursecompletion

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import app.ui.components.KnCompose
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedCache
import com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardBaseView
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetView
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlinx.coroutines.flow.MutableStateFlow
import coursestate.CourseState
import util.ImageDrawableUtils

class CourseCompletionView(context: Context) : CourseCardBaseView(context),
    View.OnClickListener {
    /**
     * Defaults to true, so a card never given setIsLastModule is laid out as the last module.
     */
    private var isLastModule = true
    /**
     * Value of nextCourseName that hides every next-course control and leaves only the finish
     * button.
     */
    val LOCKEDCOURSE = "lockedCourse"
    var tvCompletionMessage: TextView? = null
    var tvNextLesson: TextView? = null
    var tvReturnToCourse: TextView? = null
    var ivCong: ImageView? = null
    var composeNextLessonButton: ComposeView? = null
    var composeNextTimerText: ComposeView? = null
    var tvCongrats: TextView? = null
    private var nextCourseName: String? = null
    private var locked: Boolean = false
    private var journeyCompleted: Boolean = false

    /**
     * Holds the countdown only while updateButtons has started one; it is cancelled on a next
     * click, on detach, and in the finish-only case.
     */
    var mLaunchTimer: CountDownTimer? = null
    var mNextClicked = false

    init {
        inflateView(context, null)
    }

    fun setIsLastModule(lastModule: Boolean) {
        isLastModule = lastModule
        // The course-level branch replaces the texts and images that the layout shows for a
        // lesson.
        if (lastModule) {
            tvNextLesson?.visibility = GONE
            tvReturnToCourse?.setBackgroundResource(R.drawable.bg_return_button_last_module)
            tvReturnToCourse?.setTextColor(resources.getColor(R.color.return_button_text))
            tvCompletionMessage?.text = context.resources.getString(R.string.course_completed_message)

            if (KnowNuggetsSDK.isReturnButtonEnabled) {
                tvReturnToCourse?.visibility = VISIBLE
            } else {
                tvReturnToCourse?.visibility = GONE
            }

            tvReturnToCourse?.text =  if (KnowNuggetsSDK.completeJourneyOnFinish) context.resources.getString(R.string.finish_button_text) else "Return to Course Overview"
            ivCong?.setImageDrawable(
                ImageDrawableUtils.getDrawable(
                    context, R.drawable.img_course_completed
                )
            )

            // journeyCompleted is only ever raised here, never cleared, and it is later passed to
            // onReturnToCourseClicked.
            if (KnowNuggetsSDK.completeJourneyOnFinish) {
                journeyCompleted = true
            }

            // Runs after the completed image and text are set, so a failed course overwrites them
            // with the failure versions.
            if (LMSCourseAnalytics.getInstance().courseFailed) {
                ivCong?.setImageDrawable(
                    ImageDrawableUtils.getDrawable(
                        context, R.drawable.img_course_failed
                    )
                )
                tvCompletionMessage?.text = context.resources.getString(R.string.course_failed_message)
                tvCongrats?.text = context.resources.getString(R.string.course_failed_title)
            }
        } else {
            // This branch leaves the visibility of the next-lesson and return buttons as the
            // layout or earlier calls set them.
            tvReturnToCourse?.setBackgroundResource(R.drawable.bg_return_button)
            tvCompletionMessage?.text = context.resources.getString(R.string.lesson_completed_message)
            ivCong?.setImageDrawable(
                ImageDrawableUtils.getDrawable(
                    context, R.drawable.img_lesson_completed
                )
            )
        }
    }

    fun setJourneyCompleted(journeyCompleted: Boolean) {
        this.journeyCompleted = journeyCompleted
    }

    private fun inflateView(context: Context, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_course_completion, this, true)
        bindViews(view)
    }

    private fun bindViews(view: View) {
        tvCompletionMessage = view.findViewById(R.id.tv_completion_message)
        tvNextLesson = view.findViewById(R.id.tv_next_lesson)
        tvReturnToCourse = view.findViewById(R.id.tv_return_to_course)
        ivCong = view.findViewById(R.id.iv_cong)
        composeNextLessonButton = view.findViewById(R.id.compose_next_lesson_button)
        composeNextTimerText = view.findViewById(R.id.compose_next_timer_text)
        tvCongrats = view.findViewById(R.id.tv_congrats)
        tvNextLesson?.setOnClickListener(this)
        tvReturnToCourse?.setOnClickListener(this)
        (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        CourseFeedCache.countCourses(context)
    }

    private fun confirmCompletion() {
        // Any non-empty name raises the CourseState flag, including LOCKEDCOURSE, while a null or
        // empty name still notifies the listener, passing that null or empty name through.
        if (nextCourseName != null && nextCourseName!!.isNotEmpty()) {
            CourseState.setCompleted(true)
        }
        mCourseCompletionViewListener?.onCourseCompleted(nextCourseName)
    }

    private fun onReturnToCourse() {
        mCourseCompletionViewListener?.onReturnToCourseClicked(journeyCompleted)
    }

    fun setCompletionState(locked: Boolean, nextCourseName: String?) {
        this.locked = locked
        this.nextCourseName = nextCourseName
        // Only a locked last module changes texts here; every other combination goes straight to
        // updateButtons.
        if (locked && isLastModule) {
            if (KnowNuggetsSDK.isReturnButtonEnabled) {
                tvReturnToCourse?.visibility = VISIBLE
            } else {
                tvReturnToCourse?.visibility = GONE
            }
            tvReturnToCourse?.text = context.resources.getString(R.string.return_to_course_text)
            if (nextCourseName != null && nextCourseName.isNotEmpty()) {
                journeyCompleted = true
                // The sentinel marks a locked next course, so the next-lesson views are hidden and
                // the user can only return.
                if (nextCourseName == LOCKEDCOURSE) {
                    this.nextCourseName = nextCourseName
                    tvNextLesson?.visibility = GONE
                    composeNextLessonButton?.visibility = GONE
                } else {
                    this.nextCourseName = nextCourseName
                }
            } else {
                // No next course means the whole journey is over, so the journey image and message
                // replace the course ones.
                journeyCompleted = true
                tvCompletionMessage?.text = context.resources.getString(R.string.journey_completed_message)
                ivCong?.setImageDrawable(
                    ImageDrawableUtils.getDrawable(
                        context, R.drawable.img_journey_completed
                    )
                )
                if (KnowNuggetsSDK.completeJourneyOnFinish) {
                    tvReturnToCourse?.text = context.resources.getString(R.string.finish_button_text)
                }
            }
        }
        // Runs in every case, and its visibility and text choices can override what the branches
        // above set.
        updateButtons()
    }

    /**
     * Chooses one of three layouts: finish-only when the return button is enabled on a last
     * module, next button plus optional countdown, or finish-only for a locked next course. A
     * final check can then force finish-only again.
     */
    private fun updateButtons() {
        if (KnowNuggetsSDK.isReturnButtonEnabled && isLastModule) {
            tvReturnToCourse?.visibility = VISIBLE
            tvReturnToCourse?.text = context.resources.getString(R.string.finish_button_text)
            composeNextTimerText?.visibility = GONE
            composeNextLessonButton?.visibility = GONE
        } else if (!nextCourseName.equals(LOCKEDCOURSE)) {
            // Once confirmCompletion has raised the CourseState flag, later cards show the next
            // button without starting a countdown.
            if (!CourseState.isCompleted()) {
                val tickerText = MutableStateFlow("4...")

                // Continues automatically once the countdown ends while the view is shown
                mLaunchTimer = object : CountDownTimer(4000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division floors the remaining time, so 2980 ms shows "2..."
                        // while the flow's initial "4..." covers the moment before the first tick.
                        val value = millisUntilFinished / 1000
                        LogInstrumentation.d("timer", "" + value)
                        tickerText.value = "$value..."
                    }

                    override fun onFinish() {
                        if (visibility == VISIBLE) {
                            confirmCompletion()
                        }
                    }
                }
                val nextTimerEnable: String = if (isLastModule) "Starting next course in " else "Starting next lesson in "
                (mLaunchTimer as CountDownTimer).start()
                composeNextTimerText?.visibility = VISIBLE
                // collectAsState makes the text recompose on each tick, because the timer only
                // writes to tickerText.
                composeNextTimerText?.setContent {
                    KnCompose.styledText(nextTimerEnable, tickerText.collectAsState().value)
                }

            } else {
                composeNextTimerText?.visibility = GONE
            }

            val nextTextEnable: String =
                if (isLastModule) "Next Course" else "Next Lesson"

            composeNextLessonButton?.setContent {
                // The timer is cancelled first so that onFinish cannot call confirmCompletion a
                // second time.
                KnCompose.button(nextTextEnable) { mLaunchTimer?.cancel()
                    confirmCompletion()}
            }
        } else {
            tvReturnToCourse?.visibility = VISIBLE
            tvReturnToCourse?.text = context.resources.getString(R.string.finish_button_text)
            composeNextTimerText?.visibility = GONE
            composeNextLessonButton?.visibility = GONE
        }

        // Switches to finish-only when either the journey has ended with no next course, or an
        // unlocked last module is reached, in each case only if CourseState.count() is at most 1
        // or the card came from the blocking feed. For example, with an unlocked last module and a
        // count of 1, a timer just started above is cancelled and only finish remains.
        if ((nextCourseName.isNullOrEmpty() && journeyCompleted && (CourseState.count() <= 1 || BlockingNuggetView.isFromBlockingFeed)) || (!locked && isLastModule && (CourseState.count() <= 1 || BlockingNuggetView.isFromBlockingFeed))) {
            mLaunchTimer?.cancel()

            tvReturnToCourse?.visibility = VISIBLE
            tvReturnToCourse?.text = context.resources.getString(R.string.finish_button_text)
            composeNextTimerText?.visibility = GONE
            composeNextLessonButton?.visibility = GONE
            // The blocking-feed flag is cleared only on the last module, so lesson cards before it
            // still see it set.
            if (isLastModule) {
                BlockingNuggetView.isFromBlockingFeed = false
            }
        }
    }

    override fun onClick(view: View?) {
        // The base class handles the click first, and then this view dispatches by view id.
        super.onClick(view)
        val id = view?.id
        if (id == R.id.tv_next_lesson) {
            mLaunchTimer?.cancel()
            confirmCompletion()
        } else if (id == R.id.tv_return_to_course) {
            onReturnToCourse()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops a pending countdown so that onFinish does not report completion for a view that is
        // no longer attached.
        mLaunchTimer?.cancel()
    }
}
