/*
 * Base card view for a course player. It turns one card's data map into a title, notes, a PDF
 * attachment row, an image or hotspot carousel and an audio player, and it reports the card as
 * consumed once every required media part has been used. The host calls initBaseView with the
 * inflated layout first, then setIds and the listener setters, then setCardData; subclasses call
 * setImage themselves. All these paths share mConsumptionMap: a media kind is added as false when
 * the card has it, and set to true by the last carousel page, the end of audio, a tap inside a
 * hotspot or the opening of every PDF. After each such change, checkAndConsumeCard compares the
 * map's size with its count of true values.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.CarouselActivity
import com.renrirel.knownuggetssdk.activities.PdfRenderActivity
import com.renrirel.knownuggetssdk.bus.events.ImageCarouselEvent
import app.hotspot.HotspotImageLoader
import carddata.CardDataAccessor
import com.renrirel.knownuggetssdk.lms.views.customviews.AudioPlayView
import com.renrirel.knownuggetssdk.modelClasses.PdfItem
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.GifImageView
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarouselWithEffect
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener
import com.renrirel.knownuggetssdk.views.carouselView.PdfCarouselListener
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Subclasses supply the layout; every view field stays null until initBaseView runs, and most
 * later uses are null-safe, so a missing view usually skips its step. The class handles its own
 * clicks, but only for the PDF attachment row.
 */
abstract class CourseCardBaseView : RelativeLayout, View.OnClickListener {


    /**
     * Set only through setIsConsumedView; nothing in this class reads it.
     */
    var mIsCompletedView = false

    /**
     * The card's raw data, held as the same map instance that setCardData received. It is null
     * until then, and setAutoNext and several other steps dereference it with !!, so they must run
     * after setCardData.
     */
    var mCardData: HashMap<String, Any?>? = null

    /**
     * Stored by setVideoAudioListener; this class never calls it.
     */
    var mVideAudioCallback: VideoAudioCallback? = null


    /**
     * The six ids are filled only by setIds and are not read anywhere in this class.
     */
    var mCourseId: String? = null
    var mJourneyId: String? = null
    var mModuleId: String? = null
    var mCardId: String? = null
    var mLmsShareId: String? = null
    var mLMSSessionId: String? = null

    /**
     * Hidden together with the thumbnail and the tabs when the carousel ends up with no pages.
     */
    var mTopBarSheetView: View? = null
    var bsScrollView: View? = null
    /**
     * Defaults to true and changes only when the card data has an "autoNext" key.
     */
    var autoNext = true
    var mPdfDivider: View? = null

    var mTvTitle: TextView? = null
    var mTvHotSpotInstruction: TextView? = null
    var cvAudioPlayView: AudioPlayView? = null
    var mTvNotes: TextView? = null
    var mTvUnsupported: TextView? = null
    var mRlPdfAttachment: RelativeLayout? = null
    var mTvFileAttachment: TextView? = null
    var mRlThumbnailContainer: RelativeLayout? = null
    var cvThumbnailContainer: CardView? = null
    var clTextContainer: ConstraintLayout? = null
    var mSdvThumbnail: SimpleDraweeView? = null
    var mImgCarousel: ImageCarouselWithEffect? = null
    var tabLayoutCv: TabLayout? = null
    var mGifImageView: GifImageView? = null
    var mCardConsumptionListener: CardConsumptionListener? = null
    var mNextPrevButtonListener: NextPrevButtonListener? = null
    var mCourseCompletionViewListener: CourseCompletionListener? = null
    /**
     * Maps each media kind (IMAGE, hotspotImageKey, audioKey, PDF) to whether it has been
     * consumed. bindCard receives this same instance, so the listener sees later changes. An empty
     * map counts as fully consumed, because 0 true values equals size 0.
     */
    var mConsumptionMap = HashMap<String, Boolean>()
    /**
     * Cache for buildPdfItems: the raw list last built from, compared by identity, together with
     * the items built from it. This lets the isLaunched flags survive repeated resolves of the
     * same list.
     */
    private var mPdfSource: ArrayList<HashMap<String, Any?>>? = null
    private var mPdfItems: ArrayList<PdfItem>? = null




    /**
     * Assumes mCardData is non-null. A present but unreadable value falls back to true through the
     * accessor's default.
     */
    fun setAutoNext() {
        if (mCardData!!.containsKey("autoNext")) {
            autoNext = CardDataAccessor.getBoolean(mCardData!!, "autoNext", true)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Order matters: bindCard runs before any view is filled. setPdfLayout may add PDF as false,
     * and setupAudio may add audio as false. The cast of "key" fails when the key is missing or is
     * not a String. The consumption map is not cleared here, so entries from an earlier card would
     * stay.
     */
    @Suppress("UNCHECKED_CAST")
    open fun setCardData(cardData: HashMap<String, Any>) {
        this.mCardData = cardData as HashMap<String, Any?>
        this.mCardId = cardData["key"] as String
        this.mCardConsumptionListener?.bindCard(
            this.mCardData?.get("key") as String,
            this.mCardData!!,
            mConsumptionMap
        )
        setTitleAndNotes()
        setPdfLayout()
        setAutoNext()
        setupAudio()
    }

    /**
     * Handed to AudioPlayView.setup in setupAudio. Only onAudioEnded has an effect, and only for
     * cards that registered audio for consumption.
     */
    interface AudioPlaybackListener {
        fun onAudioEnded()
        fun onAudioStarted()
    }

    /**
     * onCardConsumed is called from checkAndConsumeCard with the card key (or "" if missing) and
     * false. moveToNextCard is called after a hotspot hit, using its default of false.
     */
    interface CardConsumptionListener {
        fun onCardConsumed(s: String, isFull: Boolean)
        fun moveToNextCard(isEnableTouch: Boolean = false)
        fun isCardConsumed(): Boolean
        fun bindCard(key: String, cardData: java.util.HashMap<String, Any?>, map: HashMap<String, Boolean>)
    }

    /**
     * Only stored in this class. Subclasses or the host decide when these are invoked.
     */
    interface NextPrevButtonListener {
        fun onNext()
        fun onNextWithId(nextCardId: String)
        fun onPrevious()
        fun onFinish()
        fun onRetry()
        fun onReset()
        fun onSkip()
        fun setNextButtonText(text: String)
        fun showButtons()
    }

    interface CourseCompletionListener {
        fun onCourseCompleted(shareId: String?)
        fun onReturnToCourseClicked(fromDailyPlan: Boolean = false)
    }

    interface VideoAudioCallback {
        fun onAudioProgress(position: Long)
    }

    /**
     * audioKey, IMAGE, hotspotImageKey and PDF double as keys in mConsumptionMap. The remaining
     * keys are not used in this class.
     */
    companion object {
        val audioKey: String = "audio"
        val videoKey: String = "video"
        val videoOverlayKey: String = "videoOverlay"
        val youtubeKey: String = "youtube"
        val IMAGE: String = "image"
        val hotspotImageKey: String = "hotspotImage"
        val PDF: String = "pdf"
    }

    fun setIds(courseId: String?, journeyId: String?, moduleId: String?, lmsShareId: String?, lmsSessionId: String?) {
        this.mCourseId = courseId
        this.mJourneyId = journeyId
        this.mModuleId = moduleId
        this.mLmsShareId = lmsShareId
        this.mLMSSessionId = lmsSessionId

    }

    fun setIsConsumedView(isCompleted: Boolean) {
        this.mIsCompletedView = isCompleted
    }

    fun setCardConsumptionListener(cardConsumptionListener: CardConsumptionListener) {
        mCardConsumptionListener = cardConsumptionListener
    }

    fun setCourseCompletionListener(courseConsumptionViewListener: CourseCompletionListener) {
        mCourseCompletionViewListener = courseConsumptionViewListener
    }

    fun setVideoAudioListener(videoAudioCallback: VideoAudioCallback) {
        mVideAudioCallback = videoAudioCallback
    }

    /**
     * Java callers see this method as setNextPrevButtonListener1. Kotlin callers use the plain
     * name.
     */
    @JvmName("setNextPrevButtonListener1")
    fun setNextPrevButtonListener(nextPrevButtonListener: NextPrevButtonListener) {
        mNextPrevButtonListener = nextPrevButtonListener
    }

    /**
     * Must get the root that holds these ids. An id missing from the layout leaves its field null.
     * resizeBottomSheet and updateCarouselVisibility dereference tabLayoutCv and clTextContainer
     * with !!, so those two views are expected. Registration on EventBus here is undone in
     * onDetachedFromWindow.
     */
    fun initBaseView(root: View) {
        mTvTitle = root.findViewById<TextView>(R.id.tvTitle)
        mTvNotes = root.findViewById<TextView>(R.id.tvNotes)
        mTvUnsupported = root.findViewById<TextView>(R.id.tvUnsupported)
        mRlPdfAttachment = root.findViewById<RelativeLayout>(R.id.rlPdfAttachment)
        mTvFileAttachment = root.findViewById<TextView>(R.id.tvFileAttachment)
        mRlThumbnailContainer = root.findViewById<RelativeLayout>(R.id.rlThumbnailContainer)
        cvThumbnailContainer = root.findViewById<CardView>(R.id.cvThumbnailContainer)
        clTextContainer = root.findViewById<ConstraintLayout>(R.id.clTextContainer)
        mTopBarSheetView = root.findViewById<View>(R.id.topBarSheetView)
        bsScrollView = root.findViewById<View>(R.id.bsScrollView)
        mSdvThumbnail = root.findViewById<SimpleDraweeView>(R.id.sdvThumbnail)
        mImgCarousel = root.findViewById<ImageCarouselWithEffect>(R.id.imgCarousel)
        tabLayoutCv = root.findViewById<TabLayout>(R.id.tabLayoutCv)
        mGifImageView = root.findViewById<GifImageView>(R.id.gifImageView)
        mPdfDivider = root.findViewById<View>(R.id.pdfDivider)
        mTvHotSpotInstruction = root.findViewById<TextView>(R.id.tvHotSpotInstruction)
        cvAudioPlayView = root.findViewById<AudioPlayView>(R.id.cvAudioPlayView)

        mRlPdfAttachment?.setOnClickListener(this)

        // Subscribes onImageChanged to carousel page events.
        EventBus.getDefault().register(this)

    }

    /**
     * With network access, a tap resolves the PDFs without isLoad. This opens the only PDF
     * directly, or shows a picker when there are several. Offline, it only shows a toast.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlPdfAttachment -> {
                if (NetworkUtils.isOnWifiOrMobile(context)) {
                    resolveAndShowPdfAlertList()
                } else {
                    showToast(R.string.no_internet_connection)
                }

            }
        }
    }

    /**
     * The isRegistered check keeps unregister from failing when initBaseView never ran. The audio
     * player is released on every detach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        cvAudioPlayView?.releasePlayer()

    }

    /**
     * Open so subclasses can pause their own media as well; the base version only pauses audio.
     */
    open fun onPauseBase() {
        cvAudioPlayView?.pausePlayback()
    }

    /**
     * Delivered on the main thread because of ThreadMode.MAIN, since it touches consumption state
     * shared with view callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onImageChanged(imageCarouselEvent: ImageCarouselEvent) {
        LogInstrumentation.d("ICeventCalled", "${imageCarouselEvent.position} ${imageCarouselEvent.totalImageSize}")
        // Reaching the last carousel page marks the images as seen. With 4 images that is position
        // 3. A position of -1 never counts, nor does an event that another card's carousel posts.
        if (imageCarouselEvent.carousel != null && imageCarouselEvent.carousel !== mImgCarousel) return
        if (imageCarouselEvent.position != -1 && imageCarouselEvent.position == imageCarouselEvent.totalImageSize - 1) {
            // If setImage never added IMAGE, this adds it already true, so it cannot hold back
            // consumption.
            mConsumptionMap[IMAGE] = true
            checkAndConsumeCard()
        }

    }

    /**
     * The title uses legacy HTML mode and the notes use compact mode. The notes also get
     * LinkMovementMethod so links in them can be tapped.
     */
    fun setTitleAndNotes() {
        mCardData?.let {
            it["title"]?.let { title ->
                mTvTitle?.text =
                    Html.fromHtml(
                        title as? String,
                        Html.FROM_HTML_MODE_LEGACY
                    )
            }
        }
        var isContent = false
        mCardData?.let {
            it["notes"]?.let { notes ->
                mTvNotes?.movementMethod = LinkMovementMethod.getInstance()
                isContent = true
                mTvNotes?.text = Html.fromHtml(
                    notes as? String,
                    Html.FROM_HTML_MODE_COMPACT
                )
            }
        }

        // With no "notes" key, the notes view is set to empty text instead of keeping whatever it
        // showed.
        if (!isContent) {
            mTvNotes?.text = ""
        }

        // The unsupported text is written only when it is non-empty; otherwise the layout's own
        // text stays.
        var text = mCardData?.let { CardDataAccessor.getString(it, "UnSupportedText") }
        if (!text.isNullOrEmpty()) {
            mTvUnsupported?.text =
                mCardData?.let { CardDataAccessor.getString(it, "UnSupportedText") }
        }

    }

    /**
     * Runs with isLoad true, so it never shows a dialog; it only shows or hides the attachment row
     * and may add PDF as false. When the payload is missing or is not a map, the row and the
     * divider are left untouched.
     */
    fun setPdfLayout() {
        mCardData?.let {
            if (it.containsKey("payload")) {
                if (mCardData?.get("payload") is HashMap<*, *>) {
                    val payLoad = mCardData!!["payload"] as HashMap<String, Any?>
                    // An attachment row is shown when either "pdfAttachment" or "pdf" holds a
                    // list. If both keys hold lists, the count shown comes from "pdf".
                    if (payLoad.containsKey("pdfAttachment") && payLoad["pdfAttachment"] is ArrayList<*> || payLoad.containsKey("pdf") && payLoad["pdf"] is ArrayList<*>) {
                        val pdfList = when {
                            payLoad["pdf"] is ArrayList<*> -> {
                                payLoad["pdf"] as ArrayList<*>
                            }

                            payLoad["pdfAttachment"] is ArrayList<*> -> {
                                payLoad["pdfAttachment"] as ArrayList<*>
                            }

                            else -> null
                        }
                        mRlPdfAttachment?.visibility = View.VISIBLE
                        // An empty list still shows the row but keeps the layout's default label
                        // text.
                        if (pdfList != null && pdfList.size > 0) {
                            mTvFileAttachment?.text = "File Attachments (${pdfList.size})"
                        }

                        // PDF is added only if at least one entry has a String url. The row can
                        // therefore be visible while PDFs are not required for consumption.
                        if (!resolveAndShowPdfAlertList(true).isNullOrEmpty()) mConsumptionMap[PDF] = false
                    } else {
                        // Neither key holds a list, so the row and its divider are both removed
                        // from the layout.
                        mRlPdfAttachment?.visibility = View.GONE
                        mPdfDivider?.visibility = View.GONE
                    }
                }

            }
        }
    }

    /**
     * Checks "pdfAttachment" before "pdf" and builds items from the first one that holds a list.
     * It returns null when there is no data, no payload map, or neither list. isLoad true builds
     * silently, while false also shows the list or opens the single PDF.
     */
    private fun resolveAndShowPdfAlertList(isLoad: Boolean = false): ArrayList<PdfItem>? {
        mCardData?.let {
            if (it.containsKey("payload")) {
                if (mCardData?.get("payload") is HashMap<*, *>) {
                    val payLoad = mCardData!!["payload"] as HashMap<String, Any?>
                    payLoad["pdfAttachment"]?.let { pdfAttachment ->
                        if (pdfAttachment is ArrayList<*>) {
                            return buildPdfItems(
                                payLoad["pdfAttachment"] as ArrayList<HashMap<String, Any?>>,
                                isLoad
                            )
                        }
                    }

                    payLoad["pdf"]?.let { pdf ->
                        if (pdf is ArrayList<*>) {
                            return buildPdfItems(
                                payLoad["pdf"] as ArrayList<HashMap<String, Any?>>,
                                isLoad
                            )
                        }
                    }

                }

            }
        }
        return null
    }

    /**
     * Returns the cached items when the same list instance is passed again. For example, after
     * list L was built once and its second item launched, a later call with L returns those same
     * objects with that item's isLaunched still true; a different list rebuilds from scratch.
     * Entries without a String url are skipped, and a missing size becomes 0.
     */
    private fun buildPdfItems(list: ArrayList<HashMap<String, Any?>>?, consume: Boolean): ArrayList<PdfItem> {
        val cached = mPdfItems?.takeIf { list != null && list === mPdfSource }
        val pdfList = cached ?: ArrayList<PdfItem>()
        if (cached == null) list?.forEach { pdfAttachment ->
            if (pdfAttachment.containsKey("url") && pdfAttachment["url"] is String) {
                val item = PdfItem().apply {
                    name = CardDataAccessor.getString(pdfAttachment, "name")
                    url = CardDataAccessor.getString(pdfAttachment, "url")
                    size = CardDataAccessor.getLongOrDefault(pdfAttachment, "size", 0L)
                }
                pdfList.add(item)
            }
        }

        mPdfSource = list
        mPdfItems = pdfList

        // show list if it's a manual user action
        if (!consume && pdfList.isNotEmpty()) {
            showPdfListAlert(pdfList)
        }

        return pdfList
    }

    /**
     * One PDF with a URL opens straight away, with no dialog. Otherwise a picker is shown, and a
     * selection without a URL is ignored. isLaunched is set before launching so the launch counts
     * toward consumption. With 2 PDFs, opening one gives 1 of 2, and opening the other gives 2 of
     * 2, which marks PDF consumed.
     */
    open fun showPdfListAlert(pdfItems: List<PdfItem>) {
        if (pdfItems.size == 1 && pdfItems[0]?.url != null && !pdfItems[0].url.isNullOrEmpty()) {
            pdfItems[0].isLaunched = true
            launchPdfActivity(pdfItems,pdfItems[0].url!!, false)
            return
        }
        AlertDialogHelper.showPdfListDialog(context, pdfItems) { selectedPdf ->
            selectedPdf?.let {
                if (it.url.isNullOrEmpty()) return@let
                it.isLaunched = true
                launchPdfActivity(pdfItems,it.url!!, false)
            }
        }


    }

    /**
     * "images" takes precedence over "hotspotImages". Each branch adds its consumption key only
     * inside the loop, so an empty array adds none. Any case without such an array still goes
     * through updateCarouselVisibility, so PDFs alone can fill the carousel. force also turns the
     * PDFs into carousel pages.
     */
    fun setImage(force: Boolean = false) {
        val images = ArrayList<HashMap<String, Any?>>()
        mCardData?.let { c ->
            if (c.containsKey("payload")) {
                if (c["payload"] is HashMap<*, *>) {
                    val payload: HashMap<String, Any?> =
                        c["payload"] as HashMap<String, Any?>
                    if (payload.containsKey("images") && payload["images"] is ArrayList<*>) {
                        mRlThumbnailContainer?.visibility = View.VISIBLE
                        for (d in payload["images"] as ArrayList<HashMap<String, Any?>>) {
                            mConsumptionMap[IMAGE] = false
                            if (d.containsKey("url") && d["url"] is String) {
                                images.add(d)
                            }
                        }
                        setCarousel(images, null, force)
                    } else if (payload.containsKey("hotspotImages") && payload["hotspotImages"] is ArrayList<*>) {
                        mRlThumbnailContainer?.visibility = View.VISIBLE
                        // Each entry that carries a "hotspots" list replaces this one, so only the
                        // last such entry's hotspots are used.
                        var hotspots: ArrayList<*>? = ArrayList<Any>()
                        for (d in payload["hotspotImages"] as ArrayList<HashMap<String, Any?>>) {
                            mConsumptionMap[hotspotImageKey] = false
                            if (d.containsKey("hotspots") && d["hotspots"] is ArrayList<*>) {
                                hotspots = d["hotspots"] as ArrayList<*>
                            }
                            if (d.containsKey("url") && d["url"] is String) {
                                images.add(d)
                            }
                            val instruction = CardDataAccessor.getStringOrDefault(d, "instruction", "")
                            // Overwritten on each pass, so the instruction of the last entry is
                            // what stays on screen.
                            mTvHotSpotInstruction?.text = instruction
                        }
                        setCarousel(images, hotspots, force)
                    } else {
                        updateCarouselVisibility(true, 0)
                    }
                } else {
                    updateCarouselVisibility(true, 0)
                }

            } else {
                updateCarouselVisibility(true, 0)
            }
        } ?: updateCarouselVisibility(true, 0)
        // Banner and hotspot cards make the thumbnail fill the parent's height with no aspect
        // ratio. The cast assumes the container sits inside a ConstraintLayout.
        mCardData?.let { c ->
            c["type"]?.let { type ->
                if (type is String?) {
                    if (type == "banner-image" || type == "hotspot") {
                        mRlThumbnailContainer?.let { container ->
                            val containerParams =
                                container.layoutParams as ConstraintLayout.LayoutParams
                            containerParams.dimensionRatio = null
                            containerParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                            container.layoutParams = containerParams
                        }
                    }
                }
            }

        }
    }




    /**
     * Audio appears only for non image-text cards whose payload has an "audio" list with a first
     * entry holding a "url". The cast fails if "audio" is not an ArrayList. Consumption of audio
     * is registered only for banner-image cards.
     */
    private fun setupAudio() {
        // ── Guard: skip for image-text ────────────────────────────────────────
        val isImageText = mCardData?.let {
            CardDataAccessor.getString(it, "type") == "image-text"
        } ?: false
        if (isImageText) return

        // ── Guard: payload must exist ─────────────────────────────────────────
        val payload = mCardData?.let { c ->
            if (!c.containsKey("payload")) return
            CardDataAccessor.getMap(c, "payload")
        } ?: return

        // ── Guard: audio array must exist ─────────────────────────────────────
        if (!payload.containsKey("audio")) return

        // ── Read autoPlay flag ────────────────────────────────────────────────
        val shouldAutoPlay = mCardData?.let { c ->
            CardDataAccessor.getBoolean(c, "autoPlayAudio", false)
        } ?: false

        // ── Extract first audio URL ───────────────────────────────────────────
        val audioUrl = ((payload["audio"] as ArrayList<*>).getOrNull(0) as HashMap<String, String>?)?.get("url")
            ?: return

        // ── Show & wire the view ──────────────────────────────────────────────
        cvAudioPlayView?.visibility = View.VISIBLE

        cvAudioPlayView?.audioUrl = audioUrl
        cvAudioPlayView?.setAutoPlay(shouldAutoPlay)
        cvAudioPlayView?.setup(object : AudioPlaybackListener {
            override fun onAudioStarted() {
            }

            override fun onAudioEnded() {
                // Only cards that registered audioKey, which are banner-image cards, count the end
                // of playback toward consumption.
                if (mConsumptionMap.containsKey(audioKey)) {
                    mConsumptionMap[audioKey] = true
                    checkAndConsumeCard()
                }
            }
        })

        // ── Register consumption tracking ─────────────────────────────────────
        mCardData?.let { c ->
            if (CardDataAccessor.getString(c, "type") == "banner-image") {
                mConsumptionMap[audioKey] = false
            }
        }
    }

    /**
     * With isForced, the PDFs are resolved silently and attached as extra carousel pages. A tap on
     * one opens the viewer, while an auto-loaded page marks its item launched and records it
     * without opening anything. Without isForced, no PDF pages are added and the page count covers
     * images only.
     */
    internal fun setCarousel(images: ArrayList<HashMap<String, Any?>>, hotspots: ArrayList<*>? = null, isForced: Boolean) {
        tabLayoutCv?.let { mImgCarousel?.setTabLayoutCv(it) }
        var pdfList: ArrayList<PdfItem>?=null
        if (isForced) {
            pdfList = resolveAndShowPdfAlertList(true)
            pdfList?.let { list->
                if (list.isNotEmpty()) mConsumptionMap[PDF] = false
                val pdfCount = list.size
                mImgCarousel?.setPdfItems(list)
                mImgCarousel?.setPdfCarouselListener(object : PdfCarouselListener {
                    override fun onPdfClicked(url: String?) {
                        // User clicked - launch without auto-consuming
                        url?.let {
                            launchPdfActivity(list, it, false)
                        }
                    }

                    override fun onPdfLoaded(position: Int) {
                        // Auto-loaded - consume in background
                        list[position].isLaunched = true
                        // Assumes every auto-loaded item has a URL, which buildPdfItems ensures by
                        // skipping entries without one.
                        launchPdfActivity(list, list[position].url!!, true)
                    }
                })
            }


        }

        mImgCarousel?.visibility = View.VISIBLE

        if (mCardData != null && CardDataAccessor.getStringOrDefault(mCardData!!, "type", "") == "hotspot") {
            mImgCarousel?.hideLeftRightArrow()
        }
        // Loads each page on demand by position. GIFs go to the container's second child, banner
        // and hotspot images fill the parent, and other images get a blurred backdrop that
        // triggers a sheet resize once rendered.
        val imgListener: ImageListener = object : ImageListener {
            override fun setImageForPosition(position: Int, imageView: ImageView, imageContainer: FrameLayout) {
                val type = mCardData?.let { CardDataAccessor.getStringOrDefault(it, "type", "") }
                try {
                    when {
                        // Relies on the page container having a GifImageView at child index 1.
                        CardDataAccessor.getString(images[position], "type") == "image/gif" -> {
                            imageContainer.getChildAt(1).visibility = View.VISIBLE
                            (imageContainer.getChildAt(1) as GifImageView).loadGif(
                                images[position]["url"] as String, context as Activity
                            )
                        }

                        // The fill flag is true only for banner-image, so hotspot pages load
                        // without it.
                        type == "hotspot" || type == "banner-image" -> {
                            imageContainer.getChildAt(1).visibility = View.GONE

                            ImageLoaderUtils.loadImageFillParent(
                                imageView as com.facebook.drawee.view.SimpleDraweeView,
                                images[position]["url"] as String,
                                type == "banner-image"
                            )
                        }

                        else -> {
                            // ================= NORMAL IMAGE PATH =================
                            val bluredImageView = SimpleDraweeView(context)

                            // Places a new blurred view at index 0 and moves the old first child
                            // to index 1, dropping the child that was at index 1 before.
                            val previousImageView = imageContainer.getChildAt(0)
                            imageContainer.removeViewAt(0)
                            imageContainer.addView(bluredImageView, 0)

                            imageContainer.removeViewAt(1)
                            imageContainer.addView(previousImageView, 1)

                            val isBannerType = type == "banner-image"
                            bluredImageView.scaleType = ImageView.ScaleType.FIT_XY
                            bluredImageView.adjustViewBounds = true

                            ImageLoaderUtils.loadWithBlurBackground(
                                imageView as com.facebook.drawee.view.SimpleDraweeView,
                                bluredImageView,
                                images[position]["url"] as String,
                                isBannerType,
                                object : ImageLoaderUtils.ImageLoadListener {
                                    override fun onImageRenderSuccess(image: com.facebook.imagepipeline.image.ImageInfo) {
                                        // The resize is delayed so the measured image height is
                                        // final.
                                        scheduleResize()
                                    }
                                }
                            )
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }

                imageView.scaleType = ImageView.ScaleType.FIT_XY
                imageView.adjustViewBounds = true

                // Hotspot pages get tap regions instead of opening the full-screen viewer;
                // hotspots must be non-null for such cards.
                if (type == "hotspot") {
                    showHotspot(
                        images[position]["url"] as String,
                        hotspots!!,
                        imageView,
                        imageContainer
                    )
                } else {
                    // Opens the full-screen carousel at the tapped position with all URLs and
                    // their types, expecting a result under code 103.
                    imageView.setOnClickListener { _: View? ->

                        val intent = Intent(this@CourseCardBaseView.context, CarouselActivity::class.java)
                        intent.putExtra("nuggetId", mCardData?.get("key") as? String)

                        val imageUrls = ArrayList<String>()
                        val imageTypes = ArrayList<String>()

                        for (imageMap in images) {
                            imageUrls.add(imageMap["url"] as String)
                            imageTypes.add(CardDataAccessor.getStringOrDefault(imageMap, "type", ""))
                        }


                        intent.putExtra("POS", position)
                        intent.putStringArrayListExtra("urls", imageUrls)
                        intent.putStringArrayListExtra("type", imageTypes)
                        // A missing or non-Boolean value disables download, so "yes" gives true; a
                        // Boolean such as false is passed as it is.
                        val disableDownload = mCardData?.get("disableDownload") ?: Unit
                        if (disableDownload !is Boolean) intent.putExtra("disableDownload", true)
                        else intent.putExtra("disableDownload", disableDownload)

                        (this@CourseCardBaseView.context as Activity).startActivityForResult(intent, 103)

                    }
                }
            }

            override fun downloadImage(position: Int, imageView: ImageView) {}
            override fun rotateImage(position: Int, degree: Float, imageView: ImageView) {}
        }

        mImgCarousel?.setHideRotateTool(true)
        mImgCarousel?.setImageListener(imgListener, false)
        // isForced doubles as isRender, so PDF pages are added to the count only in forced mode.
        updateCarouselVisibility(isForced, images.size)
    }

    /**
     * Each call posts a new resize 400 ms later on the main thread, and earlier posts are not
     * cancelled.
     */
    private fun scheduleResize() {
        Handler(Looper.getMainLooper()).postDelayed({
            resizeBottomSheet()
        }, 400L)
    }

    /**
     * Peek height is screen height minus the image's height, its top in the window, the tab height
     * and 150 px. With a 2000 px screen, a 600 px image at y 200 and 50 px tabs, the peek is 1000.
     * BottomSheetBehavior.from throws unless the container has that behavior.
     */
    private fun resizeBottomSheet() {
        clTextContainer?.let { container ->
            val behavior = BottomSheetBehavior.from(container)

            val screenHeight = Resources.getSystem().displayMetrics.heightPixels

            val location = IntArray(2)
            cvThumbnailContainer?.getLocationInWindow(location)

            val imageHeight = cvThumbnailContainer?.height ?: return
            val tabHeight = tabLayoutCv!!.height
            LogInstrumentation.d("tabHeight","$tabHeight")
            val visibleHeight =
                screenHeight - (imageHeight + location[1] + tabHeight + 150)

            behavior.setPeekHeight(visibleHeight, true)
        }
    }


    /**
     * Taps outside every region are ignored. A tap inside one marks the hotspot consumed, reports
     * consumption if all parts are done, and then asks to move to the next card.
     */
    private fun showHotspot(url: String, hotspots: ArrayList<*>, imageView: ImageView, imageContainer: FrameLayout) {
        HotspotImageLoader.showHotspots(
            context, url, hotspots, imageView, imageContainer, object : HotspotImageLoader.HotspotListener {
                override fun onOutside() {

                }

                override fun onInside() {

                    mConsumptionMap[hotspotImageKey] = true
                    checkAndConsumeCard()
                    mCardConsumptionListener?.moveToNextCard()
                }
            })



    }

    /**
     * PDF pages are counted after the images. With 3 images and 2 PDFs, the carousel gets 5 pages
     * and keeps its tabs, while a single page hides them. With 0 pages, the thumbnail, top bar and
     * tabs are hidden and the text sheet gets a fixed 3000 px peek.
     */
    private fun updateCarouselVisibility(isRender: Boolean, nextCount: Int) {
        tabLayoutCv?.let {
            mImgCarousel?.setTabLayoutCv(it)
        }
        val pdfList = if (isRender) {
            resolveAndShowPdfAlertList(true)
        } else null
        var pdfCount = 0

        pdfList?.let { list ->
            if (list.isNotEmpty()) mConsumptionMap[PDF] = false
             pdfCount = list.size

            mImgCarousel?.setPdfItems(list)
            mImgCarousel?.setPdfCarouselListener(object : PdfCarouselListener {
                override fun onPdfClicked(url: String?) {
                    // User clicked - launch without auto-consuming
                    url?.let {
                        launchPdfActivity(list, it, false)
                    }
                }

                // Besides recording the PDF, this schedules a resize because the page height may
                // change after loading.
                override fun onPdfLoaded(position: Int) {
                    // Auto-loaded - consume in background
                    list[position].isLaunched = true
                    launchPdfActivity(list, list[position].url!!, true)

                    // Trigger bottom sheet resize after PDF is loaded
                    scheduleResize()
                }
            })
        }

        val totalCount = nextCount + pdfCount

        if (totalCount > 0) {
            mImgCarousel?.setPageCount(totalCount, 0)
            bsScrollView?.apply {
                isVerticalFadingEdgeEnabled = true
                setFadingEdgeLength(200)
            }

            if (totalCount == 1) {
                tabLayoutCv?.visibility = View.GONE
            }
        } else {
            cvThumbnailContainer?.visibility = View.GONE
            mTopBarSheetView?.visibility = View.GONE
            tabLayoutCv?.visibility = View.GONE

            val bottomSheetBehavior = BottomSheetBehavior.from(clTextContainer!!)
            bottomSheetBehavior.setPeekHeight(3000)
        }

        mImgCarousel?.setHideRotateTool(true)
    }

    /**
     * Download is always disabled for the viewer. Consumption counts launched items across the
     * whole list; a null list counts 0 and never consumes. forLoad true only records the launch
     * and does not open an activity.
     */
    internal fun launchPdfActivity(pdfList: List<PdfItem?>?, url: String, forLoad: Boolean = false) {

        val intent = Intent(
            context, PdfRenderActivity::class.java
        ).apply {
            putExtra("url", url)
            putExtra(PdfRenderActivity.disableDownloadKey, true)
        }

        val loadedCount = pdfList?.count { it?.isLaunched == true } ?: 0

        // Only consume when ALL PDFs are actually loaded
        if (pdfList != null && loadedCount == pdfList.size) {
            mConsumptionMap[PDF] = true
            checkAndConsumeCard()
        }

        // Only start activity if user explicitly clicked (forLoad = false)
        if (!forLoad) {
            context.startActivity(intent)
        }
    }

    /**
     * The card counts as consumed only when every entry is true. With {image=true, pdf=false}, the
     * count of 1 differs from size 2, so nothing is reported. Each call that finds all entries
     * true reports again.
     */
    fun checkAndConsumeCard() {

        val fulfilledConsumptionCount = mConsumptionMap.count {
            it.value
        }

        // If all types are consumed then report the card as consumed
        if (mConsumptionMap.size == fulfilledConsumptionCount) {
            mCardConsumptionListener?.onCardConsumed(
                mCardData?.get("key") as? String ?: "", false
            )
        }
    }

    /**
     * Takes a string resource id; the overload below takes literal text.
     */
    internal fun showToast(msg: Int) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    internal fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }


}
