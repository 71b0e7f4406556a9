/*
 * Shows a story's comments with an input box, either as a bottom sheet dialog through show or as
 * an embedded view through createView followed by showFromNugget. fetchComments asks
 * StoryDataHolder for a page of comments from a timestamp and looks up each author through
 * Helper.getUser. It then appends the comment to mNuggetData.commentsList, and updateComments
 * sorts that list newest first and hands it to CommentListAdapter. A scroll listener on the
 * NestedScrollView requests the next page from the oldest loaded comment, gated by the loading and
 * empty flags. A text watcher enables the send button, and sending posts through
 * Helper.postComment and logs to StoryAnalytics.
 */
package app.stories.comments

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.stories.Comments
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget
import com.renrirel.knownuggetssdk.views.stories.data.StoriesDataHelper
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder
import app.analytics.StoryAnalytics

class CommentSheet(val context: Context) {

    /**
     * Must be assigned by show or showFromNugget before the scroll listener pages, because it
     * reads this lateinit property; createView alone does not set it.
     */
    lateinit var mNuggetData: StoryNugget
    private var scrollView: NestedScrollView? = null
    private val dataHelper = StoriesDataHelper()
    private var adapter: CommentListAdapter? = null

    /**
     * Inflated by show or createView; every view lookup goes through it, so before either call
     * those lookups yield null and do nothing.
     */
    private var rootView: View? = null
    private var dismissListener: DismissListener? = null
    private var commentAddListener: CommentAddListener? = null

    /**
     * Set when a fetch starts from an empty list and cleared once updateComments sees comments;
     * while set, scrolling requests no further pages.
     */
    private var empty = false
    /**
     * Set when the scroll listener asks for a page and reset in updateComments, so a scroll to the
     * end requests one page at a time.
     */
    private var loading = false
    /**
     * True on the createView path; postComment passes its negation to Helper.postComment.
     */
    private var embedded = false
    private var minHeightEnabled = false

    interface DismissListener {
        fun onDismiss()
    }

    interface CommentAddListener {
        fun onCommentAdded()
    }

    fun enableMinHeight() {
        minHeightEnabled = true
    }

    fun show(nuggetData: StoryNugget) {
        this.mNuggetData = nuggetData
        // Drops previously cached comments so the dialog starts from an empty list and the first
        // fetch begins at timestamp zero.
        nuggetData.commentsList?.clear()
        val bottomSheetDialog = BottomSheetDialog(
            context,
            R.style.BottomSheetDialogTheme
        )
        rootView =
            (context as Activity).layoutInflater.inflate(R.layout.comment_sheet_view, null)
        val editText: EditText? = rootView?.findViewById(R.id.editText)
        scrollView = rootView?.findViewById(R.id.scrollView)
        rootView?.let { bottomSheetDialog.setContentView(it) }
        bottomSheetDialog.show()


        // The adapter is created before fetching so that updateComments can later find it on the
        // RecyclerView.
        showComments(nuggetData)
        fetchComments(nuggetData)

        editText?.let { attachTextWatcher(it) }

        // Dismissing the dialog removes the comment listener tied to dataHelper, then notifies the
        // caller.
        bottomSheetDialog.setOnDismissListener {
            unregisterListener()
            dismissListener?.onDismiss()
        }
    }

    /**
     * Builds the layout for embedding in another screen and hides the grab handle and its label,
     * which belong to the dialog form. It neither sets mNuggetData nor fetches; showFromNugget
     * does both afterwards.
     */
    fun createView(context: Context, commentAddListener: CommentAddListener): View? {
        this.commentAddListener = commentAddListener
        embedded = true
        rootView =
            (context as Activity).layoutInflater.inflate(R.layout.comment_sheet_view, null)
        val editText: EditText? = rootView?.findViewById(R.id.editText)
        val grabberText: TextView? = rootView?.findViewById(R.id.grabberText)
        val grabHandle: View? = rootView?.findViewById(R.id.lin1)
        scrollView = rootView?.findViewById(R.id.scrollView)

        grabHandle?.visibility = View.GONE
        grabberText?.visibility = View.GONE

        editText?.let { attachTextWatcher(it) }

        val recyclerView: RecyclerView? = rootView?.findViewById(R.id.comments_sheet)
        if (adapter == null) {
            adapter = CommentListAdapter()
            recyclerView?.adapter = adapter
        }
        attachScrollListener()
        return rootView
    }

    /**
     * Copies only key and classificationType into a fresh StoryNugget, so the first onFeedSuccess
     * finds no cached comments and starts a new list.
     */
    fun showFromNugget(nugget: Nugget) {
        val storyNugget = StoryNugget()
        storyNugget.key = nugget.key
        storyNugget.classificationType = nugget.classificationType

        this.mNuggetData = storyNugget
        fetchComments(storyNugget)
    }

    private fun attachTextWatcher(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Enables send only while the field holds at least one character; clearing it after a
            // post disables send again.
            override fun afterTextChanged(s: Editable?) {
                if (editText.text.toString().isNotEmpty()) {
                    setSendEnabled(true)
                } else {
                    setSendEnabled(false)
                }
            }
        })
    }

    /**
     * Requests a page of comments beginning at startAt, which is 0 for the first page and the
     * oldest loaded createdAt for later pages.
     */
    fun fetchComments(nuggetData: StoryNugget, startAt: Long = 0) {
        StoryDataHolder.fetchNuggetComments(
            context,
            dataHelper,
            nuggetData.key,
            startAt,
            object : StoryDataHolder.StoriesCommentsListener {
                override fun onFeedSuccess(comments: List<Comments>?) {
                    comments?.let {
                        // On the first page the list is replaced with a fresh one and empty is
                        // set, which keeps the scroll listener from paging until updateComments
                        // clears it.
                        if (nuggetData.commentsList == null || nuggetData.commentsList?.isEmpty() == true) {
                            nuggetData.commentsList = ArrayList()
                            empty = true
                        }

                        for (comment in it) {
                            // Author names and avatars are resolved per comment asynchronously, so
                            // comments are added and the list is redrawn one at a time, in
                            // whatever order the lookups finish.
                            val commentRef = Helper.getUser(context, comment.userId)
                            commentRef?.continueWith { task ->
                                comment.userName = task.getResult().getFirstName() + " "+ task.getResult().getLastName()
                                comment.avatar = task.getResult().getAvatar()

                                // Relies on Comments equality to skip comments already present,
                                // such as overlap at a page boundary.
                                if (!nuggetData.commentsList.contains(comment)) {
                                    nuggetData.commentsList.add(comment)
                                    updateComments(nuggetData.commentsList)
                                }
                            }
                        }
                    }
                }

                override fun onFeedFailed() {}
            })

        // Rebinding on every fetch replaces the previous click listener, so a click posts once,
        // for the nugget of the latest fetch.
        rootView?.findViewById<ImageButton>(R.id.sendButton)
            ?.setOnClickListener {
                onSendClicked(nuggetData, it)
            }
    }

    private fun showComments(nuggetData: StoryNugget) {
        val recyclerView: RecyclerView? = rootView?.findViewById(R.id.comments_sheet)
        if (adapter == null) {
            adapter = CommentListAdapter()
            recyclerView?.adapter = adapter
        }
        adapter?.setComments(nuggetData.commentsList)
        updateCommentCount(nuggetData.commentsList)
        attachScrollListener()
    }

    private fun attachScrollListener() {
        val recyclerView: RecyclerView? = rootView?.findViewById(R.id.comments_sheet)
        // Loads the next page of comments once the list has been scrolled to its end
        scrollView?.setOnScrollChangeListener(object : View.OnScrollChangeListener {
            override fun onScrollChange(
                v: View?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // Only downward scrolls count. Paging triggers when the last visible row reaches
                // the end: with 20 items, 5 visible children and the first visible at position 15,
                // 5 + 15 = 20 triggers a request.
                if (scrollY > oldScrollY) {
                    val layoutManager = recyclerView?.layoutManager as LinearLayoutManager
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                    if (!loading && !empty) {
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            // A negative position means no row is laid out yet, so nothing is
                            // requested.
                            if (firstVisibleItem < 0) return
                            loading = true
                            if (mNuggetData.commentsList != null) {
                                // The list is kept newest first, so its last element is the oldest
                                // comment, and its createdAt is where the next page starts.
                                val startAt = mNuggetData.commentsList?.lastOrNull()?.createdAt ?: 0L
                                fetchComments(mNuggetData, startAt)
                            }
                        }
                    }
                }
            }
        })
    }

    private fun onSendClicked(nuggetData: StoryNugget, it: View) {
        val editText: EditText? = rootView?.findViewById(R.id.editText)
        val message = editText?.text?.trim()
        // Input made only of whitespace is ignored, because the text is trimmed before the check.
        if (!message.isNullOrEmpty()) {
            postComment(nuggetData)
        }
    }

    private fun postComment(nugget: StoryNugget) {
        val editText: EditText? = rootView?.findViewById(R.id.editText)
        val userFirstName = StoryDataHolder.currentUser?.firstName
        val userLastName = StoryDataHolder.currentUser?.lastName

        val tempNugget = Nugget()
        tempNugget.key = nugget.key
        tempNugget.classificationType = nugget.classificationType
        // The fourth argument is true for the dialog and false when embedded; the new comment is
        // not inserted into the list here.
        Helper.postComment(
            context,
            tempNugget,
            editText?.text.toString(),
            !embedded
        )
        commentAddListener?.onCommentAdded()
        StoryAnalytics.logComment(
            context,
            tempNugget.key,
            editText?.text.toString()
        )
        // Clearing the field fires the text watcher, which disables the send button.
        editText?.setText("")
    }

    private fun updateComments(comments: ArrayList<Comments>) {
        val recyclerView: RecyclerView? = rootView?.findViewById(R.id.comments_sheet)
        var listAdapter: CommentListAdapter? = null
        listAdapter = recyclerView?.adapter as CommentListAdapter

        updateCommentCount(comments)

        // Sorts by createdAt descending: comments created at 100 and 200 come out as 200, then
        // 100. Comments with equal times keep their order, since sortWith is stable.
        comments.sortWith(Comparator { o1, o2 ->
            if (o1.createdAt == o2.createdAt)
                0
            else if (o1.createdAt < o2.createdAt)
                1
            else
                -1
        })
        listAdapter?.setComments(comments)
        listAdapter?.notifyDataSetChanged()
        // Each update scrolls back to the newest comment at position 0.
        recyclerView?.smoothScrollToPosition(0)
        // Resetting loading here lets the next scroll to the end request another page.
        loading = false
        if (comments.isNotEmpty()) {
            empty = false
        } else {
            empty = true
        }
    }

    private fun updateCommentCount(comments: ArrayList<Comments>) {
        if (comments.size > 0) {
            rootView?.findViewById<ImageView>(R.id.scrollByArrow)?.visibility = View.GONE
            rootView?.findViewById<TextView>(R.id.scrollByText)?.visibility = View.GONE

            // Shows the count in parentheses, so three comments give (3), after hiding the scroll
            // hint arrow and text.
            rootView?.findViewById<TextView>(R.id.commentsCount)?.text = "(${comments.size})"
        } else {
            // With no comments and enableMinHeight called, the grab handle gets a minimum height
            // of 300 pixels.
            if (minHeightEnabled) {
                rootView?.findViewById<ImageView>(R.id.grabHandle)?.minimumHeight = 300
            }
        }
    }

    private fun setSendEnabled(enabled: Boolean) {
        val sendButton: ImageButton? = rootView?.findViewById(R.id.sendButton)
        if (enabled) {
            sendButton?.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.send_button_enabled
                )
            )
            sendButton?.alpha = 1.0f
            sendButton?.isEnabled = true
        } else {
            sendButton?.colorFilter = null
            // The disabled state is shown by dropping the tint and fading to 30% opacity.
            sendButton?.alpha = 0.3f
            sendButton?.isEnabled = false
        }
    }

    private fun unregisterListener() {
        StoryDataHolder.removeTopNuggetCommentListener(dataHelper)
    }

    fun setDismissListener(dismissListener: DismissListener?) {
        this.dismissListener = dismissListener
    }

}
