/*
 * Runs a survey made of sections inside a course card. Card data supplies the sections, and each
 * section's questions are shown as ViewPager pages indexed like questionItems. loadCardData builds
 * sectionsMap and loads the first section; loadSection then reads that section's routing keys and
 * rebuilds the pager adapter, which calls back into the listener methods here. Option and rating
 * callbacks pick nextSectionId, and multi-select options queue extra targets in sectionIdList.
 * advanceSection follows that choice until the target is "submit", when answerMapList goes to
 * DalveVex.raiseSurveyAnalytics and the completion view is shown. previousSectionId keeps a
 * history so the previous button can step back across sections.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import com.renrirel.knownuggetssdk.MapValueHelper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.customViews.ConfirmDialogHelper
import com.renrirel.knownuggetssdk.lms.views.customviews.AudioPlayProgressView
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.SurveyResponse
import com.renrirel.knownuggetssdk.utils.Config
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.views.survey.SurveyHelper
import com.renrirel.knownuggetssdk.views.survey.SurveyPageAdapter
import dalvevex.DalveVex
import carddata.CardDataAccessor
import java.util.PriorityQueue

open class SurveyCard : CourseCardBaseView, SurveyPageAdapter.SurveyItemSelectionListener {
    var isInPlayList = false
        private set
    var currentSectionId: String? = null
    var nextSectionId: String? = null
    private var defaultSectionId: String? = null
    var sectionName: String? = null
    var nextSection: String? = null
    /**
     * Section ids visited before the current one, most recent last. onPreviousClicked pops from
     * the end, and advanceSection adds each id only once.
     */
    var previousSectionId: ArrayList<String?> = ArrayList()
    var questionItems: ArrayList<QuestionItem>? = null
    protected var currentSectionMap: HashMap<String, Any>? = null
    /**
     * Keyed by section id and built by SurveyHelper.getSectionsMap in loadCardData. loadSection
     * and setDefaultSectionId dereference it with !!, so card data must be set before any section
     * loads.
     */
    var sectionsMap: HashMap<String?, HashMap<String, Any>>? = null
    /**
     * Holds one map per stored answer, with keys "question" (page index), "response" and
     * "sectionID". storeAnswer keeps at most one entry per section and question, and this list is
     * what submitSurveyResponse sends.
     */
    var answerMapList: ArrayList<HashMap<String?, Any?>?> = ArrayList<HashMap<String?, Any?>?>()
    /**
     * Per-question records keyed by "sectionId-index"; recordResponse replaces a record rather
     * than duplicating it.
     */
    var mSurveyResponse: ArrayList<SurveyResponse?> = ArrayList<SurveyResponse?>()
    /**
     * Set when an option or rating with a mapped route was chosen in the current section, so a
     * later unmapped choice does not reset nextSectionId to the default. loadSection clears it.
     */
    var isConditionSelected: Boolean = false
    protected var rlSurveyBg: RelativeLayout? = null
    private var nextButton: TextView? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var appBarLayout: AppBarLayout? = null
    protected var ivBackButton: ImageView? = null
    protected var languageLayout: LinearLayout? = null
    /**
     * When set, the next button moves to the next card instead of showing the survey, and back
     * press leaves without confirmation.
     */
    private var surveyFinished = false

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initView(context, attrs)
    }

    private var thumbnail: SimpleDraweeView? = null

    fun setThumbnail(thumbnail: SimpleDraweeView?) {
        this.thumbnail = thumbnail
    }

    fun getThumbnail(): SimpleDraweeView? {
        return thumbnail
    }

    /**
     * A non-empty miniThumbnail is loaded into the thumbnail view; an empty one gets the default
     * drawable.
     */
    open fun setThumbnail() {
        val imageUrl = mCardData?.let { CardDataAccessor.getString(it, "miniThumbnail") }
        if (imageUrl != "") {
            this.thumbnail?.let { ImageLoaderUtils.loadImage(it, imageUrl) }
        } else {
            ImageLoaderUtils.setDefaultDrawable(this.thumbnail)
        }
    }

    private var audioPlayView: AudioPlayProgressView? = null

    private var pageAdapter: SurveyPageAdapter? = null
    /**
     * Targets queued by multi-select options. As a PriorityQueue of strings it hands out the
     * smallest id in natural order first, whatever the order of selection: with "s3" and "s10"
     * queued, "s10" is taken before "s3".
     */
    val sectionIdList = PriorityQueue<String?>()

    /**
     * Builds one response record with id sectionId-questionIndex, so section "A" and index 2 give
     * "A-2". Any record already holding that id is removed before adding, so answering a question
     * again replaces its earlier record.
     */
    private fun recordResponse(
        questionIndex: Int,
        sectionId: String,
        questionType: String,
        response: Any?,
        questionItem: QuestionItem
    ) {
        val surveyResponse = SurveyResponse()
        surveyResponse.setType(questionType)
        surveyResponse.setResponse(response)

        surveyResponse.setQuestionId(sectionId + "-" + questionIndex)
        surveyResponse.setQuestionText(questionItem.text)
        val toRemove: ArrayList<SurveyResponse?> = ArrayList<SurveyResponse?>()
        for (surveyResponse1 in mSurveyResponse) {
            if (surveyResponse1?.getQuestionId() == sectionId + "-" + questionIndex) {
                toRemove.add(surveyResponse1)
            }
        }
        if (toRemove.isNotEmpty()) {
            mSurveyResponse.removeAll(toRemove)
        }
        mSurveyResponse?.add(surveyResponse)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.v3,
            this, true
        )

        bindViews(view)
    }

    private var headerLayout: RelativeLayout? = null
    private var navLayout: RelativeLayout? = null

    private var surveyLayout: RelativeLayout? = null
    private var nextIconView: ImageView? = null
    private var prevIconView: ImageView? = null
    private var overlayLayout: RelativeLayout? = null
    private var iconView: ImageView? = null
    private var descriptionView: TextView? = null

    private var timeView: TextView? = null
    private var countView: TextView? = null

    private var labelView: TextView? = null
    private var footerView: TextView? = null

    private var viewPager: ViewPager? = null

    /**
     * Looks up every child view once after inflation. The next button is the only listener set
     * here; pager touches are blocked in loadSection and setPagerAdapter.
     */
    private fun bindViews(view: View) {
        initBaseView(view)
        headerLayout = findViewById<RelativeLayout>(R.id.nd)
        navLayout = findViewById<RelativeLayout>(R.id.b)
        surveyLayout = findViewById<RelativeLayout>(R.id.q5)
        nextIconView = findViewById<ImageView>(R.id.r5)
        prevIconView = findViewById<ImageView>(R.id.l2)
        overlayLayout = findViewById<RelativeLayout>(R.id.x9)

        iconView = findViewById<ImageView>(R.id.C9)
        descriptionView = findViewById<TextView>(R.id.B9)
        timeView = findViewById<TextView>(R.id.U)
        countView = findViewById<TextView>(R.id.Jj)

        labelView = findViewById<TextView>(R.id.G0)
        footerView = findViewById<TextView>(R.id.n2)

        thumbnail = findViewById<SimpleDraweeView>(R.id.Gj)

        viewPager = findViewById<ViewPager>(R.id.Ri)
        audioPlayView = findViewById<AudioPlayProgressView>(R.id.S)
        rlSurveyBg = findViewById<RelativeLayout>(R.id.Fg)
        titleView = findViewById<TextView>(R.id.Bk)
        subtitleView = findViewById<TextView>(R.id.Ak)
        nextButton = findViewById<TextView>(R.id.Yp)
        appBarLayout = findViewById<AppBarLayout>(R.id.K)
        ivBackButton = findViewById<ImageView>(R.id.J8)
        languageLayout = findViewById<LinearLayout>(R.id.j9)

        nextButton?.setOnClickListener { v: View? -> onSubmitClicked(v) }
    }

    /**
     * Before completion the button reveals the survey pages and resets the navigation buttons.
     * After completion it hands control to the consumption listener to move on.
     */
    private fun onSubmitClicked(v: View?) {
        if (surveyFinished) {
            mCardConsumptionListener?.moveToNextCard()
        } else {
            showSurveyView()
            mNextPrevButtonListener?.onReset()
        }
    }

    /**
     * Order matters here. The section id, routing keys and name are read before
     * setDefaultSectionId, which depends on nextSection and currentSectionMap. The questions are
     * set before setPagerAdapter builds pages from them. moveToLast opens the section on its final
     * question, as used when stepping back.
     */
    private fun loadSection(sectionId: String?, moveToLast: Boolean = false) {
        isConditionSelected = false
        try {
            // The cast fails when the context is not an Activity; the exception is swallowed so
            // the section still loads.
            Config.dismissKeyboard(context as Activity)
        } catch (ex: Exception) {
        }
        currentSectionMap = sectionsMap!!.get(sectionId)
        currentSectionId = MapValueHelper.getStringFromMap(currentSectionMap, "sectionId")
        nextSectionId = MapValueHelper.getStringFromMap(currentSectionMap, "nextSectionID")
        sectionName = MapValueHelper.getStringFromMap(currentSectionMap, "sectionName")
        nextSection = MapValueHelper.getStringFromMap(currentSectionMap, "nextSection")
        setDefaultSectionId()
        currentSectionMap?.let {
            questionItems = it["questions"] as ArrayList<QuestionItem>?
        }
        viewPager?.removeAllViews()
        setPagerAdapter(moveToLast)
        // Returning true consumes every touch, so swiping cannot change pages. Pages change only
        // through onProceedClicked and onPreviousClicked.
        viewPager?.setOnTouchListener(OnTouchListener { v: View?, event: MotionEvent? -> true })
    }

    private fun collectCurrentAnswers(pauseAudio: Boolean, hasNextQuestion: Boolean) {
        questionItems?.let { questions ->
            collectAnswers(questions, pauseAudio, hasNextQuestion)
        }
    }

    /**
     * Walks all questions of the section in order, recording and storing each answered one.
     * hasNextQuestion is true when the learner moves to another page of the same section; then
     * missing answers are tolerated and the section is never advanced. When false, an unanswered
     * required question stops the loop with a toast before later questions are stored, and
     * reaching the last question calls advanceSection.
     */
    private fun collectAnswers(
        questions: List<QuestionItem>,
        pauseAudio: Boolean,
        hasNextQuestion: Boolean
    ) {
        for (i in questions.indices) {
            val map = HashMap<String, Any?>()
            var toSend: Any?
            var questionType: String? = null
            // questionType marks how the answer is judged below. Text, single-choice and rating
            // answers are "single", multi-select is "multiple", and other types leave it null.
            toSend = when {
                questions[i].type.equals("text", true) -> {
                    questionType = "single"
                    questions[i].userAnswer
                }

                questions[i].type.equals("mcq", true) ||
                        questions[i].type.equals("mcq-image", true) -> {
                    if (questions[i].userOptionIndex != null) {
                        questionType = "single"
                        // The stored position is one-based, so a userOptionIndex of "0" is stored
                        // as "1".
                        val selectedPosition = questions[i].userOptionIndex.toOneBasedIndex()
                        map["selectedPosition"] = selectedPosition
                        selectedPosition
                    } else {
                        null
                    }
                }

                questions[i].type.equals("mcq-multi", true) -> {
                    questionType = "multiple"
                    questions[i].userOptions
                }

                questions[i].type.equals("rating", true) ||
                        questions[i].type.equals("nps", true) -> {
                    if (questions[i].userRating != null) {
                        questionType = "single"
                        questions[i].userRating
                    } else {
                        null
                    }
                }

                else -> null
            }
            // A non-empty answer is recorded only if the whole section passes or more pages
            // follow. An empty one is not stored, and it stops the loop with a toast unless every
            // field passes or more pages follow.
            if (questionType == "single") {
                if (toSend != null && toSend.toString().isNotEmpty()) {
                    if (!allFieldsAnswered(questions) && !hasNextQuestion) {
                        showToast("All fields are mandatory")
                        break
                    } else {
                        // The record also keeps the raw text answer when there is one, alongside
                        // any one-based selectedPosition already in the map.
                        val textAnswer = questions[i].userAnswer
                        if (!textAnswer.isNullOrEmpty()) {
                            map["value"] = textAnswer
                        }
                        recordResponse(
                            i,
                            currentSectionId!!,
                            questions[i].type,
                            map,
                            questions[i]
                        )
                        // The stored value depends on the type: the raw answer for text, the
                        // one-based position for mcq and the rating value for rating.
                        storeAnswer(i, toSend, currentSectionId!!)
                        if (i == questions.size - 1 && !hasNextQuestion) {
                            advanceSection(pauseAudio)
                            break
                        }
                    }
                } else {
                    if (allFieldsAnswered(questions) || hasNextQuestion) {
                        if (i == questions.size - 1 && !hasNextQuestion) {
                            advanceSection(pauseAudio)
                            break
                        }
                    } else {
                        showToast("All fields are mandatory")
                        break
                    }
                }
            } else if (questionType == "multiple") {
                if (!questions[i].userOptions.isNullOrEmpty()) {
                    if (!allFieldsAnswered(questions) && !hasNextQuestion) {
                        showToast("All fields are mandatory")
                        break
                    } else {
                        map["value"] = questions[i].userAnswers
                        recordResponse(
                            i,
                            currentSectionId!!,
                            questions[i].type,
                            map,
                            questions[i]
                        )
                        // The record keeps userAnswers, while answerMapList gets the selected
                        // positions shifted to one-based, so ["0","2"] becomes ["1","3"].
                        toSend = questions[i].userOptions.toOneBasedIndexes()

                        storeAnswer(i, toSend, currentSectionId!!)
                        if (i == questions.size - 1 && !hasNextQuestion) {
                            advanceSection(pauseAudio)
                            break
                        }
                    }
                } else {
                    if (allFieldsAnswered(questions) || hasNextQuestion) {
                        if (i == questions.size - 1 && !hasNextQuestion) {
                            advanceSection(pauseAudio)
                            break
                        }
                    } else {
                        showToast("All fields are mandatory")
                        break
                    }
                }
            } else if (questions[i].type != null && questions[i].type == "titleDescription") {
                recordResponse(i, currentSectionId!!, questions[i].type, "", questions[i])
                storeAnswer(i, "", currentSectionId!!)
                if (i == questions.size - 1 && !hasNextQuestion) {
                    advanceSection(pauseAudio)
                    break
                }
            } else {
                // Handle case where the question type doesn't match any case
                if (allFieldsAnswered(questions) || hasNextQuestion) {
                    if (i == questions.size - 1 && !hasNextQuestion) {
                        advanceSection(pauseAudio)
                        break
                    }
                } else {
                    showToast("All fields are mandatory")
                    break
                }
            }
        }
    }

    /**
     * Returns false on the first question that lacks an answer. Text is trimmed of spaces and
     * control characters, so "  " counts as unanswered. Title and description pages always pass,
     * and any unrecognized type fails.
     */
    private fun allFieldsAnswered(questions: List<QuestionItem>): Boolean {
        for (i in questions.indices) {
            when {
                questions[i].type.equals("text", true) -> {
                    val answer = questions[i].userAnswer?.trim { it <= ' ' }
                    if (answer.isNullOrEmpty()) return false
                }

                questions[i].type.equals("mcq", true) ||
                        questions[i].type.equals("mcq-image", true) -> {
                    if (questions[i].userOptionIndex.isNullOrEmpty()) {
                        return false
                    }
                }

                questions[i].type.equals("mcq-multi", true) -> {
                    if (questions[i].userOptions?.size!! <= 0) {
                        return false
                    }
                }

                questions[i].type.equals("rating", true) ||
                        questions[i].type.equals("nps", true) -> {
                    if (questions[i].userRating.isNullOrEmpty()) {
                        return false
                    }
                }

                questions[i].type.equals("titleDescription", true) -> {

                }

                else -> {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Acts only when the section routes to "next". It then refreshes defaultSectionId from
     * nextSectionID, falling back to "submit" when that id is empty or not a known section.
     */
    private fun resolveNextSection() {
        if (this.nextSection.equals("next", true)) {
            this.defaultSectionId = MapValueHelper.getStringFromMap(currentSectionMap, "nextSectionID")
            if (defaultSectionId.isNullOrEmpty() || sectionsMap!!.get(defaultSectionId) == null) {
                defaultSectionId = "submit"
                if (this.nextSectionId.isNullOrEmpty()) this.nextSectionId = "submit"
            }
        }

    }

    /**
     * Hides the pager, audio and app bar and shows the completion text on the background layout.
     * Setting surveyFinished changes what the next button and back press do.
     */
    private fun showCompletionView() {
        surveyFinished = true
        audioPlayView?.visibility = GONE
        appBarLayout?.visibility = GONE
        this.viewPager?.visibility = GONE
        this.nextButton?.text = context.getString(R.string.Z7)
        this.titleView?.text = context.getString(R.string.Ya)
        this.subtitleView?.text = context.getString(R.string.Za)
        this.rlSurveyBg?.visibility = VISIBLE
    }

    /**
     * Queued multi-select targets take priority over nextSectionId, one per call. A target other
     * than "submit" adds the current section to the history and loads the target. "submit" or null
     * ends the survey, but only when pauseAudio is false; with pauseAudio true nothing more
     * happens.
     */
    protected open fun advanceSection(pauseAudio: Boolean) {
        if (sectionIdList.size > 0) {
            this.nextSectionId = sectionIdList.remove()
        }

        if (this.nextSectionId != null && !this.nextSectionId.equals("submit", ignoreCase = true)) {
            // The id is stored in string form and added once, so revisiting a section does not
            // push it twice.
            if (!this.previousSectionId.contains("" + this.currentSectionId)) {
                this.previousSectionId.add("" + this.currentSectionId)
            }

            this.loadSection(this.nextSectionId)
        } else {
            if (!pauseAudio) {
                this.submitSurveyResponse()
                checkAndConsumeCard()
                this.showCompletionView()
            }
        }
    }

    /**
     * A card already consumed shows the completion view at once, yet its sections are still
     * loaded. Without sections or an initSection the card is treated like a back press, which asks
     * for confirmation while the survey is unfinished.
     */
    private fun loadCardData() {
        setThumbnail()

        this.titleView?.text = mCardData?.let { CardDataAccessor.getStringOrDefault(it, "title", "") }

        if (mCardConsumptionListener != null && mCardConsumptionListener!!.isCardConsumed()) {
            showCompletionView()
            mNextPrevButtonListener?.onRetry()
        }
        val payload = mCardData?.let { CardDataAccessor.getMap(it, "payload") } as HashMap<String, Any>
        val initSection = CardDataAccessor.getString(payload, "initSection")
        val sections = CardDataAccessor.getMap(payload, "sections")

        if (sections != null && !initSection.isNullOrEmpty()) {
            sectionsMap = SurveyHelper.getSectionsMap(sections)
            this.loadSection(initSection)
        } else {
            onBackPress()
        }

        mNextPrevButtonListener?.onRetry()
    }


    /**
     * Sends the stored answers in answerMapList together with the card's key and the journey,
     * course, module, share and session ids.
     */
    private fun submitSurveyResponse() {
        DalveVex.raiseSurveyAnalytics(
            context, mJourneyId, mCourseId, mModuleId,
            mCardData?.let { CardDataAccessor.getString(it, "key") }, mLmsShareId, mLMSSessionId, this.answerMapList
        )
    }

    /**
     * Builds a fresh adapter for questionItems on every call, and the context must be an
     * AppCompatActivity to supply its fragment manager. ViewPager treats an offscreen limit below
     * 1 as 1. With moveToLast and four questions, the pager opens on page 3.
     */
    fun setPagerAdapter(moveToLast: Boolean = false) {
        this.viewPager?.setOnTouchListener(OnTouchListener { v: View?, event: MotionEvent? ->
            true
        })
        this.viewPager?.offscreenPageLimit = 0
        val pagerList = if (questionItems != null) {
            val fm = (context as AppCompatActivity).supportFragmentManager
            SurveyPageAdapter(
                fm,
                questionItems as List<QuestionItem>,
                this
            )
        } else {
            null
        }
        pageAdapter = pagerList
        this.viewPager?.adapter = pageAdapter
        if (moveToLast) {
            this.viewPager?.currentItem = (if (questionItems != null) questionItems?.size!! else 0) - 1
        }
    }

    protected open fun showSurveyView() {
        viewPager?.visibility = VISIBLE
        rlSurveyBg?.visibility = GONE

    }

    /**
     * Within a section it steps back one page. On the first page it returns to the last section in
     * the history and removes the answers stored for the current section. When the history holds
     * more than one id, it also removes those of the section being returned to, since last() still
     * points at it before removeAt. That section then opens on its final question.
     */
    override fun onPreviousClicked(questionItem: QuestionItem) {
        audioPlayView?.releasePlayer()
        val currentPosition = viewPager?.currentItem ?: return
        if (currentPosition - 1 > -1) {
            this.viewPager?.currentItem = this.viewPager?.currentItem!! - 1
        } else {
            if (this.previousSectionId.size > 0) {
                try {
                    val previousSection = this.previousSectionId.last()
                    this.answerMapList.removeIf { item: Map<String?, Any?>? ->
                        item!!["sectionID"] != null && (item["sectionID"] == currentSectionId)
                    }
                    if (this.previousSectionId.size > 1) {
                        this.answerMapList.removeIf { item: Map<String?, Any?>? ->
                            item!!["sectionID"] != null && (item["sectionID"] == previousSectionId.last())
                        }
                    }
                    this.previousSectionId.removeAt(this.previousSectionId.size - 1)
                    loadSection(previousSection, true)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Audio is paused when pauseAudio is true and released otherwise. Before the last page the
     * pager moves forward first, and answers are collected with hasNextQuestion true. On the last
     * page they are collected with false, which validates the section and may advance it.
     */
    override fun onProceedClicked(questionItem: QuestionItem, pauseAudio: Boolean) {

        if (pauseAudio) {
            audioPlayView?.pausePlayback()
        } else {
            audioPlayView?.releasePlayer()
        }

        val currentItem = this.viewPager?.currentItem ?: return
        if (currentItem < this.questionItems!!.size - 1) {
            this.viewPager?.currentItem = this.viewPager?.currentItem!! + 1
            collectCurrentAnswers(pauseAudio, true)
        } else {
            collectCurrentAnswers(pauseAudio, false)
        }
    }

    /**
     * The previous button is available when the pager is not on the first page or when there is a
     * section to go back to.
     */
    override fun onPreviousButtonCheck(currentItem: Int): Boolean {
        return if (currentItem > 0 || previousSectionId.size > 0) {
            true
        } else {
            false
        }
    }

    open fun onBackPress() {
        onBackPressed()
    }

    /**
     * Leaving an unfinished survey needs confirmation, and declining keeps the survey open. The
     * activity finishes only when the context is an Activity.
     */
    open fun onBackPressed() {
        if (!surveyFinished) {
            // Ask for confirmation before leaving an unfinished survey
            ConfirmDialogHelper.showConfirmDialog(
                context,
                context.getString(R.string.Xa),
                context.getString(R.string.Wa),
                object : ConfirmDialogHelper.ConfirmDialogListener {
                    override fun onPositive() {
                        if (context is Activity) {
                            (context as Activity).finish()
                        }
                    }

                    override fun onNegative() {
                    }
                })
        } else {
            // If the survey is completed, finish the activity
            if (context is Activity) {
                (context as Activity).finish()
            }
        }
    }

    /**
     * Releases the player so audio does not outlive the view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        audioPlayView?.releasePlayer()
    }

    override fun onPauseBase() {
        super.onPauseBase()
        audioPlayView?.pausePlayback()
    }

    /**
     * The chosen option v is looked up in sideMap under "-v", so "2" is looked up under "-2", to
     * find a conditional target. An empty target or "next" falls back to defaultSectionId, which
     * resolveNextSection refreshes first.
     */
    override fun onMcqSelected(sideMap: HashMap<String, Any>, v: String) {

        if (sideMap != null) {
            val kPos = "-$v"
            this.nextSectionId = MapValueHelper.getStringFromMap(sideMap, kPos)
            isConditionSelected = true
            resolveNextSection()
            if (nextSectionId.isNullOrEmpty() || nextSectionId.equals("next")) {
                this.nextSectionId = this.defaultSectionId
            }
        } else {
            if (!isConditionSelected) {
                this.nextSectionId = this.defaultSectionId
            }
        }

    }

    /**
     * Routes a rating value the same way as onMcqSelected. Without a sideMap, the default applies
     * only if no conditional choice was made in this section.
     */
    override fun onRatingSelected(sideMap: HashMap<String, Any>?, v: String, selected: Boolean) {

        if (sideMap != null) {
            val kPos = "-$v"
            this.nextSectionId = MapValueHelper.getStringFromMap(sideMap, kPos)
            isConditionSelected = true
            resolveNextSection()
            if (nextSectionId.isNullOrEmpty() || nextSectionId.equals("next")) {
                this.nextSectionId = this.defaultSectionId
            }
        } else {
            if (!isConditionSelected) {
                this.nextSectionId = this.defaultSectionId
            }
        }

    }

    /**
     * Selecting an option queues its mapped target and deselecting removes one queued copy, so
     * advanceSection visits each selected target in turn. Options with no target queue nothing.
     */
    override fun onMcqMultiSelected(sideMap: HashMap<String, Any>?, v: String, selected: Boolean) {
        if (sideMap != null && v != null) {
            val kPos = "-$v"
            val nextSectionId: String? = MapValueHelper.getStringFromMap(sideMap, kPos)

            if (selected) {
                if (nextSectionId != null) sectionIdList.add(nextSectionId)
            } else {
                sectionIdList.remove(nextSectionId)
            }
        }
    }

    /**
     * Returns the stored response for the question at questionIndex in the current section, or
     * null when none is stored.
     */
    override fun onAnswered(questionIndex: Int): Any? {
        val userResponse = answerMapList.firstOrNull { item ->
            val sectionId = item?.get("sectionID")
            if (sectionId != null && sectionId == currentSectionId) {
                val questionPosition = item["question"] as Int
                questionPosition == questionIndex
            } else {
                false
            }
        }
        return userResponse?.get("response")

    }

    /**
     * Audio listener with no actions, passed to the question player's setup.
     */
    class EmptyAudioListener : CourseCardBaseView.AudioPlaybackListener {
        override fun onAudioStarted() {
        }

        override fun onAudioEnded() {

        }
    }

    // Converts a zero-based option position to a one-based one
    private fun String.toOneBasedIndex(): String {
        // A non-numeric string throws NumberFormatException.
        return (toInt() + 1).toString()
    }

    // Converts zero-based option positions to one-based ones
    private fun ArrayList<String>.toOneBasedIndexes(): ArrayList<String> {
        val result = ArrayList<String>()
        for (index in this) {
            result.add((index.toInt() + 1).toString())
        }
        return result
    }

    /**
     * Replaces any entry for the same section and question, so answerMapList holds at most one
     * entry per pair. Answering question 1 of "A" twice leaves only the second answer.
     */
    private fun storeAnswer(
        questionPosition: Int,
        userResponse: Any?,
        sectionId: String
    ) {
        if (this.answerMapList != null) {
            val sideMap = java.util.HashMap<String?, Any?>()
            sideMap["question"] = questionPosition
            sideMap["response"] = userResponse
            sideMap["sectionID"] = sectionId

            this.answerMapList.removeAll { item ->
                item!!["sectionID"] != null &&
                        (item["sectionID"] == sectionId) &&
                        item["question"] as Int == questionPosition
            }

            this.answerMapList.add(sideMap)
        }
    }

    /**
     * Picks the default route from nextSection. Null, "submit" or an unknown id set both fields to
     * "submit", and a known id becomes both the default and nextSectionId. For "next" the default
     * comes from nextSectionID and falls to "submit" only when that id is not in sectionsMap;
     * otherwise nextSectionId stays as loadSection read it.
     */
    fun setDefaultSectionId() {
        if (nextSection == null) {
            defaultSectionId = "submit"
            nextSectionId = "submit"
        } else if (nextSection.equals("submit", true)) {
            defaultSectionId = "submit"
            nextSectionId = "submit"
        } else if (nextSection.equals("next", true)) {
            defaultSectionId = MapValueHelper.getStringFromMap(currentSectionMap, "nextSectionID")
            if (sectionsMap!!.get(defaultSectionId) == null) {
                defaultSectionId = "submit"
                nextSectionId = "submit"
            }
        } else if (sectionsMap!!.get(nextSection) == null) {
            defaultSectionId = "submit"
            nextSectionId = "submit"
        } else {
            defaultSectionId = nextSection
            nextSectionId = defaultSectionId
        }
    }

    /**
     * Uses only the first audio entry. The player is shown and set up when that entry has a "url",
     * and hidden when there is no audio. An entry without "url" leaves visibility as it was.
     */
    override fun onSurveyQuestionLoaded(questionItem: QuestionItem) {
        if (questionItem.audio != null) {
            val audioSource = questionItem.audio!![0] as HashMap<String, Any>
            if (audioSource.containsKey("url")) {
                audioPlayView?.visibility = VISIBLE
                audioPlayView?.audioUrl = CardDataAccessor.getStringOrDefault(audioSource, "url", "")
                audioPlayView?.autoPlay = questionItem.isAutoPlayAudio
                audioPlayView?.setupPlayer(EmptyAudioListener())

            }
        } else {
            audioPlayView?.visibility = GONE
        }

    }

    /**
     * Calls the base class first so the card data is in place before loadCardData reads it.
     */
    override fun setCardData(cardData: HashMap<String, Any>) {
        super.setCardData(cardData)
        loadCardData()

    }

    fun setSurveyName(name: String) {
        titleView?.text = name
    }

    /**
     * Shows the start screen instead of the pager. The next button then calls showSurveyView
     * through onSubmitClicked.
     */
    fun showStartSurveyView() {
        mNextPrevButtonListener?.onRetry()
        this.viewPager?.visibility = GONE
        this.rlSurveyBg?.visibility = VISIBLE
    }

    fun hideStartSuveyView() {
        showSurveyView()
    }
}
