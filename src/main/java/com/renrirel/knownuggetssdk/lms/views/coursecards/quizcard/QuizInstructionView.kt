/*
 * Fills in a quiz instruction card from a quiz data map. On construction, the view inflates its
 * layout into itself and binds the child views. A call to setInstructionView then writes the
 * title, the instruction text, the attempts left, the pass score and the time limit into those
 * views. The question count and total time come from the "questions" list inside "payload".
 * setStartButtonClickListener stores the count of attempts already used, so call it before
 * setInstructionView to get the right number left; start button taps go to that listener.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.utils.DateTimeUtils

class QuizInstructionView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), View.OnClickListener {

    private var titleText: TextView? = null
    private var timerIcon: ImageView? = null
    private var timeText: TextView? = null
    private var infoIcon: ImageView? = null
    private var scoreText: TextView? = null
    private var attemptsIcon: ImageView? = null
    private var attemptsLabel: TextView? = null
    private var startButton: TextView? = null
    private var instructionText: TextView? = null
    private var attemptsText: TextView? = null
    private var timeLimitText: TextView? = null
    private var passMarkText: TextView? = null

    private var startListener: StartButtonClickListener? = null

    private var timed: Boolean = false
    private var attempts: Long? = 0
    private var title: String = ""
    private var description: String = ""
    private var instruction: String = ""
    private var passMark: Long? = 0
    /**
     * Count of attempts already used, set by setStartButtonClickListener and subtracted from
     * attempts when the card is filled in.
     */
    private var attemptedCount: Long? = 0

    init {
        inflateView(context, attrs)
    }


    private fun inflateView(context: Context?, attrs: AttributeSet?) {
        // With a root and attachToRoot true, inflate returns this layout itself, so bindViews
        // searches the inflated children through it.
        LayoutInflater.from(context).inflate(R.layout.quiz_instruction2, this, true).apply {
            bindViews(this)
        }
    }

    private fun bindViews(view: View?) {

        titleText = view?.findViewById(R.id.quiz_instruction_title)
        timerIcon = view?.findViewById(R.id.quiz_instruction_timer_icon)
        timeText = view?.findViewById(R.id.quiz_instruction_time_text)
        attemptsLabel = view?.findViewById(R.id.quiz_instruction_attempts_label)
        attemptsIcon = view?.findViewById(R.id.quiz_instruction_attempts_icon)
        infoIcon = view?.findViewById(R.id.quiz_instruction_info_icon)
        scoreText = view?.findViewById(R.id.quiz_instruction_score)
        instructionText = view?.findViewById(R.id.quiz_instruction_text)
        startButton = view?.findViewById(R.id.quiz_instruction_btn)
        attemptsText = view?.findViewById(R.id.quiz_instruction_attempt_text)
        timeLimitText = view?.findViewById(R.id.quiz_instruction_time_limit_text)
        passMarkText = view?.findViewById(R.id.quiz_instruction_pass_mark_text)

        startButton?.setOnClickListener(this)

    }

    /**
     * Adds up timeInSec over every question, counting only values stored as Long, so missing or
     * Int values add nothing. Questions of 30L, 45L and Int 20 give 75. Returns 0 when payload or
     * questions is absent or of another type.
     */
    private fun getTotalTimeInSec(mCardData: HashMap<String, Any?>?): Long {
        var totalTime = 0L
        val questionList: ArrayList<*> =
            (mCardData?.get("payload") as? HashMap<String, Any?>)?.get("questions") as? ArrayList<*>
                ?: return totalTime

        for (i in 0 until questionList.size) {
            // Each list element is cast to a map without a check, so an element of another type
            // throws ClassCastException.
            val question = questionList[i] as HashMap<String, Any?>
            if (question["timeInSec"] != null && question["timeInSec"] is Long) {
                totalTime += question["timeInSec"] as Long
            }
        }
        return totalTime
    }

    private fun getQuestionCount(mCardData: HashMap<String, Any?>?): Int {
        // Returns 0 when payload or questions is missing, which tells the pass mark code to fall
        // back to 0%.
        val questionList: ArrayList<*> =
            (mCardData?.get("payload") as? HashMap<String, Any?>)?.get("questions") as? ArrayList<*>
                ?: return 0
        return questionList.size
    }

    fun setStartButtonClickListener(
        startButtonClickListener: StartButtonClickListener,
        selectedAttemptSpecial: Long
    ) {
        startListener = startButtonClickListener
        // Stores the used attempt count for the subtraction in setInstructionView.
        attemptedCount = selectedAttemptSpecial
    }

    override fun onClick(v: View?) {
        when {
            v?.id == R.id.quiz_instruction_btn -> {
                startListener?.onStartButtonClick()
            }
        }

    }

    /**
     * Each key falls back to 0, an empty string or false when it is absent or of an unexpected
     * type.
     */
    fun setInstructionView(mCardData: HashMap<String, Any?>?) {
        this.attempts = (mCardData?.get("attempts") as? Long) ?: 0L
        this.description = (mCardData?.get("description") as? String) ?: ""
        this.instruction = (mCardData?.get("instruction") as? String) ?: ""
        this.timed = (mCardData?.get("isTimer") as? Boolean) ?: false
        this.passMark = mCardData?.get("passMark") as? Long?: 0L
        this.title = mCardData?.get("title") as? String ?: ""

        titleText?.text = title

        // The text is hidden only when both parts are empty. When just one is empty, the newline
        // is still joined in.
        if (instruction.isEmpty() && description.isEmpty()) {
            instructionText?.visibility = GONE
        } else {
            instructionText?.text = instruction + "\n"  + description
        }

        // A limit above 0 means limited attempts; otherwise the card shows unlimited. Remaining
        // equals attempts minus attemptedCount, so 3 and 1 give "2 left". A remaining count of 0
        // or below matches neither branch, so the label texts stay unchanged while the limited
        // icon is still set.
        if (attempts != null && attempts!! > 0){
            var attempted = attempts?.minus(attemptedCount!!)
            if (attempted == 1.toLong()){
                attemptsLabel?.text = context.getString(R.string.final_attempt)
                attemptsText?.text = Html.fromHtml("Final attempt")
            }else if (attempted!! > 1.toLong()){
                attemptsLabel?.text = "$attempted " + context.getString(R.string.left)
                attemptsText?.text = Html.fromHtml("<b><u>$attempted</b></u> attempts left")
            }
            attemptsIcon?.background = context.resources.getDrawable(DrawableIds.attemptsLimited)

        }else {
            attemptsLabel?.text = context.getString(R.string.unlimited)
            attemptsIcon?.background = (context.resources.getDrawable(DrawableIds.attemptsUnlimited))
            attemptsText?.text = Html.fromHtml("<b><u>Unlimited</b></u> attempts left")

        }

        // passMark is turned into a percentage of the question count and truncated, so 7 of 10
        // gives 70 and 2 of 3 gives 66. With zero questions it stays 0%. Values below 0 skip this
        // block and leave the score texts unchanged.
        if (passMark != null && passMark!! > -1) {
            var passAverage = 0
            val questionSize = getQuestionCount(mCardData)
            if (questionSize != 0) {
                passAverage = (passMark!!.toDouble() / questionSize * 100).toInt()
            }
            scoreText?.text =
                "$passAverage % ${context.resources.getString(R.string.score)}"
            passMarkText?.text = Html.fromHtml(
                "You must have an overall score of <b><u>$passAverage%</b></u> ${context.resources.getString(
                    R.string.score
                )}"
            )
        }

        // The timer is shown only when the flag is set and the questions add up to more than 0
        // seconds. The total is recomputed on each call.
        if (timed == true && getTotalTimeInSec(mCardData) != 0L) {
            timeText?.text = DateTimeUtils.formatSecondsDuration(getTotalTimeInSec(mCardData))
            timerIcon?.background = (context.resources.getDrawable(DrawableIds.timerOn))
            timeLimitText?.text = Html.fromHtml("<b><u>${DateTimeUtils.formatSecondsDuration(getTotalTimeInSec(mCardData))}</b></u> time limit")
        } else {
            timeText?.text = context.resources.getString(R.string.untimed)
            timerIcon?.background = context.resources.getDrawable(DrawableIds.timerOff)
            timeLimitText?.text = context.resources.getString(R.string.untimed)
        }

    }

    /**
     * Implemented by the host to react to the start button; set through
     * setStartButtonClickListener.
     */
    interface StartButtonClickListener {
        fun onStartButtonClick()
    }

}
