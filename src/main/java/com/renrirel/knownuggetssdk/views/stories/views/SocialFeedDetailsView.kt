/*
 * Renders one social-feed post as a card, either in a scrolling list or inside the detail
 * activity, and drives its like, bookmark, agree, comment and consumption actions. bind is the
 * entry point: it stores the feed, fills the header, media, attachments and action bar, wires the
 * click handlers, and finally tries to mark the post consumed. The fromActivity flag is set before
 * any binding step runs. It switches between list behaviour (opening details, the more menu) and
 * detail behaviour (an inline comment sheet, focusing its input). Media callbacks and PDF launches
 * retry consumption through markConsumed, which checks canConsume and stamps consumedAt so the
 * consume request goes out once while consumedAt stays set.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import databinding.SocialFeedDetailsBinding
import app.feed.NotesRenderer
import app.feed2.NuggetConsumption
import app.redirect.NuggetRedirector
import app.redirect.RedirectionParser
import app.stories.comments.CommentSheet
import adapters2.FeedAdapter

import com.renrirel.knownuggetssdk.utils.MapValueReader
import bookmarks.BookmarkManager

import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.lms.views.coursecards.AudioCardView
import com.renrirel.knownuggetssdk.modelClasses.AudioItem
import com.renrirel.knownuggetssdk.modelClasses.ImageItem
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.PdfItem
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.VideoItem
import com.renrirel.knownuggetssdk.modelClasses.YoutubeItem
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedDetailActivity
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedMultiMediaView
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.newrelic.agent.android.instrumentation.Instrumented

/**
 * Implements ConsumptionListener so the multimedia view can report consumption back. The card
 * passes itself to showVideo and showThumbnail for that purpose.
 */
@Instrumented
class SocialFeedDetailsView : ConstraintLayout, SocialFeedMultiMediaView.ConsumptionListener {
    private lateinit var binding: SocialFeedDetailsBinding
    /**
     * The owner must assign this before the more button or the poll redirect row is tapped, since
     * onMoreClicked and onItemClick read it and reading an unassigned lateinit throws.
     */
    lateinit var listener: FeedAdapter.FeedItemListener
    /**
     * Mirrors userFeed.isLiked. setClickListener sets it and onLikeClicked flips it.
     */
    var nuggetLiked: Boolean = false
    /**
     * Adapter position handed back through listener.onMoreButtonClicked.
     */
    var pos: Int = 0
    /**
     * The bound feed. markConsumed, trackEvent, isModifiable and observeBookmark read it, so bind
     * stores it before anything else.
     */
    var userFeedData: Feed? = null
    /**
     * True when bound inside SocialFeedDetailActivity. It selects detail behaviour and makes state
     * changes call setFeedChanged.
     */
    private var fromActivity: Boolean = false

    /**
     * Forwarded to showVideo. -1 is also the value header taps pass to openDetailActivity as
     * fromVideo.
     */
    var fromVideoExpand: Long = -1
    /**
     * elapsedRealtime of the last accepted like tap, used for the one-second debounce.
     */
    private var lastClickTime: Long = 0

    /**
     * All three constructors inflate the same layout. attrs is not forwarded to initBinding, so no
     * XML attributes are read here.
     */
    constructor(context: Context) : super(context) {
        initBinding(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initBinding(context, null)
    }

    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initBinding(context, null)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun initBinding(context: Context, attrs: AttributeSet?) {
        // Passing this with attach set to true makes the inflated layout a child of this
        // ConstraintLayout.
        val viewDataBinding = SocialFeedDetailsBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
        binding = viewDataBinding
    }

    /**
     * Steps run in a set order. userFeedData and fromActivity are stored before any binder reads
     * them, and markConsumed runs last with isDirectConsume true, so canConsume sees a fully bound
     * card. A feed without a nugget only hides the content container and leaves userFeedData as it
     * was.
     */
    fun bind(userFeed: Feed, fromDetail: Boolean) {
        if (userFeed.nugget != null) {
            userFeedData = userFeed
            fromActivity = fromDetail
            userFeed.nugget?.let { bindNuggetDetails(it, userFeed) }

            userFeed.author?.let { setAuthorDetails(it) }

            setTimeDetails(userFeed.createdAt)

            // Initial agree state. canConsume, called from markConsumed below, may disable the
            // button again right after.
            updateAgreeButton(userFeed.nugget.isShouldAgree, userFeed.feedAgreedAt > 0, false)

            setAttributes(userFeed)

            setClickListener(userFeed)

            setComment(userFeed)

            markConsumed(userFeed, true)
        } else {
            binding.contentContainer.visibility = View.GONE
        }
    }

    /**
     * Called back by the multimedia view. It passes isDirectConsume false, so canConsume skips the
     * timed-media check that blocks the direct call from bind.
     */
    override fun consumeNugget() {
        userFeedData?.let { markConsumed(it, false) }
    }

    /**
     * The binders that touch multiMediaView run in this order, so the later one decides what it
     * shows: thumbnail, then images, videos and finally YouTube. The audio and PDF binders reveal
     * the attachments section instead.
     */
    private fun bindNuggetDetails(nuggetData: Nugget, userFeed: Feed) {
        binding.header.title.text = nuggetData.name //Feed Title

        setupNotes(nuggetData)

        bindThumbnail(nuggetData)

        nuggetData.tags?.let { bindTags(it) }

        nuggetData.payload?.images?.let { bindImages(it, nuggetData) }

        nuggetData.payload?.video?.let { bindVideos(it, nuggetData, userFeed) }

        nuggetData.payload?.audio?.let { bindAudio(it, nuggetData.key) }

        nuggetData.pdfAttachment?.let { bindPdfAttachments(it, nuggetData) }

        nuggetData.payload?.pdfAttachment?.let { bindPdfList(it, nuggetData) }

        // Only the first YouTube item is shown.
        nuggetData.payload?.youtubeItems?.let {
            bindYoutube(it[0], nuggetData)
        }
    }

    private fun bindYoutube(it: YoutubeItem, nugget: Nugget) {
        binding.multiMediaView.visibility = View.VISIBLE
        binding.multiMediaView.fromActivity = fromActivity
        binding.multiMediaView.setVideo(it.id, nugget)
        // Passes this card, which is a ConsumptionListener, to the multimedia view.
        binding.multiMediaView.showThumbnail(this)
    }

    /**
     * The full thumbnail wins, and miniThumbnail is used only when thumbnail is null, not when it
     * is empty. For the six listed types the thumbnail is skipped and multiMediaView hidden, and
     * the payload binders that run afterwards can show it again. Any other type with a non-empty
     * thumbnail gets it as a one-image gallery.
     */
    private fun bindThumbnail(nuggetData: Nugget) {
        var thumbnail = nuggetData.thumbnail
        if (thumbnail == null) {
            thumbnail = nuggetData.miniThumbnail
        }

        if (nuggetData.type == "incident-image-text" ||
            nuggetData.type == "image-text" ||
            nuggetData.type == "banner-image" ||
            nuggetData.type == "image-audio" ||
            nuggetData.type == "video-only" ||
            nuggetData.type == "youtube"
        ) {
            binding.multiMediaView.visibility = View.GONE
        } else {
            if (thumbnail == null || thumbnail.isEmpty()) {
                binding.multiMediaView.visibility = View.GONE
            } else {
                // A plain text post with a thumbnail URL, for example, becomes a one-item
                // ImageItem list. It is shown through the same gallery calls bindImages uses.
                val imageItems = ArrayList<ImageItem>()
                val imageItem = ImageItem()
                imageItem.setUrl(thumbnail)
                imageItems.add(imageItem)
                binding.multiMediaView.visibility = View.VISIBLE
                binding.multiMediaView.setImages(imageItems, nuggetData)
                binding.multiMediaView.showImages()
            }
        }
    }

    // Notes / Description
    private fun setupNotes(nuggetData: Nugget) {
        // Hidden up front so a reused card does not keep the redirect from a previous post. Only
        // onRedirectionFound shows it again.
        binding.redirectSection.redirectLayout.visibility = GONE

        if (nuggetData.notes.isNullOrEmpty()) {
            binding.header.tvFeedDesc.visibility = GONE
            return
        }

        // In the detail activity the description is effectively unclamped. The list keeps the
        // layout's own line limit.
        if (fromActivity) {
            binding.header.tvFeedDesc.setMaxLines(999)
        }
        val tvFeedDesc = binding.header.tvFeedDesc
        NotesRenderer.render(nuggetData, tvFeedDesc, context, fromActivity)

        // The notes are scanned for a link to another nugget. When one is found, the redirect row
        // appears with an icon and a label chosen by nugget type, and tapping it launches that
        // nugget by type and id.
        RedirectionParser.redirectFromNotes(
            context,
            nuggetData.notes,
            object : RedirectionParser.RedirectionListener {
                override fun onRedirectionFound(
                    nugetID: String,
                    nuggetType: String,
                    nuggetUrl: String
                ) {
                    binding.redirectSection.redirectLayout.visibility = VISIBLE

                    binding.redirectSection.redirectIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            DrawableIds.redirectIcon
                        )
                    )

                    binding.redirectSection.redirectLabel.text =
                        RedirectionParser.getLaunchLabel(nuggetType)

                    binding.redirectSection.redirectLayout.setOnClickListener {
                        NuggetRedirector(
                            context
                        ).launchByType(nuggetType, nugetID)
                    }
                }
            }
        )
    }

    /**
     * Shows the payload images, replacing any gallery that bindThumbnail set.
     */
    private fun bindImages(imageList: List<ImageItem>, nugget: Nugget) {
        binding.multiMediaView.visibility = View.VISIBLE
        binding.multiMediaView.setImages(imageList, nugget)
        binding.multiMediaView.showImages()
    }

    /**
     * The MediaListener's launchDetails opens the detail activity and passes the Long it receives
     * as the fromVideo extra. fromVideoExpand and this card also go to showVideo, with the card
     * acting as the ConsumptionListener.
     */
    private fun bindVideos(videoItems: List<VideoItem>, nugget: Nugget, userFeed: Feed) {
        binding.multiMediaView.visibility = View.VISIBLE
        binding.multiMediaView.fromActivity = fromActivity

        binding.multiMediaView.setVideoItems(videoItems, nugget)
        binding.multiMediaView.showVideo(object : SocialFeedMultiMediaView.MediaListener {
            override fun launchDetails(i: Long) {
                openDetailActivity(userFeed, false, i)
            }
        }, fromVideoExpand, this)
    }

    /**
     * Plays only the first audio item, with autoplay on.
     */
    private fun bindAudio(audioItems: List<AudioItem>, key: String) {
        binding.attachmentsSection.visibility = View.VISIBLE
        binding.audioPlayer.visibility = View.VISIBLE
        binding.audioPlayer.audioUrl = audioItems[0].url
        binding.audioPlayer.autoPlay = true
        binding.audioPlayer.setupPlayer(object : com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardBaseView.AudioPlaybackListener {
            // When playback starts, the player is registered with the multimedia view and that
            // view becomes the static instance. openDetailActivity can then stop it through
            // getInstance before launching.
            override fun onAudioStarted() {
                binding.multiMediaView.setAudioView(binding.audioPlayer)
                SocialFeedMultiMediaView.setInstance(binding.multiMediaView)
            }

            override fun onAudioEnded() {
            }
        }, true)
        // The player reports consumption through its own listener. That listener routes to
        // markConsumed with isDirectConsume false, like consumeNugget.
        binding.audioPlayer.socialFeedConsumptionListener = object : SocialFeedMultiMediaView.ConsumptionListener {
            override fun consumeNugget() {
                userFeedData?.let { markConsumed(it, false) }
            }
        }
    }

    /**
     * No-op click target that showPollView uses to neutralize header taps.
     */
    private fun ignoreClick(it: View?) {}
    /**
     * Shows the typed PDF list and passes nugget.isDisableDownload to the attachments view. The
     * launch callback marks the matching item and retries consumption through markPdfLaunched.
     */
    private fun bindPdfAttachments(
        pdfAttachment: List<PdfItem>,
        nugget: Nugget
    ) {
        binding.attachmentsSection.visibility = View.VISIBLE
        binding.pdfAttachmentsView.setPdfAttachmentListener(object :
            com.renrirel.knownuggetssdk.lms.views.customviews.PdfAttachmentsView.PdfAttachmentListener {
            override fun onPdfLaunched(url: String) {
                markPdfLaunched(url, nugget)
            }
        })
        binding.pdfAttachmentsView.showPdfs(toPdfMaps(pdfAttachment), nugget.isDisableDownload)
    }

    /**
     * Converts typed items to the map shape showPdfs takes, with keys url, name, size and
     * isLaunched. An empty input gives an empty list.
     */
    private fun toPdfMaps(listPdfItem: List<PdfItem>): ArrayList<HashMap<String, Any>> {
        val result = ArrayList<HashMap<String, Any>>()
        for (banner in listPdfItem) {
            val bannerImageURLHashMap = HashMap<String, Any>()
            bannerImageURLHashMap["url"] = banner.url
            bannerImageURLHashMap["name"] = banner.name
            bannerImageURLHashMap["size"] = banner.size
            bannerImageURLHashMap["isLaunched"] = banner.isLaunched
            result.add(bannerImageURLHashMap)
        }
        return result
    }

    /**
     * Does the same as bindPdfAttachments for PDFs stored as maps in the payload.
     * bindNuggetDetails calls it after the typed list, so when both exist it sets the listener and
     * list last.
     */
    private fun bindPdfList(
        pdfAttachment: List<HashMap<String, Any>>,
        nugget: Nugget
    ) {
        binding.attachmentsSection.visibility = View.VISIBLE
        binding.pdfAttachmentsView.setPdfAttachmentListener(object :
            com.renrirel.knownuggetssdk.lms.views.customviews.PdfAttachmentsView.PdfAttachmentListener {
            override fun onPdfLaunched(url: String) {
                markPdfLaunched(url, nugget)
            }
        })
        binding.pdfAttachmentsView.showPdfs(pdfAttachment, nugget.isDisableDownload)
    }

    /**
     * An empty tag list hides the tags view.
     */
    private fun bindTags(tags: List<String>) {
        if (tags.isEmpty()) {
            binding.tagsView.visibility = View.GONE
            return
        }
        binding.tagsView.visibility = View.VISIBLE
        binding.tagsView.setTags(tags)
    }

    /**
     * isAgree decides visibility. Once agreed, the button is disabled and shows an icon plus the
     * agreed label in the agreed colour. Otherwise it shows the agree label and is enabled unless
     * disable is true, which canConsume uses to block agreeing before consumption.
     */
    private fun updateAgreeButton(isAgree: Boolean, nuggetAgreed: Boolean, disable: Boolean) {
        if (isAgree) {
            binding.agreeButton.visibility = View.VISIBLE
            if (nuggetAgreed) {
                binding.agreeButton.isEnabled = false
                // The ImageSpan covers index 0 to 1, the leading space, so the icon takes its
                // place. The no-break space then keeps a gap before the label that a line break
                // cannot remove.
                val text = SpannableString(" \u00A0" + context.getString(StringIds.agreedLabel))
                text.setSpan(
                    ImageSpan(
                        context,
                        DrawableIds.agreedIcon,
                        DynamicDrawableSpan.ALIGN_CENTER
                    ),
                    0,
                    1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                binding.agreeButton.text = text
                binding.agreeButton.setTextColor(
                    ContextCompat.getColor(
                        context, ColorIds.agreedText

                    )
                )
            } else {
                binding.agreeButton.isEnabled = !disable
                binding.agreeButton.setText(StringIds.agreeLabel)
                binding.agreeButton.setTextColor(
                    ContextCompat.getColor(
                        context, ColorIds.agreeText
                    )
                )
            }
        } else {
            binding.agreeButton.visibility = View.GONE
        }
    }

    /**
     * With both names set, the name reads "first last" and the initials are the first character of
     * each. With only a first name, one initial is used. Otherwise the default author string is
     * shown.
     */
    private fun setAuthorDetails(author: User) {
        if (!author.firstName.isNullOrEmpty() && !author.lastName.isNullOrEmpty()) {
            binding.authorName.text =
                String.format("%s %s", author.firstName, author.lastName) //Feed Creator
            binding.authorInitials.text =
                "" + author.firstName!!.first() + "" + author.lastName!!.first() // Feed Creator Initials
        } else if (!author.firstName.isNullOrEmpty()) {
            binding.authorName.text = String.format("%s", author.firstName) //Feed Creator
            binding.authorInitials.text = author.firstName!!.first().toString() // Feed Creator Initials
        } else {
            binding.authorName.setText(StringIds.defaultAuthorName) // Feed Creator
        }
    }

    private fun setTimeDetails(serverTime: Long) {
        // Turns createdAt into a relative time label through TimeAgo.
        binding.timeText.text = TimeAgo.getTimeAgoMonth(context, serverTime) // Feed Time posted
    }

    /**
     * Taps within 1000 ms of the last accepted one are dropped: a tap at 5000 ms is accepted, one
     * at 5600 ms ignored and one at 6100 ms accepted. Each accepted tap flips isLiked,
     * nuggetLiked, the icon and the local count at once, then sends the like or unlike request.
     */
    private fun onLikeClicked(view: SocialFeedDetailsView, userFeed: Feed, itemView: View) {
        if ((SystemClock.elapsedRealtime() - view.lastClickTime < 1000)) {
            return
        }
        view.lastClickTime = SystemClock.elapsedRealtime()
        if (userFeed.isLiked) { // Currently Liked, asked to unlike
            Log.d("Liked", "TRUE")
            userFeed.isLiked = false
            view.nuggetLiked = false
            view.binding.actions.likeIcon.isSelected = false
            userFeed.nugget.likes -= 1
            // If a decrement lands on -1, for example likes 0 becoming -1, the old count text
            // stays. setAttributes likewise shows only counts of zero or more.
            if (userFeed.nugget.likes.toInt() != -1) {
                view.binding.actions.likeCount.text = userFeed.nugget.likes.toInt().toString()
            }
            NuggetLikeTracker.requestUnlike(view.context, userFeed.nugget)
            view.trackEvent("v2_sh_nugget_unliked")
        } else {
            Log.d("Liked", "FALSE")
            userFeed.isLiked = true
            view.nuggetLiked = true
            view.binding.actions.likeIcon.isSelected = true
            userFeed.nugget.likes += 1
            view.binding.actions.likeCount.text = userFeed.nugget.likes.toInt().toString()
            NuggetLikeTracker.requestLike(view.context, userFeed.nugget)
            view.trackEvent("v2_sh_nugget_liked")
        }
    }

    /**
     * Like and comment counts and the icon states come from the feed. The Helper listeners are
     * attached to the count views, and observeBookmark then refreshes the bookmark icon from
     * storage.
     */
    private fun setAttributes(userFeed: Feed) {
        // Set Attributes of Like View, Comment View
        if (userFeed.nugget.likes >= 0) {
            binding.actions.likeCount.text = userFeed.nugget.likes.toInt().toString()
        }
        binding.actions.commentCount.text = userFeed.nugget.comments.toInt().toString()

        binding.actions.likeIcon.isSelected = userFeed.isLiked
        binding.actions.bookmarkIcon.isSelected = userFeed.isBookmarked

        Helper.setLikeListener(context, binding.actions.likeCount, binding.actions.likeIcon, userFeed)

        // Comments
        Helper.setCommentListener(context, binding.actions.commentCount, userFeed.nugget)

        observeBookmark()
    }

    /**
     * Keeps the icon and the feed's isBookmarked in step with the stored bookmark state. It
     * expects task.result to be a Boolean.
     */
    private fun observeBookmark() {
        // Runs after bind stored userFeedData, so it looks up the nugget just bound. Its result
        // overwrites the isSelected value that setAttributes took from userFeed.isBookmarked.
        BookmarkManager.isBookmarked(context, userFeedData?.nugget).continueWith { task ->
            binding.actions.bookmarkIcon.isSelected = task.result as Boolean
            userFeedData?.isBookmarked = task.result as Boolean
        }
    }

    /**
     * nuggetLiked is reset from the feed on each bind. The header tap and the more button are
     * wired only in list mode, and in the detail activity the more button is always hidden. Agree
     * and bookmark taps are wired in both modes.
     */
    private fun setClickListener(userFeed: Feed) {
        nuggetLiked = userFeed.isLiked
        binding.actions.likeLayout.setOnClickListener { onLikeClicked(this, userFeed, it) }

        if (!fromActivity) {
            binding.header.openDetailLayout.setOnClickListener { onOpenDetailClicked(this, userFeed, it) }

            if (isModifiable()) {
                binding.moreButton.visibility = VISIBLE
            } else {
                binding.moreButton.visibility = GONE
            }

            binding.moreButton.setOnClickListener { onMoreClicked(this, userFeed, it) }
        } else {
            binding.moreButton.visibility = GONE
        }

        binding.agreeButton.setOnClickListener { onAgreeClicked(this, userFeed, it) }

        binding.actions.bookmarkLayout.setOnClickListener { onBookmarkClicked(userFeed, this, it) }
    }

    /**
     * Toggles isBookmarked and the icon at once. It then removes the bookmark, or adds it with the
     * nugget's feedAgreedAt and false. In the detail activity the feed is also flagged as changed.
     */
    private fun onBookmarkClicked(
        userFeed: Feed,
        view: SocialFeedDetailsView,
        it: View?
    ) {
        if (userFeed.isBookmarked) {
            userFeed.isBookmarked = false
            view.binding.actions.bookmarkIcon.isSelected = userFeed.isBookmarked
            //Delete
            BookmarkManager.removeBookmark(view.context, userFeed.nugget)
            view.trackEvent("v2_sh_nugget_bookmark_removed")
        } else {
            userFeed.isBookmarked = true
            view.binding.actions.bookmarkIcon.isSelected = userFeed.isBookmarked
            //Insert
            BookmarkManager.addBookmark(view.context, userFeed.nugget, userFeed.nugget.feedAgreedAt,
                false)
            view.trackEvent("v2_sh_nugget_bookmarked")
        }
        if (fromActivity) {
            SocialFeedDetailActivity.setFeedChanged(true)
        }
    }

    /**
     * True when the feed is not pinned (pinnedAt null, 0 or less), or when the nugget is not a
     * quiz and the current user is its author. For example, pinnedAt 10 on a quiz gives false
     * whoever the author is, while pinnedAt 10 on a text post the user wrote gives true.
     */
    private fun isModifiable(): Boolean {
        return (
            (userFeedData?.pinnedAt == null || (userFeedData?.pinnedAt ?: 0L) <= 0L) ||
                (userFeedData?.nugget?.type != "quiz" && Helper.getUserUid(context) == userFeedData?.nugget?.author)
            )
    }

    /**
     * Sends the acknowledgement and records feedAgreedAt as now, so later updateAgreeButton calls
     * see the post as agreed. The button then switches to its disabled agreed state.
     */
    private fun onAgreeClicked(view: SocialFeedDetailsView, userFeed: Feed, itemView: View?) {
        NuggetConsumption.acknowledge(view.context, userFeed.nugget)
        view.trackEvent("v2_sh_nugget_confirmed")
        userFeed.feedAgreedAt = System.currentTimeMillis()
        view.updateAgreeButton(true, true, false)
        if (view.fromActivity) {
            SocialFeedDetailActivity.setFeedChanged(true)
        }
    }

    private fun onOpenDetailClicked(view: SocialFeedDetailsView, userFeed: Feed, itemView: View) {
        // -1 is passed as fromVideo, the same value fromVideoExpand holds by default.
        view.openDetailActivity(userFeed, false, -1)
    }

    private fun onMoreClicked(
        view: SocialFeedDetailsView,
        userFeed: Feed,
        it: View?
    ) {
        // Hands the feed and its adapter position to the owner, which requires listener to be set.
        view.listener.onMoreButtonClicked(userFeed, view.pos)
    }

    /**
     * In the detail activity the comment input gets focus. In the list, the detail activity opens
     * with fromComment true.
     */
    private fun onCommentIconClicked(view: SocialFeedDetailsView, userFeed: Feed, viewLike: View) {
        if (view.fromActivity) {
            // Focus the keyboard to comment
            view.focusOnComment()
        } else {
            view.trackEvent("v2_sh_nugget_comment_opened")
            // Start Social Feed Detail Activity
            view.openDetailActivity(userFeed, true, -1)
        }
    }

    /**
     * Commenting is on only when the SDK allows it and the nugget's preferences are absent or
     * allow comments. When on, the inline sheet is added only in the detail activity. When off,
     * the count is dimmed to 0.7 alpha and the hint appears only in the detail activity.
     */
    private fun setComment(userFeed: Feed) {
        if (KnowNuggetsSDK.getInstance().isCommentingAllowed &&
            (userFeed.nugget == null || userFeed.nugget.preferences == null || userFeed.nugget.preferences.isAllowComments)) {
            binding.actions.commentButton.isEnabled = true
            binding.actions.commentCount.alpha = 1.0f
            binding.actions.commentLayout.isClickable = true
            binding.commentHint.visibility = GONE

            binding.actions.commentLayout.setOnClickListener { onCommentIconClicked(this, userFeed, it) }

            if (fromActivity) {
                showCommentsInDetails(userFeed)
            }
        } else {
            binding.actions.commentButton.isEnabled = false
            binding.actions.commentCount.alpha = 0.7f
            binding.actions.commentLayout.isClickable = false

            if (fromActivity) {
                binding.commentHint.visibility = View.VISIBLE
            }
        }
        // The count text is set in both branches, after the enabling logic has run.
        binding.actions.commentCount.text = userFeed.nugget?.comments?.toInt().toString()
    }

    /**
     * Media playing in the registered multimedia view is stopped before the detail activity
     * starts. The extras feed, fromComment and fromVideo carry the feed and the reason for the
     * launch.
     */
    private fun openDetailActivity(userFeed: Feed, isCommentClicked: Boolean, fromVideo: Long) {
        val socialFeedMultiMediaView = SocialFeedMultiMediaView.getInstance()
        if (socialFeedMultiMediaView != null) {
            socialFeedMultiMediaView.stopMedia()
        }
        val intent = Intent(context, SocialFeedDetailActivity::class.java)
        intent.putExtra("feed", userFeed)
        intent.putExtra("fromComment", isCommentClicked)
        intent.putExtra("fromVideo", fromVideo)
        context.startActivity(intent)
    }

    private fun showCommentsInDetails(userFeed: Feed) {
        val commentSheet = CommentSheet(context)
        binding.commentsContainer.addView(
            commentSheet.createView(
                context,
                object : CommentSheet.CommentAddListener {
                    // Each added comment raises the nugget's count by one and updates the label,
                    // for example 4 becoming 5.
                    override fun onCommentAdded() {
                        // Inc Comment count
                        if (userFeed.nugget != null) {
                            var commentCount = userFeed.nugget.comments
                            commentCount++
                            userFeed.nugget.comments = commentCount
                            binding.actions.commentCount.text = userFeed.nugget.comments.toInt().toString()
                            binding.notifyChange()
                        }
                    }
                }
            )
        )
        // Loads the nugget's comments into the sheet, but only when the nugget is non-null.
        userFeed.nugget?.let { commentSheet.showFromNugget(it) }
        commentSheet.enableMinHeight()
    }

    /**
     * Fills a bundle with the nugget's id, name, classification type, type, and the event name as
     * category. Nothing is built when no nugget is bound.
     */
    private fun trackEvent(eventName: String) {
        if (userFeedData?.nugget != null) {
            val bundle = Bundle()
            bundle.putString("id", userFeedData!!.nugget.key)
            bundle.putString("name", userFeedData!!.nugget.name)
            bundle.putString("classification_type", userFeedData!!.nugget.classificationType)
            bundle.putString("nugget_type", userFeedData!!.nugget.type)
            bundle.putString("category", eventName)
        }
    }

    /**
     * Only the first successful pass acts. consumedAt is checked on userFeedData and stamped with
     * the current time before the consume request, so later calls from media or PDF callbacks find
     * it set and stop. The agree button is then re-enabled, and in the detail activity the feed is
     * flagged as changed.
     */
    private fun markConsumed(userFeed: Feed, isDirectConsume: Boolean) {
        if (canConsume(userFeed, isDirectConsume)) {
            if (userFeedData != null && userFeedData?.consumedAt == 0L) {
                userFeedData?.consumedAt = System.currentTimeMillis()
                NuggetConsumption.consume(context, userFeed.nugget)
                updateAgreeButton(userFeed.nugget.isShouldAgree, userFeed.feedAgreedAt > 0, false)
                if (fromActivity) {
                    SocialFeedDetailActivity.setFeedChanged(true)
                }
            }
        }
    }

    /**
     * Resets the multimedia view when a list cell is recycled.
     */
    fun onViewRecycled() {
        binding.multiMediaView.resetView()
    }

    /**
     * The input lives in the comment sheet, which only showCommentsInDetails adds. That happens
     * only in the detail activity with commenting on.
     */
    fun focusOnComment() {
        binding.commentsContainer.findViewById<EditText>(ResourceIds.commentInput).requestFocus()
    }

    /**
     * Checks run in order. An already consumed feed returns false with the agree button enabled;
     * otherwise the button is disabled first. Quizzes never consume here. With the
     * kn_social_timed_consume pref on, the four media types are refused on the direct call from
     * bind and wait for a media callback, and every PDF must be launched before the button is
     * enabled again. Blocked nuggets consume only in the detail activity. Example: with the pref
     * off, an unblocked text post gives true, and the button stays disabled until markConsumed
     * re-enables it.
     */
    private fun canConsume(userFeed: Feed, isDirectConsume: Boolean): Boolean {
        val isTimedConsumeEnabled: Boolean =
            PrefsStore.getBooleanPref(context, "Knownuggets", "kn_social_timed_consume", false)
        if (userFeed.consumedAt > 0) {
            updateAgreeButton(userFeed.nugget.isShouldAgree, userFeed.feedAgreedAt > 0, false)
            return false  // Already consumed
        }
        updateAgreeButton(userFeed.nugget.isShouldAgree, userFeed.feedAgreedAt > 0, true)
        if (userFeed.nugget.type == "quiz") {
            return false
        }
        if (isTimedConsumeEnabled) {
            if ((userFeed.nugget.type == "audio-only" || userFeed.nugget.type == "image-audio" || userFeed.nugget.type == "video-only" || userFeed.nugget.type == "youtube") && isDirectConsume) {
                updateAgreeButton(userFeed.nugget.isShouldAgree, userFeed.feedAgreedAt > 0, true)
                return false
            }
            if (!(allPdfsLaunched(userFeed.nugget))) {
                return false
            }
            updateAgreeButton(userFeed.nugget.isShouldAgree, userFeed.feedAgreedAt > 0, false)
        }
        if (userFeed.isIsNuggetBlocked && !fromActivity) {
            return false //Since, nugget is blocked.
        }
        return true
    }

    /**
     * Marks the first entry with a matching URL in each list as launched. It then retries
     * consumption with isDirectConsume false, so launching the last unopened PDF can complete a
     * timed consume.
     */
    private fun markPdfLaunched(url: String, nuggetData: Nugget) {
        if (nuggetData.pdfAttachment != null && !nuggetData.pdfAttachment.isEmpty()) {
            for (item in nuggetData.pdfAttachment) {
                if (item.url == url) {
                    item.isLaunched = true
                    break
                }
            }
        }
        if (nuggetData.payload.pdfAttachment != null && !nuggetData.payload.pdfAttachment.isEmpty()) {
            for (map in nuggetData.payload.pdfAttachment) {
                if (map.containsKey("url") && MapValueReader
                    .getString(map, "url").equals(url)
                ) {
                    map["isLaunched"] = true
                    break
                }
            }
        }
        if (userFeedData != null) {
            markConsumed(userFeedData!!, false)
        }
    }

    /**
     * A typed item counts only when isLaunched is true. A payload map counts once it contains an
     * isLaunched key, whatever its value, and markPdfLaunched adds that key. A nugget with no PDFs
     * gives true.
     */
    private fun allPdfsLaunched(nuggetData: Nugget): Boolean {
        if (nuggetData.pdfAttachment != null && !nuggetData.pdfAttachment.isEmpty()) {
            for (item in nuggetData.pdfAttachment) {
                if (!(item.isLaunched) ) return false
            }
        }
        if (nuggetData.payload.pdfAttachment != null && !nuggetData.payload.pdfAttachment.isEmpty()) {
            for (map in nuggetData.payload.pdfAttachment) {
                if (!(map.containsKey("isLaunched"))) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Poll mode shows the redirect row, hides the action bar and makes header taps do nothing.
     * Otherwise the row is hidden and the bar shown. In both modes the row's tap goes to
     * listener.onFeedItemClicked with the given position, replacing any redirect click that
     * setupNotes set.
     */
    fun showPollView(isPollView: Boolean, feed: Feed, position: Int) {
        if (isPollView) {
            binding.redirectSection.redirectLayout.visibility = View.VISIBLE
            binding.actions.actionsBar.visibility = GONE
            binding.header.openDetailLayout.setOnClickListener { view: View? -> ignoreClick(view) }
        } else {
            binding.redirectSection.redirectLayout.visibility = View.GONE
            binding.actions.actionsBar.visibility = View.VISIBLE
        }
        binding.redirectSection.redirectLayout.setOnClickListener { itemView ->
            this.onItemClick(
                this,
                feed,
                position,
                itemView
            )
        }
    }

    /**
     * Forwards the feed and position to the owner's listener.
     */
    private fun onItemClick(view: SocialFeedDetailsView, userFeedData: Feed, pos: Int, itemView: View) {
        view.listener.onFeedItemClicked(userFeedData, pos)
    }
}
