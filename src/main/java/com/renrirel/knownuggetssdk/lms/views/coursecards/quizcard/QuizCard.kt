/*
 * Runs a multi-question quiz inside a course card. It draws one question at a time in a view
 * chosen by the question's "type", stores each answer in userAnswers, scores it with scoreQuestion
 * and saves it through QuizFbHelper. setCardData shuffles and loads the questions, then either
 * shows them at once (overlay) or fetches stored progress and lets onCardDataLoaded choose between
 * instructions, questions and the result. Answers arrive through view listeners or the Next button
 * into submitAnswer, and advanceToNextQuestion moves on until the index passes the end. finishQuiz
 * then scores everything, records the attempt and shows QuizResultView, while per-index caches let
 * a revisited question redraw its earlier answer.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard

import com.google.android.gms.tasks.Task
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quiz.AnswerState
import app.quiz.Coordinates
import app.quiz.QuizDragNMatchModel
import app.quiz.QuizMultiTypeModel
import app.quiz2.QuizRandomizer
import app.sheets.ToastPresenter
import carddata.CardDataAccessor
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardBaseView
import com.renrirel.knownuggetssdk.lms.views.coursecards.LineMatchCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.HotspotCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.MatchCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.QuizOptionsView
import com.renrirel.knownuggetssdk.lms.views.coursecards.QuizOptionsView.QuestionType
import com.renrirel.knownuggetssdk.lms.views.customviews.AudioPlayView
import com.renrirel.knownuggetssdk.lms.views.customviews.LockedScrollView
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.QuizCardInfo
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import dalvevex.DalveVex

/**
 * The five IDs are copied into fields and used only to build the progress path and the analytics
 * calls. The layout is inflated at construction, but nothing is shown until setCardData supplies
 * the quiz.
 */
class QuizCard(
    context: Context,
    journeyId: String?,
    courseId: String?,
    moduleId: String?,
    sectionId: String?,
    pageId: String?
) : CourseCardBaseView(context),
    View.OnClickListener {

    private var quizFinished = false
    private var resultView: QuizResultView? = null
    private var instructionView: QuizInstructionView? = null

    /**
     * Correct-answer count of the last finished attempt. finishQuiz sets it from sumScores, a
     * retry resets it to 0, and submitQuizAttempt and showResultFor compare it with passMark. It
     * is a raw count, so with passMark 3 a score of 3 passes whatever the number of questions.
     */
    var finalObtainedScore = 0

    /**
     * One-element flag. Every options view resets it to false and an image pick sets it to true.
     * While it is true, onClick ignores Previous and, outside overlay, Next; submitAnswer sets it
     * back to false when a multi-select answer does not match.
     */
    private var answeredFlags: BooleanArray? = null
    /**
     * Finished attempts. It is seeded from the stored "attempted" value in onCardDataLoaded and
     * raised by one in submitQuizAttempt; each answer's analytics carries attemptCount + 1, the
     * attempt in progress.
     */
    private var attemptCount: Long = 0
    /**
     * Numerator of the stored score string "s" ("3/5" gives 3), and later the obtained score once
     * the result is final. Analytics uses it when completedFlag is set.
     */
    private var correctCount: Int = 0
    /**
     * Set by showResultFor once the result is final (passed, attempts used up, or card already
     * consumed). It switches the analytics to correctCount and the full question count.
     */
    private var completedFlag: Boolean = false
    /**
     * From the card's "attempts" value. In submitQuizAttempt, 0 means an attempt completes the
     * card only when it passes; any other value also completes it on the attempt that reaches this
     * count.
     */
    private var maxAttempts: Long = 0
    /**
     * From the card's "passMark" value. It is compared with the number of correctly answered
     * scored questions, not with a percentage.
     */
    private var passMark: Long = 0
    private var previousAttempts: Long = 0
    /**
     * Index into questions of the question on screen. It may equal questions.size, which
     * displayQuestion treats as the end of the quiz.
     */
    private var currentQuestionIndex = 0

    /**
     * Option models of mcq and checkbox questions, by question index. showMcqOptions stores and
     * restores them, and buildCheckboxAnswers and getSingleSelectAnswer read the selection from
     * them.
     */
    private var dragDropResults = HashMap<Int, List<QuizMultiTypeModel>>()
    /**
     * Destination lists from the drag-and-drop and match views, by question index.
     * buildDestinationMap turns them into the answer, and scoreQuestion counts their withPair
     * entries.
     */
    private var destinationsByIndex = HashMap<Int, List<QuizDragNMatchModel>>()

    /**
     * Chosen image option per question index, held as its 1-based number in text, e.g. "2" for the
     * second image. It is read when an image question is redrawn.
     */
    private val selectedIndexes = HashMap<Int, String>()
    private val handler = Handler()
    /**
     * A single shared Runnable instance, which is what lets removeCallbacks in submitAnswer find
     * the pending advance.
     */
    private val nextQuestionAction = Runnable { this.advanceToNextQuestion() }

    private var thumbnailView: SimpleDraweeView? = null
    private var questionTitleText: TextView? = null
    private var questionNumberText: TextView? = null
    private var totalCountText: TextView? = null

    // Hotspot markers and the image scale/offset used to map them back
    private var hotspotResults = HashMap<Int, List<Coordinates>>()
    /**
     * Image scale and offsets reported by HotspotCardView.onImageScaled. buildHotspotPositions
     * maps a marker back with x / scale - offsetX: a marker at x 300 with scale 1.5 and offsetX 20
     * is stored as 180.
     */
    private var scale: Double = 1.0
    private var offsetX: Double = 1.0
    private var offsetY: Double = 1.0

    // Overlay mode
    private var isOverlay = false

    /**
     * Path prefix used for saving. When journeyId is non-empty it is
     * "journeyId/sectionId/courseId", otherwise "courseId/sectionId"; moduleId is passed
     * separately.
     */
    private var journeyId: String? = ""
    private var courseId: String? = ""
    private var moduleId: String? = ""
    private var sectionId: String? = ""
    private var pageId: String? = ""

    private var previousButtonLayout : RelativeLayout? = null
    private var nextButton : TextView? = null
    private var contentLayout : ConstraintLayout? = null
    private var optionsContainer : LinearLayout? = null
    private var optionsGrid: GridLayout? = null
    private var contentScrollView : LockedScrollView? = null
    private var answerHeaderView : View? = null
    private var timerLayout : RelativeLayout? = null
    private var timerText : TextView? = null
    private var timerBar: ProgressBar? = null

    /**
     * Questions of the current session, in shuffled order when a shuffle applied. Each is a map
     * read by keys such as type, text, options, answer, scored and timeInSec.
     */
    private var questions: ArrayList<HashMap<String, Any>>? = null
    /**
     * Options of the question on screen, set by displayQuestion. The mcq and image views check
     * isInitialized before reading it.
     */
    private lateinit var mOptions: ArrayList<Any>
    /**
     * One slot per question, pre-filled with the Int 0. An untouched slot is neither a String,
     * null, a list nor a map, so scoreQuestion gives it (0, 0) and it adds nothing to either
     * score. A null slot (timed out) counts as a miss on scored questions.
     */
    private var userAnswers: ArrayList<Any?>? = null
    /**
     * Every submitted answer as a map of question index, response and isCorrect, appended in
     * submitAnswer in submission order.
     */
    private val attemptLog = ArrayList<HashMap<String, Any?>>()
    /**
     * Latest answer per question index. Its size is the answered-question count reported to
     * analytics.
     */
    private val answersByIndex = HashMap<Int, Any?>()
    /**
     * Copy of the card data taken before shuffling, so loadQuizData can shuffle again from the
     * original on a retry.
     */
    var mTempCardData: HashMap<String, Any?>? = null
    /**
     * Shuffle order from QuizRandomizer for this session, or null when no shuffle was made.
     * submitAnswer uses it to map responses back to the original order, and saveAttempt stores it.
     */
    private var quizSession: QuizRandomOrder? = null

    // Timer
    private var countDownTimer: CountDownTimer? = null
    /**
     * Image option currently marked selected, so a new pick can unmark it.
     */
    private var selectedOptionView: SimpleDraweeView? = null

    /**
     * Inflates and binds the layout only; the quiz data comes later through setCardData.
     */
    init {
        this.journeyId = journeyId
        this.courseId = courseId
        this.moduleId = moduleId
        this.sectionId = sectionId
        this.pageId = pageId
        LogInstrumentation.d("courseIDs", "j: " + journeyId + " c: " + courseId + " m: " + moduleId)
        initView(context, null)
    }

    /**
     * Countdown for timed questions, ticking every interval milliseconds. startTimer runs it one
     * second longer than the question's time so the shown count starts at that time. For 30
     * seconds it runs 31000 ms and the first tick reads 30.
     */
    inner class QuizTimer(private var totalMillis: Long, interval: Long) :
        CountDownTimer(totalMillis, interval) {
        private val fadeAnimation: Animation = AlphaAnimation(1.0f, 0.0f)

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 999 ms left reads as 0 and triggers expiry below.
            val secondsRemaining = (millisUntilFinished / 1000).toInt()
            timerBar?.progress = secondsRemaining
            timerText?.text = "$secondsRemaining sec"

            // Ten seconds or fewer switches the bar and the text to the low style; above that they
            // use the normal style.
            if (secondsRemaining <= 5) {
                timerBar?.progressDrawable = resources.getDrawable(DrawableIds.timerProgressLow)
                timerText?.setTextColor(resources.getColor(ColorIds.timerLow))
            } else if (secondsRemaining <= 10) {
                timerBar?.progressDrawable = resources.getDrawable(DrawableIds.timerProgressLow)
                timerText?.setTextColor(resources.getColor(ColorIds.timerLow))
            } else {
                timerBar?.progressDrawable = resources.getDrawable(DrawableIds.timerProgressNormal)
                timerText?.setTextColor(resources.getColor(ColorIds.timerNormal))
            }

            // On expiry a null answer is submitted. scoreQuestion counts it as a miss for scored
            // questions, and submitAnswer schedules the move to the next question. stopTimer
            // cancels the countdown, so this branch runs once.
            if (secondsRemaining == 0) {
                submitAnswer(null, false)
                stopTimer()
            }
        }

        /**
         * Expiry is handled by the zero-second tick in onTick, which comes within the extra second
         * the timer runs.
         */
        override fun onFinish() {}
    }

    /**
     * Shows the timer and hides Previous, so a timed question cannot be left backwards. Any
     * running countdown is cancelled before the new one starts, and the bar's max is totalTime + 1
     * to match the tick seconds.
     */
    private fun startTimer(totalTime: Long) {
        timerLayout?.visibility = View.VISIBLE
        previousButtonLayout?.visibility = View.GONE
        countDownTimer?.cancel()
        countDownTimer = QuizTimer(((totalTime + 1) * 1000), 100).start()
        timerBar?.max = (totalTime + 1).toInt()
    }

    /**
     * Previous is ignored once the question's flag marks it answered. Next is ignored then too,
     * except in overlay mode.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            ResourceIds.rlPrevious -> {
                if (answeredFlags?.get(0) == true) return
                goToPreviousQuestion()
            }
            ResourceIds.tvNext -> {
                if (answeredFlags?.get(0) == true && !isOverlay) return
                showNextOrFinish()
            }
        }
    }

    /**
     * Acts on the Next button. Outside overlay it builds the answer for the question type and
     * submits it. Dragndrop, hotspots, match and checkbox answers are not Strings, so submitAnswer
     * schedules nothing and this method advances at once. An mcq answer (a String, or null when
     * nothing is picked) advances through the delayed Runnable, and mcq-image only advances
     * because its click already submitted. With the index past the end, the activity finishes.
     */
    private fun showNextOrFinish() {
        val questionCount = questions!!.size
        if (questionCount > currentQuestionIndex) {
            val question = questions!![currentQuestionIndex]
            val questionType = question["type"] as? String ?: ""
            // Overlay is a two-press flow. The first press relabels Next as Done, reports the card
            // consumed and redraws the question with its answers marked. The second press sees the
            // Done label and finishes the activity.
            if (isOverlay) {
                if (nextButton?.text == context.getString(StringIds.done)) {
                    (context as Activity).finish()
                    return
                }
                nextButton?.text = context.getString(StringIds.done)
                val consumptionListener = mCardConsumptionListener
                if (consumptionListener != null) {
                    // Assumes the card data holds a String "key"; the cast throws otherwise.
                    val key = mCardData?.get("key") as String
                    consumptionListener.onCardConsumed(key, true)
                }
                when (questionType) {
                    "dragndrop" -> showDragDropOptions(true)
                    "hotspots" -> showHotspotOptions(true)
                    "mcq-image" -> showImageOptions()
                    "mcq" -> showMcqOptions(true, QuestionType.SINGLE_SELECT)
                    "match" -> showMatchOptions(true)
                    "checkbox" -> showMcqOptions(true, QuestionType.MULTI_SELECT)
                }
            } else {
                when (questionType) {
                    "dragndrop" -> {
                        submitAnswer(buildDestinationMap(), false)
                        advanceToNextQuestion()
                    }
                    "hotspots" -> {
                        submitAnswer(buildHotspotPositions(), false)
                        advanceToNextQuestion()
                    }
                    "mcq-image" -> advanceToNextQuestion()
                    "mcq" -> submitAnswer(getSingleSelectAnswer(), false)
                    "match" -> {
                        submitAnswer(buildDestinationMap(), false)
                        advanceToNextQuestion()
                    }
                    "checkbox" -> {
                        submitAnswer(buildCheckboxAnswers(), true)
                        advanceToNextQuestion()
                    }
                }
            }
        } else {
            (context as Activity).finish()
        }
    }

    /**
     * Stopping the timer keeps a running countdown from submitting after the view is gone. The
     * analytics entry is refreshed with the state at that moment.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTimer()
        val cardData = mCardData
        if (cardData != null) {
            setQuizDataInAnalyticsCallback(cardData)
        }
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        val root = LayoutInflater.from(context).inflate(LayoutIds.quizCardView, this, true)
        bindViews(root)
    }

    /**
     * The content stays hidden until onCardDataLoaded or the overlay path in setCardData makes it
     * visible.
     */
    private fun bindViews(root: View) {
        questionTitleText = root.findViewById(ResourceIds.tvQuestionTitle)
        previousButtonLayout = root.findViewById(ResourceIds.rlPrevious)
        nextButton = root.findViewById(ResourceIds.tvNext)
        instructionView = root.findViewById(ResourceIds.quizInstructionView)
        questionNumberText = root.findViewById(ResourceIds.tvQuestionNumber)
        totalCountText = root.findViewById(ResourceIds.tvTotalQuestions)
        timerText = root.findViewById(ResourceIds.tvTimer)
        timerBar = root.findViewById(ResourceIds.pbTimer)
        optionsContainer = root.findViewById(ResourceIds.llOptions)
        optionsGrid = root.findViewById(ResourceIds.glImageOptions)
        contentScrollView = root.findViewById(ResourceIds.svQuizContent)
        timerLayout = root.findViewById(ResourceIds.rlTimer)
        resultView = root.findViewById(ResourceIds.quizResultView)
        thumbnailView = root.findViewById(ResourceIds.ivQuestionImage)
        contentLayout = root.findViewById(ResourceIds.clQuizLayout)
        answerHeaderView = root.findViewById(ResourceIds.vQuestionHeader)
        hintView = root.findViewById(ResourceIds.tvClearMarkers)

        contentLayout?.visibility = View.GONE
        previousButtonLayout?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        initBaseView(root)
        styleAudioButton()
    }

    /**
     * Clear-markers text for hotspot questions. It is shown once the user has placed markers, and
     * its click empties the markers.
     */
    private var hintView: TextView? = null

    /**
     * Prepares a retry. It clears the score and the per-question caches, then reloads and
     * reshuffles the questions, which also refills userAnswers with placeholders. selectedIndexes
     * is cleared by onRetryClicked.
     */
    private fun resetQuizState() {
        currentQuestionIndex = 0
        answersByIndex.clear()
        finalObtainedScore = 0
        dragDropResults.clear()
        destinationsByIndex.clear()
        hotspotResults.clear()
        loadQuizData()
    }

    /**
     * Reshuffles from the unshuffled copy so each retry can get a new order. Missing or malformed
     * questions show an error and leave the screen.
     */
    private fun loadQuizData() {
        mCardData = mTempCardData?.let { extractSessionData(it) }
        val cardData = mCardData
        if (cardData == null || !loadQuestionsFromPayload(cardData)) {
            showToast(StringIds.somethingWentWrong)
            onBackPressed()
        }
    }

    /**
     * Continuation of the progress fetch started in setCardData. With no stored progress, a failed
     * fetch or a null result, the quiz starts from the default counts; otherwise attempts and the
     * stored score are read first.
     */
    private fun onCardDataLoaded(
        cardData: HashMap<String, Any>?,
        pendingTask: Task<HashMap<String, Any>>?
    ) {
        contentLayout?.visibility = View.VISIBLE
        if (pendingTask == null || !pendingTask.isSuccessful || pendingTask.result == null) {
            showInstructionOrQuestion(cardData)
        } else {
            val progress = pendingTask.result
            attemptCount = if (progress != null) CardDataAccessor.getLongOrDefault(progress, "attempted", 0L) else 0L
            previousAttempts = if (progress != null) CardDataAccessor.getLongOrDefault(progress, "attempted", 0L) else 0L

            var scoreText = if (progress != null) CardDataAccessor.getString(progress, "s") else null
            scoreText = scoreText ?: "0/0"
            // Takes the part before "/", so "3/5" gives 3. A missing score becomes "0/0" and gives
            // 0.
            correctCount = if (scoreText.isNotEmpty()) scoreText.split("/")[0].toInt() else 0
            showInstructionOrQuestion(cardData)
        }
    }

    /**
     * Chooses the first screen. A card with consumedAt set, or one that is a completed view or
     * already consumed, goes to the result. Otherwise the questions start directly when
     * disableInstruction is true, or after the instruction view's Start button.
     */
    private fun showInstructionOrQuestion(cardData: HashMap<String, Any>?) {
        if (mCardData?.get("consumedAt") != null) {
            showResultFor(false)
            return
        }
        // mCardConsumptionListener must be set before this runs; the !! throws otherwise.
        if (!mIsCompletedView && !mCardConsumptionListener!!.isCardConsumed()) {
            val currentData = mCardData
            if (currentData != null && currentData.containsKey("disableInstruction") && CardDataAccessor.getBoolean(
                    currentData,
                    "disableInstruction",
                    false
                )
            ) {
                mNextPrevButtonListener?.onReset()
                instructionView?.visibility = View.GONE
                contentScrollView?.visibility = View.VISIBLE
                showCurrentQuestion()
                return
            }
            instructionView?.visibility = View.VISIBLE
            contentScrollView?.visibility = View.GONE
            mNextPrevButtonListener?.onRetry()
            instructionView?.setStartButtonClickListener(object :
                QuizInstructionView.StartButtonClickListener {
                override fun onStartButtonClick() {
                    mNextPrevButtonListener?.onReset()
                    instructionView?.visibility = View.GONE
                    contentScrollView?.visibility = View.VISIBLE
                    showCurrentQuestion()
                }
            }, attemptCount)
            instructionView?.setInstructionView(cardData as HashMap<String, Any?>?)
            return
        }
        showResultFor(false)
    }

    /**
     * Returns false when the payload or its questions list is missing or of another type. On
     * success userAnswers gets one Int 0 placeholder per question, so three questions give [0, 0,
     * 0].
     */
    private fun loadQuestionsFromPayload(cardData: HashMap<String, Any?>): Boolean {
        val payloadData = cardData["payload"] as? HashMap<String, Any>
        val questionList = payloadData?.get("questions") as? ArrayList<HashMap<String, Any>> ?: return false
        questions = questionList
        userAnswers = ArrayList(questionList.size)
        for (i in questionList.indices) {
            userAnswers?.add(0)
        }
        return true
    }

    /**
     * The progress dialog is dismissed again in displayQuestion. show() is wrapped because it
     * throws when the window is no longer valid. Previous is shown from the second question on,
     * and Next is hidden here so each options view decides its own visibility.
     */
    fun showCurrentQuestion() {
        val dialog = ProgressDialog(context)
        dialog.setMessage(context.getString(StringIds.pleaseWait))
        try { dialog.show() } catch (t: Exception) { t.printStackTrace() }

        if (currentQuestionIndex > 0) {
            previousButtonLayout?.visibility = View.VISIBLE
            previousButtonLayout?.isClickable = true
        }
        if (currentQuestionIndex == 0) {
            previousButtonLayout?.visibility = View.GONE
        }
        nextButton?.visibility = View.GONE
        displayQuestion(questions, dialog)
    }

    /**
     * An empty or missing imageURL hides the thumbnail instead of loading it.
     */
    private fun setQuestionImage(question: HashMap<String, Any>?) {
        val url = question?.get("imageURL") as? String ?: ""
        if (url.isNotEmpty()) {
            setThumbnail(url)
        } else {
            thumbnailView?.visibility = View.GONE
        }
    }

    /**
     * Draws the question at currentQuestionIndex, releasing audio from the previous question
     * first. An index at or past the list size ends the quiz through finishQuiz instead. A
     * missing, non-String or unknown type shows an error and leaves the screen.
     */
    private fun displayQuestion(
        questionList: ArrayList<HashMap<String, Any>>?,
        dialog: ProgressDialog
    ) {
        dialog.dismiss()
        cvAudioPlayView?.releasePlayer()
        cvAudioPlayView?.visibility = View.GONE
        if (questionList == null) return

        // (index + 1) > size holds from index == size on: with 5 questions, index 5 finishes the
        // quiz.
        if ((currentQuestionIndex + 1) > questionList.size) {
            dialog.dismiss()
            quizFinished = true
            finishQuiz()
            return
        }

        val question = questionList[currentQuestionIndex]
        // isTimer is a card-level switch; each question's own timeInSec gives the length.
        val isTimerEnabled = mCardData?.let { CardDataAccessor.getBoolean(it, "isTimer", false) } ?: false
        val waitForAudio = setupQuestionAudio(question, isTimerEnabled)

        totalCountText?.text = "/" + questionList.size
        when {
            question["type"] == null || question["type"] !is String -> {
                dialog.dismiss()
                showToast(StringIds.somethingWentWrong)
                onBackPressed()
                return
            }
            else -> {
                val type = question["type"] as String
                if (isOverlay) {
                    questionNumberText?.visibility = View.GONE
                    totalCountText?.visibility = View.GONE
                    answerHeaderView?.visibility = View.GONE
                }
                val titleText = question["text"] as? String
                if (titleText != null) {
                    questionTitleText?.text = titleText
                    // Shown 1-based, so index 0 reads as question 1.
                    questionNumberText?.text = context.resources.getString(StringIds.quizQuestionName) + " " + (currentQuestionIndex + 1)
                }
                // Defaults to an empty list, so the mcq view draws nothing when options are
                // missing.
                mOptions = (question["options"] as? ArrayList<Any>) ?: ArrayList()
                setQuestionImage(question)
                // With the timer on, auto-playing audio delays the start: setupQuestionAudio's
                // listener starts the timer when playback ends.
                if (!isTimerEnabled) {
                    hideTimerLayout()
                } else if (!waitForAudio) {
                    startTimerFromMap(question, isTimerEnabled)
                }
                hintView?.visibility = View.GONE
                // Re-enables the scrolling that showMatchOptions turns off.
                contentScrollView?.setScrollingEnabled(true)
                when (type) {
                    "dragndrop" -> showDragDropOptions(false)
                    "hotspots" -> showHotspotOptions(false)
                    "mcq-image" -> showImageMcqOptions()
                    "mcq" -> showMcqOptions(false, QuestionType.SINGLE_SELECT)
                    "match" -> showMatchOptions(false)
                    "checkbox" -> showMcqOptions(false, QuestionType.MULTI_SELECT)
                    else -> {
                        showToast(StringIds.somethingWentWrong)
                        onBackPressed()
                    }
                }
                // In overlay the last question keeps Next visible and Previous hidden, so the user
                // can finish.
                if (isOverlay && (currentQuestionIndex + 1) == questionList.size) {
                    nextButton?.visibility = View.VISIBLE
                    previousButtonLayout?.visibility = View.GONE
                }
            }
        }
    }

    // Returns whether the audio auto-plays, in which case the timer waits for it
    private fun setupQuestionAudio(question: HashMap<String, Any>, isTimerEnabled: Boolean): Boolean {
        // Returns the autoPlay setting whenever the question has an "audio" entry. The audio map
        // is cast to String values, and its listener starts the question timer when playback ends.
        if (question.containsKey("audio")) {
            val autoPlay = CardDataAccessor.getBoolean(question, "autoPlayAudio", false)
            val audio = CardDataAccessor.getMap(question, "audio") as HashMap<String, String>
            val url = audio["url"]
            if (url != null) {
                cvAudioPlayView?.visibility = View.VISIBLE
                cvAudioPlayView?.audioUrl = url
                cvAudioPlayView?.setAutoPlay(autoPlay)
                if (isOverlay) {
                    attachAudioBelowTitle()
                }
                cvAudioPlayView?.setup(object : CourseCardBaseView.AudioPlaybackListener {
                    override fun onAudioStarted() {}
                    override fun onAudioEnded() {
                        startTimerFromMap(question, isTimerEnabled)
                    }
                })
            }
            return autoPlay
        }
        return false
    }

    private fun styleAudioButton() {
        cvAudioPlayView?.setBlackButton(true)
    }

    /**
     * Overlay layout: pins the audio control to the parent's end and the title's top, and clears
     * its bottom constraint (-1 is ConstraintLayout's unset value). The control must sit in a
     * ConstraintLayout; the casts throw otherwise.
     */
    private fun attachAudioBelowTitle() {
        val params = cvAudioPlayView?.layoutParams as ConstraintLayout.LayoutParams
        params.endToEnd = (cvAudioPlayView?.parent as ConstraintLayout).id
        params.topToTop = questionTitleText?.id!!
        params.bottomToBottom = -1
        cvAudioPlayView?.requestLayout()
    }

    /**
     * Scores all questions and records the attempt only when the maximum score is above 0, i.e. at
     * least one scored question was answered or timed out. With two scored questions answered and
     * one right, the score is 1 of 2 and the result is shown. With no scored answers an error is
     * shown and the screen is left.
     */
    fun finishQuiz() {
        val dialog = ProgressDialog(context)
        dialog.setMessage(context.getString(StringIds.submittingQuiz))
        try { dialog.show() } catch (t: Exception) { t.printStackTrace() }
        val scores = sumScores(0, 0)
        val score = scores.first
        val maxScore = scores.second
        finalObtainedScore = score
        if (maxScore > 0) {
            dialog.dismiss()
            submitQuizAttempt(questions)
            showResultFor(true)
        } else {
            dialog.dismiss()
            showToast(StringIds.quizSubmitError)
            onBackPressed()
        }
    }

    /**
     * Stores the answer for the current question and returns true, or returns false when the index
     * is past userAnswers. The answer is logged with its correctness. Outside overlay it is
     * remapped to the original order through quizSession, sent to analytics with attempt number
     * attemptCount + 1 and saved under the question's index.
     */
    fun submitAnswer(answer: Any?, isMultiSelect: Boolean): Boolean {
        try {
            if ((userAnswers != null && userAnswers!!.size <= currentQuestionIndex)) return false
            userAnswers?.set(currentQuestionIndex, answer)

            if (isMultiSelect) {
                if (userAnswers?.get(currentQuestionIndex) is ArrayList<*>) {
                    val selectedAnswers = userAnswers?.get(currentQuestionIndex) as ArrayList<String>
                    val expectedAnswers = ArrayList<String>()
                    // Expected answers come from the question's "answers" text split on commas, so
                    // "2,4" gives ["2", "4"]. A missing value defaults to ",", which gives two
                    // empty strings.
                    val answerText = if (questions != null) {
                        questions!![currentQuestionIndex]?.get("answers") as String? ?: ","
                    } else ","
                    for (token in answerText.split(",").toTypedArray()) {
                        expectedAnswers.add(token)
                    }
                    if (!sameAnswerSet(selectedAnswers, expectedAnswers)) {
                        answeredFlags!![0] = false
                    }
                }
            }
            answersByIndex[currentQuestionIndex] = answer

            var finalAnswer: HashMap<String, Any?>? = null
            val answerMap = HashMap<String, Any?>().also {
                it["question"] = currentQuestionIndex
                it["response"] = answer
            }

            val result = scoreQuestion(currentQuestionIndex)
            // isCorrect is true only when scoreQuestion gives a positive score, so answers to
            // unscored questions are logged as not correct.
            answerMap["isCorrect"] = result.first > 0
            attemptLog.add(answerMap)

            val quizId = mCardData?.get("key") as? String ?: ""
            val sessionPath = if (!journeyId.isNullOrEmpty()) {
                journeyId + "/" + sectionId + "/" + courseId
            } else courseId + "/" + sectionId

            // Overlay redraws answers for review only, so nothing is sent, saved or scheduled.
            if (isOverlay) return true

            finalAnswer = quizSession?.let { QuizRandomizer().remapResponse(answerMap, it) }
            finalAnswer = finalAnswer ?: answerMap

            DalveVex.raiseQuizAnswerAnalytics(
                context,
                journeyId,
                courseId,
                moduleId,
                quizId,
                sectionId,
                pageId,
                finalAnswer,
                (attemptCount + 1)
            )

            val questionIndex = currentQuestionIndex
            // A null answer, as from an expired timer, is saved as an empty string.
            val value = userAnswers?.get(questionIndex) ?: ""
            QuizFbHelper.saveResponse(
                context,
                sessionPath,
                moduleId,
                quizId,
                questionIndex,
                value
            )
            // Only String or null answers schedule the advance, one second later; callers advance
            // other types themselves. Removing first means a second submission within that second
            // replaces the pending advance rather than adding another.
            if (answer is String || answer == null) {
                if (!isOverlay) {
                    handler.removeCallbacks(nextQuestionAction)
                    handler.postDelayed(nextQuestionAction, 1000L)
                }
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Splits a comma-separated answer: "1,3" gives ["1", "3"] and "2" gives ["2"].
     */
    fun splitAnswers(answer: String): Array<String> {
        if (answer.contains(",")) {
            return answer.split(",").toTypedArray()
        }
        return arrayOf(answer)
    }

    /**
     * Closes an attempt. It raises attemptCount and saves it with the shuffle order and the score
     * as "score/questions", e.g. "3/5". The card completes when the attempt passes or, with a
     * non-zero maxAttempts, when this was the last allowed attempt. With passMark 3 and
     * maxAttempts 2, a score of 2 completes the card on attempt 2 but not on attempt 1.
     */
    private fun submitQuizAttempt(questionResponse: ArrayList<HashMap<String, Any>>?) {
        attemptCount += 1
        val quizId = mCardData?.get("key") as? String ?: ""
        val sessionKey = if (!journeyId.isNullOrEmpty()) journeyId + "/" + sectionId + "/" + courseId else courseId + "/" + sectionId
        QuizFbHelper.saveAttempt(
            context,
            sessionKey,
            moduleId,
            quizId,
            attemptCount,
            quizSession,
            finalObtainedScore.toString() + "/" + questionResponse!!.size
        )

        // With maxAttempts 0, only a pass completes the card.
        val maxAttemptsReached = maxAttempts == 0L && finalObtainedScore >= passMark.toInt()
        val passedOrExhausted =
            maxAttemptsReached || (maxAttempts != 0L && (finalObtainedScore >= passMark.toInt() || attemptCount == maxAttempts))
        if (passedOrExhausted) {
            val cardData = mCardData
            if (cardData != null) {
                setQuizDataInAnalyticsCallback(cardData)
            }
            checkAndConsumeCard()
        }
    }

    /**
     * Adds scoreQuestion's (score, maximum) over every question onto the starting values; callers
     * pass 0, 0. Returns the starting values when questions or answers are not loaded.
     */
    private fun sumScores(score: Int, maxScore: Int): Pair<Int, Int> {
        var score = score
        var maxScore = maxScore
        if (questions != null && userAnswers != null) {
            for (i in questions!!.indices) {
                val pair = scoreQuestion(i)
                maxScore += pair.second
                score += pair.first
            }
        }
        return Pair(score, maxScore)
    }

    // Returns (score, maximum score) for the question at the given index
    private fun scoreQuestion(index: Int): Pair<Int, Int> {
        val question = questions!![index]
        val shouldValidate = question["scored"] as Boolean? ?: false
        val correctAnswers = question["answer"] as String? ?: ","

        if (userAnswers!![index] is String) {
            val a = userAnswers!![index] as String
            if (!shouldValidate) {
                return Pair(0, 0)
            } else {
                return if (correctAnswers == a) Pair(1, 1) else Pair(0, 1)
            }
        } else if (userAnswers!![index] == null) {
            return if (shouldValidate) {
                Pair(0, 1)
            } else {
                Pair(0, 0)
            }
        } else if (userAnswers!![index] is ArrayList<*>) {
            // A list of Strings (checkbox) is compared with the comma-split "answer" ignoring
            // order. A list of maps (hotspots) scores only if every marker carries a "hotspot"
            // key, and an empty list gives (0, 0).
            val answerList = userAnswers!![index] as ArrayList<*>
            try {
                if (answerList.size > 0 && answerList[0] is String) {
                    val correctTokens = ArrayList<String>()
                    for (token in correctAnswers.split(",").toTypedArray()) {
                        correctTokens.add(token)
                    }
                    if (!shouldValidate) {
                        return Pair(0, 0)
                    }
                    return try {
                        if (sameAnswerSet(answerList as ArrayList<String>, correctTokens)) {
                            Pair(1, 1)
                        } else {
                            Pair(0, 1)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Pair(0, 1)
                    }
                }
                if (answerList.size <= 0 || answerList[0] !is HashMap<*, *> || !shouldValidate) {
                    return Pair(0, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return Pair(0, 0)
            }
            try {
                var allHotspots = true
                // buildHotspotPositions adds "hotspot" only to markers on a correct area, so one
                // marker without it fails the question: two markers with one outside give (0, 1).
                for (value in answerList) {
                    if (!(value as HashMap<*, *>).containsKey("hotspot")) {
                        allHotspots = false
                    }
                }
                if (allHotspots) return Pair(1, 1)
                return Pair(0, 1)
            } catch (e: Exception) {
                e.printStackTrace()
                return Pair(0, 1)
            }
        } else if (userAnswers!![index] is HashMap<*, *>) {
            // A map (dragndrop, match) holds destination id to source id and scores 1 only when
            // every pair uses equal ids.
            var score = 0
            var maxScore = 1
            val answerMap: HashMap<String, String>
            try {
                answerMap = userAnswers!![index] as HashMap<String, String>
                val correctTokens = ArrayList<String>()
                for (token in correctAnswers.split(",").toTypedArray()) correctTokens.add(token)
            } catch (e: Exception) {
                e.printStackTrace()
                return Pair(0, 0)
            }
            if (shouldValidate) {
                try {
                    score = if (allEntriesMatch(answerMap)) 1 else 0
                } catch (e: Exception) {
                    e.printStackTrace()
                    return Pair(score, maxScore)
                }
            } else {
                score = 0
                maxScore = 0
            }
            val questionList = questions ?: return Pair(score, maxScore)
            try {
                // Three withPair destinations with two answered pairs give (0, 1). With no
                // destinations cached the !! throws, and the catch keeps the score computed above.
                if (CardDataAccessor.getString(questionList[index], "type") == "dragndrop") {
                    var pairedCount = 0
                    for (item in destinationsByIndex[index]!!) {
                        if (item.withPair) pairedCount++
                    }
                    // Fewer answered pairs than paired destinations lowers the score
                    if (answerMap.size < pairedCount) {
                        return Pair(0, maxScore)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Pair(score, maxScore)
        }
        return Pair(0, 0)
    }

    /**
     * Steps back, never below 0, and redraws; the per-question caches put back the earlier answer.
     */
    private fun goToPreviousQuestion() {
        if (currentQuestionIndex > 0) currentQuestionIndex--
        showCurrentQuestion()
    }

    /**
     * No upper bound here: reaching questions.size makes displayQuestion call finishQuiz.
     */
    private fun advanceToNextQuestion() {
        currentQuestionIndex++
        showCurrentQuestion()
    }

    private fun hideTimerLayout() {
        timerLayout?.visibility = View.GONE
    }

    /**
     * Cancels without clearing the reference; with no timer running it only logs.
     */
    private fun stopTimer() {
        LogInstrumentation.d("TimerStoped", "1cancelled")
        if (countDownTimer != null) {
            LogInstrumentation.d("TimerStoped", "2cancelled")
            countDownTimer?.cancel()
        }
    }

    /**
     * Builds this card's analytics entry and stores it in the shared LMSCourseAnalytics list.
     * Before the result is final it reports the live score and the number of questions answered.
     * After completedFlag is set it reports the stored correctCount and the full question count.
     * Status is "not started" with nothing answered and no final result, "pass" when the count
     * reaches passMark, and otherwise "fail".
     */
    private fun setQuizDataInAnalyticsCallback(cardData: HashMap<String, Any?>?) {
        val cardInfo = QuizCardInfo()
        val scores = sumScores(0, 0)
        cardInfo.setCardId(if (cardData != null) CardDataAccessor.getStringOrDefault(cardData, "id", "") else null)
        cardInfo.setCardName(if (cardData != null) CardDataAccessor.getStringOrDefault(cardData, "title", "") else null)
        cardInfo.setNoOfQuestion(totalQuizQuestionsSize)
        cardInfo.setNoOfAttemptsMade(attemptCount.toInt())
        if (!completedFlag) {
            cardInfo.setNoOfCorrectAnswer(scores.first)
            cardInfo.setNoOfQuestionAnswered(answersByIndex.size)
        } else {
            cardInfo.setNoOfCorrectAnswer(correctCount)
            cardInfo.setNoOfQuestionAnswered(questions!!.size)
        }
        val passPercentValue = if (cardData != null) {
            // passPercent defaults to -1 when absent.
            CardDataAccessor.getLongOrDefault(cardData, "passPercent", -1L).toInt()
        } else null
        cardInfo.setPassingThresholdPercentage(passPercentValue!!)
        val hasPassed = if (completedFlag) correctCount >= passMark else scores.first >= passMark
        if (cardInfo.getNoOfQuestionAnswered() <= 0 && !completedFlag) {
            cardInfo.setQuizStatus("not started")
        } else if (hasPassed) {
            cardInfo.setQuizStatus("pass")
        } else {
            cardInfo.setQuizStatus("fail")
        }
        // An entry equal to cardInfo, as QuizCardInfo.equals decides, is replaced in place;
        // otherwise cardInfo is appended.
        val existingList = LMSCourseAnalytics.getInstance().quizCards
        if (existingList == null || existingList.isEmpty()) {
            val newList = ArrayList<QuizCardInfo>()
            newList.add(cardInfo)
            LMSCourseAnalytics.getInstance().quizCards = newList
        } else {
            if (!existingList.contains(cardInfo)) existingList.add(cardInfo)
            else existingList.set(existingList.indexOf(cardInfo), cardInfo)

            LMSCourseAnalytics.getInstance().quizCards = existingList
        }
    }

    /**
     * Swaps the question view for QuizResultView. The result counts as final (validated) when the
     * score reaches passMark, when attemptCount equals maxAttempts, or when the card is already
     * consumed or shown as completed. A final result sets completedFlag and lets the pager move on
     * with onNext. checkNow goes straight to the result view, along with the remaining attempts,
     * maxAttempts - attemptCount.
     */
    private fun showResultFor(checkNow: Boolean) {
        mNextPrevButtonListener?.onRetry()
        mNextPrevButtonListener?.onSkip()
        if (resultView != null) {
            contentScrollView?.visibility = View.GONE
            resultView!!.visibility = View.VISIBLE
            val obtained = finalObtainedScore.toLong()
            // With passMark 3 and maxAttempts 2, a score of 1 after attempt 2 is final and
            // failing, and on an evaluative card it marks the course failed.
            var validated = obtained >= passMark || attemptCount == maxAttempts
            if (validated) {
                completedFlag = true
                if (obtained != 0L) {
                    correctCount = obtained.toInt()
                }
                if (obtained < passMark) {
                    if (mCardData?.get("isEvaluative") != null) {
                        // Only a Boolean true marks the course failed; other values of
                        // isEvaluative leave it unchanged.
                        if (mCardData?.get("isEvaluative") == true) {
                            LMSCourseAnalytics.getInstance().courseFailed = true
                        }
                    }
                }
            } else if (mCardData?.get("consumedAt") != null || mIsCompletedView) {
                completedFlag = true
                validated = true
            }
            if (validated) {
                mNextPrevButtonListener?.onNext()
            }
            resultView!!.showResult(
                mCardData,
                journeyId,
                courseId,
                moduleId,
                sectionId,
                maxAttempts - attemptCount,
                validated,
                object : QuizResultView.QuizResultListener {
                    override fun onOkClicked() {
                        mCardConsumptionListener?.moveToNextCard()
                    }
                    // Retry restarts from question 0 with a fresh shuffle and cleared answers.
                    // attemptCount is kept, so the attempt limit still applies.
                    override fun onRetryClicked() {
                        resetQuizState()
                        selectedIndexes.clear()
                        showCurrentQuestion()
                        resultView?.visibility = View.GONE
                        contentScrollView?.visibility = View.VISIBLE
                    }
                }, checkNow
            )
        }
    }

    /**
     * Shows the thumbnail before loading. An IllegalArgumentException from the loader is printed
     * and the view stays visible.
     */
    fun setThumbnail(thumbnail: String?) {
        try {
            thumbnailView?.visibility = View.VISIBLE
            ImageLoaderUtils.loadImage(thumbnailView, thumbnail)

        } catch (e : IllegalArgumentException){
            e.printStackTrace()
        }
    }

    /**
     * Order-insensitive but count-sensitive. Both lists are copied and sorted before comparing, so
     * the callers' lists keep their order. ["3","1"] against ["1","3"] matches, ["1","1"] against
     * ["1","3"] does not, two nulls match and one null does not.
     */
    private fun sameAnswerSet(
        correctAnswers: ArrayList<String>?,
        userAnswers: ArrayList<String>?
    ): Boolean {
        if (correctAnswers == null && userAnswers == null) return true
        if (correctAnswers != null && userAnswers != null && correctAnswers.size == userAnswers.size) {
            val a = ArrayList(correctAnswers)
            val b = ArrayList(userAnswers)
            a.sort()
            b.sort()
            return a == b
        }
        return false
    }

    /**
     * Does nothing when the context is not an Activity.
     */
    private fun onBackPressed() {
        if (context is Activity) (context as Activity).onBackPressed()
    }

    /**
     * Returns -1 when no questions are loaded.
     */
    private val totalQuizQuestionsSize: Int
        get() = if (questions != null) {
            questions!!.size
        } else {
            -1
        }

    private val passPercent: Long
        get() = passMark / totalQuizQuestionsSize * 100

    /**
     * Requires an Activity context; the cast throws otherwise.
     */
    private fun getScreenWidth(): Int {
        val display = (context as Activity).windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * Sets both enabled and clickable so a disabled Next takes no clicks.
     */
    private fun setNextButtonEnabled(enabled: Boolean) {
        nextButton?.isEnabled = enabled
        nextButton?.isClickable = enabled
    }

    private fun getLayoutParam(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    }

    /**
     * Always stops the current timer first, so a question without a time does not inherit the
     * previous countdown. Only a Long timeInSec starts a new one; any other type is ignored.
     */
    private fun startTimerFromMap(question: HashMap<String, Any>?, isTimerEnabled: Boolean) {
        stopTimer()
        if (question == null) return
        val time = question["timeInSec"]
        if (time == null) return
        if (time is Long) {
            if (isTimerEnabled) {
                startTimer(time)
            }
        }
    }

    private fun clearOptionViews() {
        optionsContainer?.removeAllViews()
        optionsGrid?.removeAllViews()
    }

    /**
     * Draws mcq and checkbox options, if there are any. Next stays visible for checkbox questions,
     * reads Done in single-select review, and is hidden for single-select answering, where a pick
     * submits at once. Models saved for this index go to the view first, then the view's new
     * models replace them in the cache, where the answer builders read them. In review the verdict
     * toast is shown from those models.
     */
    private fun showMcqOptions(validate: Boolean, questionType: QuestionType) {
        if (::mOptions.isInitialized && mOptions.size > 0) {
            answeredFlags = booleanArrayOf(false)
            clearOptionViews()
            if (questionType == QuestionType.MULTI_SELECT) {
                nextButton?.visibility = View.VISIBLE
            } else if (validate) {
                nextButton?.text = context.getString(StringIds.done)
            } else {
                nextButton?.visibility = View.GONE
            }
            setNextButtonEnabled(false)
            val question: HashMap<String, Any>? = questions!![currentQuestionIndex]
            val isLimit = question?.get("isLimit") as Boolean? ?: false
            val answers = question?.get("answer")?.let { splitAnswers(it as String) }

            val optionsView = QuizOptionsView(context)
            optionsView.layoutParams = getLayoutParam()
            optionsView.mListOptions = mOptions.map { it.toString() }
            optionsView.validate = validate
            optionsView.answerList = answers
            val savedModels = dragDropResults[currentQuestionIndex]
            if (savedModels != null) {
                optionsView.mListQuizMultiTypeModel.addAll(savedModels)
                if (savedModels.any { it.isSelected }) {
                    nextButton?.visibility = View.VISIBLE
                    setNextButtonEnabled(true)
                }
            }
            val optionModels = optionsView.buildQuizModels()
            dragDropResults.remove(currentQuestionIndex)
            dragDropResults[currentQuestionIndex] = optionModels
            if (answers != null && validate) {
                checkMultiTypeAnswers(optionModels, answers)
            }
            // Selecting a single-select option submits through showNextOrFinish straight away. An
            // empty selection disables Next, except in review.
            optionsView.setQuestionAdapter(questionType, isLimit) { selected ->
                if (selected.isNotEmpty()) {
                    setNextButtonEnabled(true)
                    // Single-select answers move on as soon as one is picked
                    if (questionType != QuestionType.MULTI_SELECT && !isOverlay) {
                        showNextOrFinish()
                    }
                } else if (validate) {
                    setNextButtonEnabled(true)
                } else {
                    setNextButtonEnabled(false)
                }
            }
            optionsContainer?.addView(optionsView)
        }
    }

    /**
     * Draws a drag-and-drop question. Destinations saved for this index are put back and checked,
     * which enables Next, and in review the verdict toast follows from their answer types. The
     * listener caches each change and enables Next once any destination holds a source.
     */
    private fun showDragDropOptions(validate: Boolean) {
        answeredFlags = booleanArrayOf(false)
        clearOptionViews()
        nextButton?.visibility = View.VISIBLE
        setNextButtonEnabled(false)
        val dragView = MatchCardView(context)
        dragView.layoutParams = getLayoutParam()
        val question = questions?.get(currentQuestionIndex)
        (question?.get("options") as? HashMap<String, Any?>)?.let { dragView.loadOptions(it) }
        dragView.setValidate(validate)
        val savedDestinations = destinationsByIndex[currentQuestionIndex]
        if (savedDestinations != null) {
            dragView.optionDestinationList.clear()
            dragView.optionDestinationList.addAll(savedDestinations)
            dragView.validateAnswers()
            setNextButtonEnabled(true)
        }
        if (validate) {
            nextButton?.text = context.getString(StringIds.done)
            checkDestinationAnswers(dragView.optionDestinationList)
        }
        dragView.refreshLists()
        dragView.updateListener = object : MatchCardView.MatchUpdateListener {
            override fun onOptionsUpdated(destinationList: ArrayList<QuizDragNMatchModel>) {
                destinationsByIndex[currentQuestionIndex] = destinationList
                setNextButtonEnabled(destinationList.any { it.sourceValue != null })
            }
        }
        optionsContainer?.addView(dragView)
    }

    /**
     * Draws a hotspot question. Saved markers are put back on the image when answering, or only
     * judged by the verdict toast in review. The listener records the image scale for
     * buildHotspotPositions and caches the markers. While answering with markers placed it shows
     * the clear-markers text; review keeps Next enabled.
     */
    private fun showHotspotOptions(validate: Boolean) {
        answeredFlags = booleanArrayOf(false)
        clearOptionViews()
        nextButton?.visibility = View.VISIBLE
        setNextButtonEnabled(false)
        val hotspotView = HotspotCardView(context)
        hotspotView.layoutParams = getLayoutParam()
        val question = questions?.get(currentQuestionIndex)
        hotspotView.setValidate(validate)
        (question?.get("hotspotUrl") as? String)?.let { hotspotView.setImage(it) }
        (question?.get("options") as? ArrayList<Any?>)?.let { hotspotView.addHotspotTypes(it) }
        val savedMarkers = hotspotResults[currentQuestionIndex]
        if (savedMarkers != null) {
            setNextButtonEnabled(true)
            if (validate) {
                nextButton?.text = context.getString(StringIds.done)
                checkHotspotAnswers(savedMarkers)
            } else {
                hotspotView.setMarkerOptions(savedMarkers)
            }
        }
        // Clearing sends an empty marker list to the view.
        hintView?.setOnClickListener { hotspotView.setMarkerOptions(ArrayList()) }
        hotspotView.updateListener = object : HotspotCardView.HotspotUpdateListener {
            override fun onImageScaled(scale: Double, offsetX: Double, offsetY: Double) {
                this@QuizCard.scale = scale
                this@QuizCard.offsetX = offsetX
                this@QuizCard.offsetY = offsetY
            }

            override fun onHotspotsChanged(hasMarkers: Boolean, coordinates: List<Coordinates>) {
                setNextButtonEnabled(hasMarkers)
                hotspotResults[currentQuestionIndex] = coordinates
                if (!validate && !isOverlay && coordinates.isNotEmpty()) {
                    hintView?.visibility = View.VISIBLE
                } else if (validate || !isOverlay) {
                    if (validate) {
                        hintView?.visibility = View.GONE
                        setNextButtonEnabled(true)
                    } else {
                        hintView?.visibility = View.GONE
                    }
                }
            }
        }
        optionsContainer?.addView(hotspotView)
        if (validate) {
            setNextButtonEnabled(true)
        }
    }

    /**
     * Draws a line-match question the same way as drag and drop. Saved connections are restored
     * and evaluated, and review shows the verdict toast. Each change is cached, with Next enabled
     * only while pairs exist.
     */
    private fun showMatchOptions(validate: Boolean) {
        answeredFlags = booleanArrayOf(false)
        clearOptionViews()
        nextButton?.visibility = View.VISIBLE
        setNextButtonEnabled(false)
        val matchView = LineMatchCardView(context)
        matchView.layoutParams = getLayoutParam()
        val question = questions?.get(currentQuestionIndex)
        matchView.validate = validate
        (question?.get("options") as? HashMap<String?, Any?>)?.let { matchView.loadOptions(it) }
        val savedDestinations = destinationsByIndex[currentQuestionIndex]
        if (savedDestinations != null) {
            matchView.optionDestinationList.clear()
            matchView.optionDestinationList.addAll(savedDestinations)
            matchView.evaluateAnswers()
            setNextButtonEnabled(true)
        }
        if (validate) {
            nextButton?.text = context.getString(StringIds.done)
            checkDestinationAnswers(matchView.optionDestinationList)
        }
        // Scrolling of the content is turned off while the match view is shown. displayQuestion
        // turns it back on for the next question.
        contentScrollView?.setScrollingEnabled(false)
        matchView.populate()
        matchView.updateListener = object : LineMatchCardView.LineUpdateListener {
            override fun onDrawingChanged(isDragging: Boolean) {}

            override fun onConnectionsChanged(destinationList: List<QuizDragNMatchModel>, hasPairs: Boolean) {
                destinationsByIndex[currentQuestionIndex] = destinationList
                setNextButtonEnabled(hasPairs)
            }
        }
        optionsContainer?.addView(matchView)
    }

    /**
     * Draws the image options as squares of half the screen width less 60 pixels, each with its
     * 1-based option number as view id. A pick saved in selectedIndexes is redrawn selected, with
     * Next enabled.
     */
    private fun showImageMcqOptions() {
        if (::mOptions.isInitialized) {
            answeredFlags = booleanArrayOf(false)
            val params = RelativeLayout.LayoutParams(getScreenWidth() / 2 - 60, getScreenWidth() / 2 - 60)
            params.setMargins(12, 15, 5, 5)
            setNextButtonEnabled(false)
            optionsGrid!!.visibility = View.VISIBLE
            optionsContainer?.removeAllViews()
            optionsGrid?.removeAllViews()
            val size = mOptions.size
            var selectedView: SimpleDraweeView? = null
            for (i in 0 until size) {
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mOptions[i] as String))
                    .setProgressiveRenderingEnabled(true).build()
                val optionView = SimpleDraweeView(context)
                (optionView.hierarchy as GenericDraweeHierarchy).setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                (optionView.hierarchy as GenericDraweeHierarchy).setPlaceholderImage(DrawableIds.imagePlaceholder)
                optionView.setPadding(10, 10, 10, 10)
                optionView.setImageRequest(request)
                val optionNumber = i + 1
                optionView.id = optionNumber
                optionView.layoutParams = params
                optionView.isSelected = false
                optionView.background = context.resources.getDrawable(DrawableIds.imageOptionBackground)
                if (selectedIndexes.size > 0) {
                    try {
                        // The saved text is 1-based, so "2" selects index 1. Text that is not a
                        // number is printed and skipped.
                        val selected = selectedIndexes[currentQuestionIndex]?.let { it.toInt() - 1 }
                        if (selected != null && selected == i) {
                            optionView.isSelected = true
                            nextButton?.visibility = View.VISIBLE
                            nextButton?.isClickable = true
                            setNextButtonEnabled(true)
                            selectedView = optionView
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
                // selectedView is declared outside the loop, so once the saved pick is found it
                // stays assigned in later iterations.
                if (selectedView != null) {
                    selectedOptionView = selectedView
                }
                // A pick marks the question answered, which blocks Previous and Next in onClick,
                // and outside overlay it disables all option clicks. The option number is saved
                // and submitted as text, so submitAnswer moves on one second later.
                optionView.setOnClickListener {
                    answeredFlags!![0] = true
                    selectedOptionView?.isSelected = false
                    if (!isOverlay) {
                        disableOptionClicks()
                    }
                    selectedOptionView = optionView
                    optionView.isSelected = true
                    selectedIndexes[currentQuestionIndex] = optionNumber.toString()
                    submitAnswer(optionNumber.toString(), false)
                    setNextButtonEnabled(true)
                }
                optionsGrid!!.addView(optionView)
            }
        }
    }

    // Overlay review of an image question: marks the correct and the chosen option
    private fun showImageOptions() {
        // Review of an image question. The correct option, whose 1-based number equals "answer",
        // gets the correct background. The chosen option gets a correct foreground and toast when
        // it matches, or a wrong toast otherwise. No click listeners are set.
        if (::mOptions.isInitialized) {
            answeredFlags = booleanArrayOf(false)
            val params = RelativeLayout.LayoutParams(getScreenWidth() / 2 - 60, getScreenWidth() / 2 - 60)
            params.setMargins(12, 15, 5, 5)
            optionsGrid!!.visibility = View.VISIBLE
            optionsContainer?.removeAllViews()
            optionsGrid?.removeAllViews()
            val size = mOptions.size
            for (i in 0 until size) {
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mOptions[i] as String))
                    .setProgressiveRenderingEnabled(true).build()
                val optionView = SimpleDraweeView(context)
                (optionView.hierarchy as GenericDraweeHierarchy).setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                (optionView.hierarchy as GenericDraweeHierarchy).setPlaceholderImage(DrawableIds.imagePlaceholder)
                optionView.setPadding(10, 10, 10, 10)
                optionView.setImageRequest(request)
                val optionNumber = i + 1
                optionView.id = optionNumber
                optionView.layoutParams = params
                // A missing answer defaults to ",", which matches no option number.
                val correctAnswer = questions!![currentQuestionIndex]["answer"] as String? ?: ","
                if (optionNumber.toString() == correctAnswer) {
                    optionView.setBackgroundColor(resources.getColor(ColorIds.correctOptionBackground))
                }
                if (selectedIndexes.size > 0) {
                    try {
                        val selected = selectedIndexes[currentQuestionIndex]?.let { it.toInt() - 1 }
                        if (selected != null && selected == i) {
                            if (userAnswers!![currentQuestionIndex] is String) {
                                if (userAnswers!![currentQuestionIndex] as String == correctAnswer) {
                                    optionView.setBackgroundColor(resources.getColor(ColorIds.correctOptionBackground))
                                    optionView.foreground = resources.getDrawable(DrawableIds.correctOptionForeground)
                                    setResultText(true)
                                } else {
                                    setResultText(false)
                                }
                            }
                            nextButton?.visibility = View.VISIBLE
                            nextButton?.isClickable = true
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
                optionsGrid!!.addView(optionView)
            }
        }
    }

    /**
     * Disables the text options in the list and the image options in the grid. Next stays
     * clickable only in overlay, and Previous is disabled.
     */
    private fun disableOptionClicks() {
        if (optionsContainer != null) {
            val childCount = optionsContainer!!.childCount
            for (i in 0 until childCount) {
                if (optionsContainer!!.getChildAt(i) is QuizTextOptionView) {
                    (optionsContainer!!.getChildAt(i) as QuizTextOptionView).isClickable = false
                }
            }
        }
        // optionsGrid must be bound; the !! throws otherwise.
        val gridChildCount = optionsGrid!!.childCount
        for (i in 0 until gridChildCount) {
            if (optionsGrid!!.getChildAt(i) is SimpleDraweeView) {
                (optionsGrid!!.getChildAt(i) as SimpleDraweeView).isClickable = false
            }
        }
        nextButton?.isClickable = isOverlay
        previousButtonLayout?.isClickable = false
    }

    /**
     * Shows the correct toast unless any destination is marked WRONG; an empty list counts as
     * correct.
     */
    private fun checkDestinationAnswers(destinations: List<QuizDragNMatchModel>) {
        val wrongAnswers = destinations.filter { it.answerType == AnswerState.WRONG }
        if (wrongAnswers.isNotEmpty()) {
            setResultText(false)
            return
        }
        setResultText(true)
    }

    /**
     * Correct only when no model is WRONG and at least as many options are selected as there are
     * answers. With answers ["1","3"], two selections with none wrong are correct, while one
     * selection is not.
     */
    private fun checkMultiTypeAnswers(models: List<QuizMultiTypeModel>, answers: Array<String>) {
        val wrongAnswers = models.filter { it.isAnswer == AnswerState.WRONG }
        if (wrongAnswers.size <= 0) {
            val selectedModels = models.filter { it.isSelected }
            if (selectedModels.size >= answers.size) {
                setResultText(true)
                return
            }
        }
        setResultText(false)
    }

    /**
     * Shows the correct toast unless any marker is WRONG; no markers counts as correct.
     */
    private fun checkHotspotAnswers(coordinates: List<Coordinates>) {
        val wrongAnswers = coordinates.filter { it.answerType == AnswerState.WRONG }
        if (wrongAnswers.isNotEmpty()) {
            setResultText(false)
            return
        }
        setResultText(true)
    }

    /**
     * True when every key equals its value, and an empty map is true. {"a":"a","b":"c"} gives
     * false.
     */
    private fun allEntriesMatch(answerMap: HashMap<String, String>): Boolean {
        for (entry in answerMap.entries) {
            if ((entry.key as String) != entry.value) {
                return false
            }
        }
        return true
    }

    /**
     * Leaves the data unshuffled when the card is already consumed, shown as completed or reported
     * consumed, so stored answers keep their positions. Otherwise QuizRandomizer shuffles it and
     * returns the new data plus the order kept in quizSession.
     */
    private fun extractSessionData(cardData: HashMap<String, Any?>): HashMap<String, Any?> {
        var sessionData = cardData
        if (mCardData?.get("consumedAt") != null) {
            return sessionData
        }
        if (!mIsCompletedView && !mCardConsumptionListener!!.isCardConsumed()) {
            val randomized = QuizRandomizer().shuffleQuiz(sessionData)
            quizSession = randomized.second as QuizRandomOrder?
            sessionData = randomized.first as HashMap<String, Any?>
        }
        return sessionData
    }

    /**
     * Maps each destination that holds a source to that source's id, e.g. {"d1": "s2"}. Unfilled
     * destinations are left out, and an uncached question gives an empty map.
     */
    private fun buildDestinationMap(): HashMap<String, String> {
        val destinationMap = HashMap<String, String>()
        val destinations = destinationsByIndex[currentQuestionIndex]
        if (destinations != null) {
            val pairedItems = destinations.filter { it.sourceValue != null }
            for (item in pairedItems) {
                destinationMap[item.id] = item.sourceValue!!.id
            }
        }
        return destinationMap
    }

    /**
     * Converts each cached marker to image coordinates with the stored scale and offsets and puts
     * them under "pos". Markers judged CORRECT with an answerID also get that number under
     * "hotspot", which scoreQuestion requires of every marker.
     */
    private fun buildHotspotPositions(): ArrayList<HashMap<String, Any>> {
        val positions = ArrayList<HashMap<String, Any>>()
        val markers = hotspotResults[currentQuestionIndex]
        if (markers != null) {
            for (coordinate in markers) {
                val entry = HashMap<String, Any>()
                val position = HashMap<String, Any>()
                position["x"] = (coordinate.x / scale - offsetX).toFloat()
                position["y"] = (coordinate.y / scale - offsetY).toFloat()
                entry["pos"] = position
                if (coordinate.answerType == AnswerState.CORRECT) {
                    val hotspot = coordinate.answerID
                    if (hotspot != null) {
                        entry["hotspot"] = hotspot.toInt()
                    }
                }
                positions.add(entry)
            }
        }
        return positions
    }

    /**
     * Ids of the selected option models as text, e.g. ["1", "3"]. The list is empty when nothing
     * is cached or selected.
     */
    private fun buildCheckboxAnswers(): ArrayList<String> {
        val answers = ArrayList<String>()
        val models = dragDropResults[currentQuestionIndex]
        if (models != null) {
            val selectedModels = models.filter { it.isSelected }
            for (model in selectedModels) {
                answers.add(model.id.toString())
            }
        }
        return answers
    }

    /**
     * Returns null when no models are cached or none is selected; submitAnswer then records a
     * miss.
     */
    private fun getSingleSelectAnswer(): String? {
        val models = dragDropResults[currentQuestionIndex] ?: return null
        val selected = models.firstOrNull { it.isSelected }
        return selected?.id?.toString()
    }

    /**
     * Shows the correct or wrong status toast; requires an Activity context.
     */
    private fun setResultText(isCorrect: Boolean) {
        val activity = context as Activity
        ToastPresenter(activity).showStatusToast(isCorrect)
    }

    /**
     * Entry point for the quiz data. mCardData is read right after super.setCardData, so the base
     * call must have stored it. The raw data is copied before shuffling, then the questions,
     * attempts and passMark load. Overlay shows the first question at once with no progress fetch;
     * otherwise stored progress is fetched and onCardDataLoaded continues.
     */
    override fun setCardData(cardData: HashMap<String, Any>) {
        super.setCardData(cardData)
        mTempCardData = HashMap(mCardData!!)
        mCardData = mCardData?.let { extractSessionData(it) }
        mNextPrevButtonListener?.setNextButtonText(context.resources.getString(StringIds.okayGotIt))
        val currentData = mCardData
        if (currentData == null || !loadQuestionsFromPayload(currentData)) {
            showToast(StringIds.somethingWentWrong)
            onBackPressed()
        }
        // attempts and passMark must be Long values; other types or missing keys give 0.
        maxAttempts = (mCardData?.get("attempts") as? Long) ?: 0L
        passMark = (mCardData?.get("passMark") as? Long) ?: 0L
        val sessionPath = if (!journeyId.isNullOrEmpty()) {
            journeyId + "/" + sectionId + "/" + courseId
        } else courseId + "/" + sectionId
        val quizId = cardData["key"] as? String ?: ""
        if (isOverlay) {
            contentLayout?.visibility = View.VISIBLE
            showCurrentQuestion()
            return
        }
        val progressTask = QuizFbHelper.fetchProgress(context, sessionPath, moduleId, quizId)
        // The continuation runs on the main thread, the Tasks default, so it may touch views.
        progressTask?.continueWith { task -> onCardDataLoaded(cardData, task as Task<HashMap<String, Any>>) }
    }

    /**
     * Must be called before setCardData, which branches on it.
     */
    fun setIsOverlay(isOverlay: Boolean) {
        this.isOverlay = isOverlay
    }

    /**
     * Audio listener that, when playback starts and autoReveal is true, redraws quizCardClass's
     * current question with its answers marked through revealAnswers. Playback ending does
     * nothing.
     */
    class AudioCallbackListener(
        private val autoReveal: Boolean,
        private val quizCardClass: QuizCard,
        private val optionsCallbackHashmap: HashMap<String, Any>?
    ) : CourseCardBaseView.AudioPlaybackListener {
        override fun onAudioStarted() {
            if (autoReveal) {
                revealAnswers(quizCardClass, optionsCallbackHashmap, autoReveal)
            }
        }

        override fun onAudioEnded() {
            // noop
        }
    }

    companion object {
        /**
         * Redraws the current question of quizCard in review mode, with its answers marked, as the
         * overlay's review step does. options is not read: the question already holds the options
         * it draws.
         */
        fun revealAnswers(quizCard: QuizCard, options: HashMap<String, Any>?, autoReveal: Boolean) {
            // Returns when no questions are loaded or the index is past the end, as after the last
            // question.
            val question = quizCard.questions?.getOrNull(quizCard.currentQuestionIndex) ?: return
            if (!autoReveal) return
            when (question["type"]) {
                "dragndrop" -> quizCard.showDragDropOptions(true)
                "hotspots" -> quizCard.showHotspotOptions(true)
                "mcq-image" -> quizCard.showImageOptions()
                "mcq" -> quizCard.showMcqOptions(true, QuestionType.SINGLE_SELECT)
                "match" -> quizCard.showMatchOptions(true)
                "checkbox" -> quizCard.showMcqOptions(true, QuestionType.MULTI_SELECT)
            }
        }
    }
}
