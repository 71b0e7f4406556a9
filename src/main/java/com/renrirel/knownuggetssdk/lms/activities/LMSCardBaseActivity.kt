package com.renrirel.knownuggetssdk.lms.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.lms.ProgressTracking
import base.BaseActivity
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseModules.SeqComparator
import com.renrirel.knownuggetssdk.lms.views.coursecards.AudioCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.AudioImageCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardBaseView
import com.renrirel.knownuggetssdk.lms.views.coursecards.ScormCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.SurveyCard
import com.renrirel.knownuggetssdk.lms.views.coursecards.VideoCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.VideoOverlayCardView
import com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard.QuizCard

/**
 * The course card player: the cards of the lesson that LMSCourseModulesListView opened, one at a
 * time, or (with the extra "isOverlay") the one overlay card that a video card hands over. A
 * consumed card is written to the user's progress; the lesson is marked consumed with its last card.
 */
open class LMSCardBaseActivity : BaseActivity(), CourseCardBaseView.CardConsumptionListener,
    CourseCardBaseView.NextPrevButtonListener {

    /** The lesson the modules list opened, handed over once. */
    object ModuleHolder {
        var module: HashMap<String, Any?>? = null
    }

    private var cardContainer: FrameLayout? = null
    private var btnNext: Button? = null
    private var btnPrevious: Button? = null
    private var tvPosition: TextView? = null

    protected var courseId: String? = null
    protected var moduleId: String? = null
    protected var shareId: String? = null
    val cards = ArrayList<HashMap<String, Any>>()
    var position = 0
        private set
    private var consumed = false
    private val consumedCards = HashSet<String>()
    private var module: HashMap<String, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lms_cards)
        cardContainer = findViewById(R.id.fl_lms_card_container)
        btnNext = findViewById(R.id.btn_lms_card_next)
        btnPrevious = findViewById(R.id.btn_lms_card_previous)
        tvPosition = findViewById(R.id.tv_lms_card_position)
        btnNext?.setOnClickListener { onNext() }
        btnPrevious?.setOnClickListener { onPrevious() }
        setupBaseActivity()

        courseId = intent.getStringExtra("courseId")
        moduleId = intent.getStringExtra("moduleId")
        shareId = intent.getStringExtra("shareId")
        consumed = intent.getBooleanExtra("consumed", false)
        if (intent.getBooleanExtra("isOverlay", false)) {
            VideoOverlayCardView.OverlayDataHolder.getTabData()?.let { cards.add(it) }
        } else {
            module = ModuleHolder.module
            cards.addAll(cardsOf(module))
        }
        showCard(0)
    }

    override fun onDestroy() {
        // Only the lesson this player took is cleared; the list may already have handed over the next one.
        if (isFinishing && module != null && ModuleHolder.module === module) ModuleHolder.module = null
        super.onDestroy()
    }

    /** A card view of the card's type; a card of no known type is an image and text card. */
    protected open fun createCardView(card: HashMap<String, Any>): CourseCardBaseView =
        when (card["type"]) {
            CourseCardBaseView.audioKey -> AudioCardView(this)
            CourseCardBaseView.videoKey -> VideoCardView(this)
            CourseCardBaseView.videoOverlayKey -> VideoOverlayCardView(this)
            "quiz" -> QuizCard(this, null, courseId, moduleId, shareId, null).also { it.setIsOverlay(intent.getBooleanExtra("isOverlay", false)) }
            "survey" -> SurveyCard(this)
            "scorm" -> ScormCardView(this)
            else -> AudioImageCardView(this)
        }

    fun showCard(index: Int) {
        if (index < 0 || index >= cards.size) return
        position = index
        val card = cards[index]
        val view = createCardView(card)
        view.setIds(courseId, null, moduleId, shareId, null)
        view.setIsConsumedView(consumed || card.containsKey("consumedAt"))
        view.setCardConsumptionListener(this)
        view.setNextPrevButtonListener(this)
        cardContainer?.removeAllViews()
        cardContainer?.addView(view)
        view.setCardData(card)
        tvPosition?.text = "${index + 1} / ${cards.size}"
        btnPrevious?.visibility = if (index > 0) View.VISIBLE else View.INVISIBLE
        btnNext?.text = getString(if (index == cards.size - 1) R.string.lms_card_finish else R.string.lms_card_next)
    }

    /** Records the card in the user's progress (progressLMS), and the lesson with its last card. */
    override fun onCardConsumed(cardId: String, fromQuiz: Boolean) {
        val courseKey = if (shareId.isNullOrEmpty()) courseId else "$courseId/$shareId"
        ProgressTracking.markCardConsumed(this, courseKey, moduleId, cardId)
        consumedCards.add(cardId)
        if (cards.all { consumedCards.contains(it["key"]) || it.containsKey("consumedAt") }) {
            ProgressTracking.markConsumed(this, courseKey, moduleId)
            setCardCompleted(true)
        }
    }

    fun setCardCompleted(completed: Boolean) {
        consumed = completed
    }

    fun isConsumed(): Boolean = consumed

    override fun moveToNextCard(isEnableTouch: Boolean) = onNext()

    override fun isCardConsumed(): Boolean =
        cards.getOrNull(position)?.let { consumedCards.contains(it["key"]) || it.containsKey("consumedAt") } ?: false

    override fun bindCard(key: String, cardData: HashMap<String, Any?>, map: HashMap<String, Boolean>) {}

    override fun onNext() {
        if (position < cards.size - 1) showCard(position + 1) else onFinish()
    }

    override fun onNextWithId(nextCardId: String) {
        val index = cards.indexOfFirst { it["key"] == nextCardId }
        if (index >= 0) showCard(index) else onNext()
    }

    override fun onPrevious() = showCard(position - 1)

    override fun onFinish() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    // The cards call these when they show their own start, instruction or result screen (retry,
    // skip) and when their own questions take over (reset): the player's buttons show or hide.
    override fun onRetry() = showButtons()

    override fun onReset() {
        btnNext?.visibility = View.GONE
        btnPrevious?.visibility = View.GONE
    }

    override fun onSkip() = showButtons()

    override fun setNextButtonText(text: String) {
        btnNext?.text = text
    }

    override fun showButtons() {
        btnNext?.visibility = View.VISIBLE
        btnPrevious?.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        /** The lesson's cards (its "cards" map, each with its key), in SeqComparator's order. */
        @JvmStatic
        fun cardsOf(module: Map<String, Any?>?): List<HashMap<String, Any>> {
            val cardsMap = module?.get("cards") as? Map<*, *> ?: return emptyList()
            val list = ArrayList<HashMap<String, Any>>()
            for ((key, value) in cardsMap) {
                val card = HashMap<String, Any>()
                (value as? Map<*, *>)?.forEach { (k, v) -> if (v != null) card[k.toString()] = v }
                card["key"] = key.toString()
                list.add(card)
            }
            list.sortWith(SeqComparator())
            return list
        }
    }
}
