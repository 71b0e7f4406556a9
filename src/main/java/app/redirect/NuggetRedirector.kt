/*
 * Turns a deep link found in nugget notes into a launch of the matching content: a form, a course,
 * a bites nugget, or a nugget opened through its feed item. processNotes sets the org id and link
 * prefix, pulls the link out of the notes and reads its type and id. It then either launches at
 * once through launchByType or sets up a launch button that does so on click. launchByType goes
 * through fetchFeedItem and openFeedItem to the per-type loaders, and each loader starts an
 * activity on success or ends in handleFailure. Results arrive in task continuations and
 * callbacks, so the launch happens after these methods return.
 */
package app.redirect

import com.google.firebase.database.ServerValue
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.data.CardDataAccessor
import app.forms.helper.FormViewHelper
import app.forms.helper.FormsHelper
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedManager
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.modelClasses.FeedItem
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm
import com.renrirel.knownuggetssdk.sdkhelper.NuggetAliasLauncher
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedDetailActivity
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.EntityValidators
import com.renrirel.knownuggetssdk.utils.NuggetNavigator
import com.renrirel.knownuggetssdk.utils.PrefsStore

class NuggetRedirector {
    /**
     * Set only by the two-argument constructor. showLaunchButton reads it, so an instance built
     * with only a context throws when a link is shown as a button rather than launched.
     */
    private lateinit var view: View
    private val context: Context
    /**
     * deepLinkPrefix and orgId are rebuilt by each processNotes call and read later by
     * containsDeepLink and parseUrl.
     */
    private var deepLinkPrefix = ""
    private var orgId = ""
    /**
     * Stored by bindLaunchButton and read only when the launch button is clicked. While it is
     * null, every click asks for confirmation.
     */
    private var launchGuard: LaunchGuard? = null
    private var failureListener: RedirectionFailureListener? = null

    constructor(context: Context, view: View) {
        this.context = context
        this.view = view
    }

    constructor(context: Context) {
        this.context = context
    }

    private fun launchForm(id: String) {
        // When the user already has a record of this form, it opens straight away. Otherwise the
        // form's own data decides whether a user record is created first.
        nuggetstatus.NuggetStatusApi.getUserForm(context, id).continueWith { task ->
            if (!task.isCancelled() && !task.isFaulted() && task.getResult() != null) {
                openRenrirelForm(id)
            } else {
                FormViewHelper.getNugget(context, id).continueWith { formTask ->
                    if (formTask != null) {
                        if (!formTask.isCancelled() && !formTask.isFaulted()) {
                            val data = formTask.getResult() as HashMap<String, Any>?
                            if (data != null && CardDataAccessor.getBoolean(data, "isLocation", false)) {
                                openRenrirelForm(id)
                            } else {
                                // A missing name, or one that is not a String, falls back to the
                                // fixed default name.
                                val formName = data?.get("name") as? String ?: "Default Name"
                                // The form is stored for the user first and opened once that write finishes
                                createUserForm(context, id, formName, object : CompletionCallback {
                                    override fun onComplete() {
                                        FormsHelper.logNuggetSent(context, id)
                                        openRenrirelForm(id)
                                    }
                                })
                            }
                        } else {
                            handleFailure()
                        }
                    }
                    // The continuation's return value is not used further.
                    null
                }
            }
        }
    }

    private fun fetchUserFeed(id: String, type: String) {
        Helper.setUserFeedListener(context, type, id).continueWith { task ->
            if (!task.isCancelled() && !task.isFaulted() && task.getResult() != null) {
                // A user feed entry that exists is handled the same way as a feed item found by
                // fetchFeedItem.
                openFeedItem(task.getResult() as FeedItem, id, type)
            } else {
                handleFailure()
            }
        }
    }

    private fun launchBites(id: String) {
        val sdkAliasLauncher = NuggetAliasLauncher()
        sdkAliasLauncher.openNuggetById(context, id)
    }

    private fun launchCourse(id: String) {
        // A non-null completed-course result sends the id to launchLmsCourse to fetch its details.
        // Otherwise a course feed entry is created, and its data opens the course detail view with
        // the same arguments.
        CourseFeedManager.getCompletedCourseTask(context, id).continueWith { task ->
            if (!task.isCancelled() && !task.isFaulted() && task.getResult() != null) {
                launchLmsCourse(id)
            } else {
                CourseFeedManager.createCourseFeedEntry(context, id, object : CourseFeedManager.CourseFeedCallback {
                    override fun onCourseLoaded(lmsData: HashMap<String, Any>, isCompleted: Boolean) {
                        LMSCourseListView.launchCourseDetailView(context, lmsData, isCompleted, "", false, null, null, false, true)
                    }

                    override fun onError(msg: String) {
                        handleFailure()
                    }
                })
            }
        }
    }

    private fun launchLmsCourse(id: String?) {
        // The id must be non-null here; a null id throws before any request is made.
        CourseFeedManager.fetchCourseDetails(context, id!!, object : CourseFeedManager.CourseFeedCallback {
            override fun onCourseLoaded(lmsData: HashMap<String, Any>, isCompleted: Boolean) {
                LMSCourseListView.launchCourseDetailView(context, lmsData, isCompleted, "", false, null, null, false, true)
            }

            override fun onError(msg: String) {
                handleFailure()
            }
        })
    }

    private fun containsDeepLink(url: String): Boolean {
        return url.contains(deepLinkPrefix)
    }

    private fun extractDeepLinkParam(url: String, deepLinkPref: String): String? {
        // Two passes pull the link out of free text: the first takes the space-separated word
        // holding the prefix, and the second drops the quotes around it. With org id o1, the notes
        // Open "dl/o1/form/f-9", now give the word "dl/o1/form/f-9", with its trailing comma. That
        // word then gives dl/o1/form/f-9, since the empty piece before the first quote and the
        // comma piece do not contain the prefix.
        val deepLink = findToken(url, deepLinkPref, " ")
        return deepLink?.let { findToken(it, deepLinkPref, "\"") }
    }

    // Returns the first token that contains the given text, or "" when none does
    private fun findToken(url: String, deepLinkPref: String, splitter: String): String? {
        // Empty pieces are dropped only at the end of the split. Pieces are checked in order, so
        // the first match wins.
        for (item in url.split(splitter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (item.contains(deepLinkPref)) {
                return item
            }
        }
        return ""
    }

    private fun confirmContentLaunch(id: String, type: String) {
        // Confirm launches the content with the same id and type; launchByType takes the type
        // first. Cancel does nothing.
        AlertDialogHelper.showTitleMessageDialog(
            context,
            ResourceIds3.dialogConfirm,
            ResourceIds3.dialogCancel,
            "Do you want to exit?",
            "This message requires you to click CONFIRM.",
            true,
            object : AlertDialogHelper.OkCancelListener {
                override fun onOkClicked() {
                    launchByType(type, id)
                }

                // The content is launched from the confirm callback of this dialog
                override fun onCancelClicked() {
                }
            })
    }

    private fun getLaunchText(type: String): String {
        // course and courses give the same label, and unknown types get the generic one, the same
        // mapping as RedirectionParser.getLaunchLabel.
        return when (type) {
            "course" -> {
                "Launch Course"
            }
            "guides" -> {
                "Launch Guide"
            }
            "form" -> {
                "Launch Form"
            }
            "courses" -> {
                "Launch Course"
            }
            "training" -> {
                "Launch Training"
            }
            else -> {
                "Launch Content"
            }
        }
    }

    private fun openRenrirelForm(id: String) {
        // Only the key is filled on the new UserForm. The flags tell the form screen that the form
        // is new and was reached from a notification.
        val intent = Intent(context, FormViewActivity::class.java).apply {
            val b = Bundle()
            val form = UserForm()
            form.key = id
            b.putSerializable("user_form", form)
            b.putBoolean("is_new", true)
            b.putBoolean("is_from_notification", true)
            putExtras(b)
        }
        context.startActivity(intent)
    }

    private fun showLaunchButton(id: String, type: String) {
        val text = getLaunchText(type)
        // The notes container is made visible and the button text is set from the type before the
        // click listener is attached.
        view.findViewById<LinearLayout>(ResourceIds.notesContainer).visibility = View.VISIBLE
        val launchBtn = view.findViewById<RelativeLayout>(ResourceIds.btnRedirection)
        view.findViewById<TextView>(ResourceIds.tvRedirection).text = text
        launchBtn.setOnClickListener {
            // Launch directly when the guard allows it, otherwise ask for confirmation first
            if (launchGuard?.canLaunch() == true) {
                launchByType(type, id)
            } else {
                confirmContentLaunch(id, type)
            }
        }

    }

    private fun openFeedItem(feedItem: FeedItem, id: String, type: String) {
        // Only form, bites and courses use their own loaders. course, general, sop, training and
        // any other type load the nugget through fetchNugget.
        when (type) {
            "course", "general", "sop", "training" -> {
                fetchNugget(feedItem, id, type)
            }
            "form" -> {
                launchForm(id)
            }
            "bites" -> {
                launchBites(id)
            }
            "courses" -> {
                launchLmsCourse(id)
            }
            else -> {
                fetchNugget(feedItem, id, type)
            }
        }
    }

    private fun fetchFeedItem(id: String, type: String) {
        Helper.getFeedItem(context, id, type).continueWith { task ->
            when {
                // A result counts only when the task succeeded and EntityValidators accepts the
                // feed item.
                !task.isCancelled() && !task.isFaulted() && task.getResult() != null && EntityValidators.isValidFeedItem(task.getResult() as FeedItem) -> {
                    openFeedItem(task.getResult() as FeedItem, id, type)
                }
                else -> {
                    // With no usable feed item, guides (passed here as sop) retry through the user
                    // feed and courses through the course lookup. Any other type fails.
                    if (type == "sop") {
                        fetchUserFeed(id, type)
                    } else if (type == "courses") {
                        launchCourse(id)
                    } else {
                        handleFailure()
                    }
                }
            }
        }
    }

    private fun fetchNugget(feedItem: FeedItem, id: String, type: String) {
        Helper.getNugget(context, id, type).continueWith { task ->

            if (!task.isCancelled() && !task.isFaulted()) {
                val nugget = task.getResult() as Nugget?
                if (nugget != null) {
                    // The feed item's consumed and agreed times, author and attempt state are
                    // copied onto the nugget, and NuggetNavigator then copies further feed item
                    // fields. The opened screen therefore reflects the feed item.
                    nugget.feedConsumedAt = feedItem.consumedAt
                    nugget.feedAgreedAt = feedItem.agreedAt
                    nugget.author = feedItem.author
                    nugget.attempted = feedItem.getAttempted()
                    NuggetNavigator.copyFeedItemToNugget(feedItem, nugget)
                    launchNugget(nugget, type)
                } else {
                    // A null nugget and a failed or cancelled task both end in handleFailure.
                    handleFailure()
                }
            } else {
                handleFailure()
            }
        }
    }

    private fun handleFailure() {
        // The listener is told first, then the same toast is shown for every kind of failure.
        failureListener?.onRedirectionFailure()
        Toast.makeText(context, "This content is not available", Toast.LENGTH_LONG).show()
    }

    private fun launchNugget(nugget: Nugget, type: String) {
        // The social feed screen is used only when the preference is on, the classification type
        // is general and the nugget is not a quiz. Every other case opens NuggetActivity.
        if (PrefsStore.getBooleanPref(context, "Knownuggets", "kn_social_feed", false)
            && type == "general" && nugget.type != "quiz"
        ) {
            val feed =
                Feed().apply {
                    this.nugget = nugget
                }
            val intent = Intent(context, SocialFeedDetailActivity::class.java)
            intent.putExtra("feed", feed)
            context.startActivity(intent)
        } else {
            val intent = Intent(context, NuggetActivity::class.java).apply {
                val b = Bundle()
                b.putSerializable("nugget", nugget)
                b.putBoolean("isFav", false)
                b.putBoolean("isLiked", false)
                b.putBoolean("isFromFeed", true)
                b.putString("classificationType", type)
                b.putBoolean("shouldShowMicroNot", false)
                putExtras(b)
            }
            context.startActivity(intent)
        }
    }

    fun processNotes(notes: String, shouldLaunch: Boolean): Boolean {
        // The org id is read again on every call, so the prefix follows the current org.
        orgId = DataUtils.getCurrentScoobyOrgId(context)
        deepLinkPrefix = "dl/".plus(orgId)
        if (containsDeepLink(notes)) {
            val url = extractDeepLinkParam(notes, deepLinkPrefix)
            if (url != null) {
                parseUrl(url, shouldLaunch)
            }
            // True is returned whenever the prefix appears in the notes, even when no id can be
            // parsed and nothing is launched or shown.
            return true
        }
        return false
    }

    fun bindLaunchButton(nugget: Nugget, launchButtonClickCallback: LaunchGuard) {
        // Empty notes leave the button and guard untouched. The guard is stored after the button
        // is set up, which works because it is read only at click time.
        if (nugget.notes.isNotEmpty()) {
            processNotes(nugget.notes, false)
            launchGuard = launchButtonClickCallback
        }
    }

    // The link path holds the nugget type and then the nugget id right after the org id
    private fun parseUrl(url: String, shouldLaunch: Boolean) {
        // Nothing happens when the org id is empty. Continuing the example, dl/o1/form/f-9 splits
        // into dl, o1, form and f-9; o1 is at index 1, so the type is form and the id is f-9. The
        // last occurrence of the org id is used.
        if (orgId.isNotEmpty()) {
            val deepLinkPathDetails = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val orgIdIndex = deepLinkPathDetails.indexOfLast { it.equals(orgId) }
            // Only word characters and hyphens are kept in the id, so a trailing quote, comma or
            // period from the notes text is removed. A path that ends before the id is ignored.
            val nuggetId = deepLinkPathDetails.getOrNull(orgIdIndex + 2)?.replace("[^\\w-]+".toRegex(), "")?.trim { it <= ' ' } ?: return
            val nuggetType = deepLinkPathDetails.get(orgIdIndex + 1)

            // shouldLaunch chooses between starting the content now and only showing the launch
            // button.
            if (shouldLaunch) {
                launchByType(nuggetType, nuggetId)
            } else {
                showLaunchButton(nuggetId, nuggetType)
            }
        }
    }

    fun launchByType(nuggetType: String, nuggetId: String) {
        // guides are looked up as feed items of type sop, and forms skip the feed lookup entirely.
        // Every other type, training included, is passed through unchanged.
        when (nuggetType) {
            "guides" -> {
                fetchFeedItem(nuggetId, "sop")
            }
            "form" -> {
                launchForm(nuggetId)
            }
            "training" -> {
                fetchFeedItem(nuggetId, "training")
            }
            else -> {
                fetchFeedItem(nuggetId, nuggetType)
            }
        }
    }

    fun createUserForm(context: Context, formId: String, formName: String, callback: CompletionCallback) {
        val clientOrgId = DataUtils.getOrganization(context)
        // The record is written under the client org's forms, in user_forms for the current user,
        // keyed by the form id. A second call for the same form overwrites the first.
        val db = Helper.clientOrgRef(context).child(clientOrgId).child("forms").child("user_forms").child(Helper.getUserUid(context)).child(formId)

        val data = hashMapOf<String, Any?>()
        data["category"] = "general"
        // The creation time is set through ServerValue.TIMESTAMP rather than a device clock.
        data["createdAt"] = ServerValue.TIMESTAMP
        data["isShared"] = true
        data["isReceived"] = true
        data["name"] = formName
        // Each write gets a fresh random share id.
        data["shareId"] = Helper.generateRandomString()

        // The callback runs on success and on failure alike, so the caller goes on to open the
        // form whichever way the write ends.
        db.setValue(data)
            .addOnSuccessListener {
                callback.onComplete()
            }
            .addOnFailureListener { e ->
                callback.onComplete()
            }

    }

    /**
     * Signals that createUserForm's write has finished, without saying whether it succeeded.
     */
    interface CompletionCallback {
        fun onComplete()
    }

    fun setFailureListener(failureListener: RedirectionFailureListener?) {
        this.failureListener = failureListener
    }

    /**
     * Told when a redirection ends in handleFailure. It is set through setFailureListener and may
     * be null.
     */
    fun interface RedirectionFailureListener {
        fun onRedirectionFailure()
    }

    /**
     * Asked on each launch button click. true launches at once; false, or no guard at all, shows
     * the confirmation dialog.
     */
    fun interface LaunchGuard {
        fun canLaunch(): Boolean
    }
}
