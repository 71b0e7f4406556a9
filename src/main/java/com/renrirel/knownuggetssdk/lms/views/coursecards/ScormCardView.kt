/*
 * Hosts a SCORM course card in a WebView: it resolves the package from the card payload, downloads
 * or unzips it when it is not unpacked on disk, then loads a local launch page, a manifest-derived
 * page or a remote URL. When a page finishes loading, the saved SCORM response for this user and
 * card is read from the Realtime Database and passed, with a Base64 user payload, to the page's
 * playSCORM function. A ten-second fallback starts playback without saved data if that read is
 * slow, and a cancellation token keeps the two paths from both starting the course. The page
 * reports back through a JavaScript bridge; its progress and completion calls overwrite the stored
 * response and queue a progress request. Download and extraction progress arrive as EventBus
 * events, so the view registers in setCardData and unregisters when detached.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import carddata.CardDataAccessor
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.bus.events.ScormFileDownloadEvent
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.GsonWrapper
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation
import org.greenrobot.eventbus.ThreadMode
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import zip.ZipHelper
import java.io.File
import java.io.FileInputStream
import java.io.StringReader
import java.net.URI
import java.util.Calendar
import javax.xml.parsers.SAXParserFactory

/**
 * Nothing loads until setCardData is called; the init block only inflates the layout.
 */
class ScormCardView(context: Context) : CourseCardBaseView(context), ZipHelper.Listener {
    /**
     * Assigned from the layout in loadScormCard; the bridge, the page client and playScorm all act
     * on it, and the bridge calls return early while it is null.
     */
    private var scormWebView: WebView? = null

    /**
     * Milliseconds at which a packaged course was resolved in loadScormCard, sent as sessionStart
     * with every progress request; it stays 0 for cards without a launch file.
     */
    private var sessionStartTime: Long = 0
    /**
     * Non-null only while the download dialog is up; showProgressDialog uses it to decide between
     * building a dialog and updating the existing one.
     */
    private var progressBar: ProgressBar? = null
    private var progressDialog: AlertDialog? = null
    /**
     * Shared by the fallback runnable and the session read: once the runnable cancels it,
     * ResponseLoader drops any late snapshot, so playSCORM is not called a second time.
     */
    private val tokenTask = bolts.CancellationTokenSource()
    /**
     * Bound to the looper of the thread that constructs the view, and used only to schedule and
     * cancel the ten-second fallback.
     */
    private val handler = Handler()

    // Starts the course without saved progress when the saved session does not arrive in time
    private val runnable: Runnable = Runnable {
        // Cancelling first means a session snapshot arriving after the timeout is ignored instead
        // of starting the course again.
        tokenTask.cancel()
        LogInstrumentation.d("scorm runnable", "playscormcalled")
        // Builds the user map without the identifier field that onPageFinished adds; it is
        // serialised to JSON, Base64-encoded and stripped of the line breaks Base64.DEFAULT
        // inserts, so it fits inside a single-quoted JavaScript string.
        val user = DataUtils.getUser(context)
        val userData = HashMap<String, Any?>()
        var userPayload = ""
        user?.let {
            userData["userId"] = it.key
            userData["userName"] = it.firstName + " " + it.lastName
            userData["avatar"] = it.avatar
            userData["designation"] = it.designation
            userData["department"] = it.department
            userPayload = Base64.encodeToString(toJson(userData).toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                .replace("[\\n]".toRegex(), "")
        }
        var up = userPayload
        // With no stored user the fixed fallback string is sent rather than an empty argument.
        if (up.isEmpty()) {
            up = "e30="
        }
        playScorm(up)
        handler.removeCallbacks(runnable)
    }

    /**
     * Public accessor over scormWebView; ScriptCallback reaches the WebView through it.
     */
    var mScormWv: WebView?
        get() = scormWebView
        set(mScormWv) {
            scormWebView = mScormWv
        }

    /**
     * Content loading waits for setCardData because it needs the card payload.
     */
    init {
        inflateView(context, null)
    }

    private fun inflateView(context: Context, attrs: AttributeSet?) {
        // Attaches the layout to this view itself, so findViewById on this view later finds the
        // WebView.
        val view = LayoutInflater.from(context).inflate(R.layout.scorm_card, this, true)
        initView(view)
    }

    private fun initView(view: View) {
        initBaseView(view)
    }

    /**
     * Grants more WebSQL storage whenever a page exceeds its quota, setting the quota to twice the
     * estimated size: an estimate of 5 MB gives a new quota of 10 MB.
     */
    class ScormChromeClient : WebChromeClient() {
        override fun onExceededDatabaseQuota(
            url: String,
            databaseIdentifier: String,
            quota: Long,
            estimatedDatabaseSize: Long,
            totalQuota: Long,
            quotaUpdater: WebStorage.QuotaUpdater
        ) {
            LogInstrumentation.e("dbexceeded", "" + estimatedDatabaseSize)
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2)
        }
    }

    /**
     * Keeps the course's own navigation inside the WebView, sends PDFs and links to other hosts to
     * external apps, and starts playback after each page load.
     */
    class ScormWebViewClient(private val card: ScormCardView) : WebViewClient() {

        /**
         * Handles intercepted links (like PDFs) and opens them in appropriate viewers.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // A null request yields the text "null", which fails the scheme check below and is
            // left to the WebView.
            val url = request?.url.toString()
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return false // Let WebView handle it (e.g., JavaScript or special schemes)
            }
            // The test is on the URL text only, so a PDF link with a query string after .pdf goes
            // on to the host comparison instead.
            if (url.endsWith(".pdf")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "application/pdf")
                // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                try {
                    card.context.startActivity(intent)
                } catch (e: Exception) {
                    LogInstrumentation.e("PDFViewer", "No PDF viewer found", e)
                }
                return true
            } else if (Uri.parse(url).host != null && Uri.parse(url).host == Uri.parse(view?.url ?: "").host) {
                return false
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    card.context.startActivity(intent)
                } catch (e: Exception) {
                    LogInstrumentation.e("ScormWebView", "No app found to open link", e)
                }
            }
            // Returning true stops the WebView from loading the link itself, whether or not an app
            // was found to open it.
            return true
        }

        /**
         * Runs after every finished page load, each time arming the fallback and reading the saved
         * session.
         */
        override fun onPageFinished(view: WebView, url: String) {
            val user = DataUtils.getUser(card.context)
            val userData = HashMap<String, Any?>()
            var userPayload = ""
            user?.let {
                userData["userId"] = it.key
                userData["userName"] = it.firstName + " " + it.lastName
                userData["avatar"] = it.avatar
                userData["designation"] = it.designation
                userData["department"] = it.department
                // Unlike the fallback runnable, this payload also carries the user's identifier.
                userData["identifier"] = it.identifier
                userPayload = Base64.encodeToString(
                    card.toJson(userData).toByteArray(Charsets.UTF_8),
                    Base64.DEFAULT
                ).replace("[\\n]".toRegex(), "")
            }
            userPayload = userPayload.ifEmpty { "e30=" }
            // The fallback is armed before the read starts, so whichever finishes first starts the
            // course: ScriptCallback removes the runnable, and the runnable cancels the token the
            // read checks.
            card.handler.postDelayed(card.runnable, 10000)
            // The continuation runs when ResponseLoader completes the task; if no user is stored
            // the task never completes and only the fallback starts the course.
            card.fetchSession(card.context, card.tokenTask.token)
                .continueWith(ScriptCallback(card, userPayload))
            super.onPageFinished(view, url)
        }

        /**
         * Starts playback from the outcome of the session read: a saved response goes to playSCORM
         * Base64-encoded as the first argument, and a null result falls back to playScorm with the
         * user payload.
         */
        class ScriptCallback(
            private val card: ScormCardView,
            private val userPayload: String
        ) : bolts.Continuation<String?, Any?> {
            override fun then(task: bolts.Task<String?>): Any? {
                // Cancels the pending fallback so the course is not started twice.
                card.handler.removeCallbacks(card.runnable)
                // Null means the node held no map or converting it failed, as decided in
                // ResponseLoader.
                val progress = task.result
                if (progress != null) {
                    var base64value =
                        Base64.encodeToString(progress.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                    base64value = base64value.replace("[\\n]".toRegex(), "")
                    // Only an empty progress string encodes to empty; the fixed fallback string is
                    // sent then.
                    if (base64value.isEmpty()) {
                        base64value = "e30="
                    }
                    // Relies on loadScormContent having assigned the WebView before any of its
                    // pages could finish loading.
                    card.mScormWv!!.evaluateJavascript(
                        "javascript:playSCORM('" + base64value + "', '" + userPayload + "')",
                        null
                    )
                } else {
                    card.playScorm(userPayload)
                }
                return null
            }
        }
    }

    /**
     * Exposed to page scripts as KnowJSInterface; being inner gives it the card's ids and
     * updateProgress. JavascriptInterface methods are called on a WebView background thread, so
     * both entry points post their work to the WebView's UI thread.
     */
    inner class ScormBridge(private val context: Context) {
        @JavascriptInterface
        fun SetSCORMCompleted(value: String) {
            if (scormWebView == null) {
                return
            }
            LogInstrumentation.d("SetSCORMCompleted", "" + value)
            scormWebView!!.post { handleCompleted(value) }
        }

        @JavascriptInterface
        fun SetSCORMProgress(value: String) {
            if (scormWebView == null) {
                return
            }
            LogInstrumentation.d("SetSCORMProgress", "" + value)
            scormWebView!!.post { handleProgress(value) }
        }

        /**
         * Marks the card consumed through the base view, then saves the final response; the page's
         * value must be a JSON object string, since it is parsed into a map and cast.
         */
        private fun handleCompleted(payload: String?) {
            LogInstrumentation.d("SetSCORMCompleted", "" + mCourseId)

            checkAndConsumeCard()
            val courseId = mCourseId
            val gson = GsonWrapper.createGson()
            @Suppress("UNCHECKED_CAST")
            val progress = gson?.fromJson(
                payload,
                HashMap::class.java
            ) as HashMap<String, Any>
            updateProgress("completed", courseId, progress, this@ScormCardView.context)
        }

        /**
         * Same as handleCompleted except that the card is not consumed and the event is
         * "progress".
         */
        private fun handleProgress(payload: String?) {
            LogInstrumentation.d("SetSCORMProgress", "" + mCourseId)

            val courseId = mCourseId
            val gson = GsonWrapper.createGson()
            @Suppress("UNCHECKED_CAST")
            val progress = gson?.fromJson(
                payload,
                HashMap::class.java
            ) as HashMap<String, Any>
            updateProgress("progress", courseId, progress, this@ScormCardView.context)
        }
    }

    /**
     * Saves the scorm response and requests a course progress update
     */
    private fun updateProgress(
        event: String,
        courseId: String?,
        progress: HashMap<String, Any>,
        context: Context
    ) {
        // Path under distinctScormResponsesLMS: with journey j1, share s1, course c1 and card k1
        // it is j1/s1/c1/k1, and without a journey c1/s1/k1. fetchSession builds the same path, so
        // what is written here is what playback later reads.
        val conId: String = if (mJourneyId != null && (mJourneyId?.length ?: 0) > 0) "$mJourneyId/$mLmsShareId/$mCourseId/$mCardId"
        else "${mCourseId!!}/$mLmsShareId/$mCardId"

        // Nothing is written when no user is stored or the organization is missing or empty.
        val user = Helper.getUser(context)
        if (user != null) {
            LogInstrumentation.d("setScorm", "updateProgress $event")
            LogInstrumentation.d("setScorm", "courseId $conId")
            val organization = DataUtils.getOrganization(context)
            if (organization == null || organization.length == 0) {
                return
            }
            // The request carries both a server timestamp placeholder, filled in by the database
            // on write, and the device clock in dt.
            val data = HashMap<String, Any?>()
            data["event"] = event
            data["journeyId"] = mJourneyId
            data["courseId"] = mCourseId
            data["moduleId"] = mModuleId
            // Taken from the key field of the card data: empty when that field is absent and null
            // without card data.
            data["cardId"] = mCardData?.let { CardDataAccessor.getStringOrDefault(it, "key", "") }
            data["nuggetType"] = "courses"
            data["organization"] = organization
            data["subType"] = "scorm"
            data["timeStamp"] = com.google.firebase.database.ServerValue.TIMESTAMP
            data["dt"] = Calendar.getInstance().timeInMillis
            data["userId"] = Helper.getUserUid(context)
            data["sessionStart"] = sessionStartTime
            data["progress"] = progress

            // set scorm data
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                .child("clientOrganizations").child(organization).child("distinctScormResponsesLMS").child(conId)
                .child(Helper.getUserUid(context)).setValue(progress)

            // push() creates a new unique child under RPC/courseProgressLMS/request, so successive
            // reports queue up instead of overwriting each other.
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                .child("RPC")
                .child("courseProgressLMS")
                .child("request").push()
                .setValue(data)
        }
    }

    /**
     * A payload with a launchFile is a packaged course stored under filesDir/knowScorm: it is
     * loaded if already unpacked, downloaded first when it is missing and filePath is set, or
     * unzipped from a zip already on disk. Without a launchFile, setScorm is called directly and
     * loadScormContent chooses between the URL and the manifest. Any exception, including a
     * missing payload, is only printed and stops loading.
     */
    private fun loadScormCard() {
        try {
            @Suppress("UNCHECKED_CAST")
            val payload = mCardData?.let { CardDataAccessor.getMap(it, "payload") } as HashMap<String, Any>
            val scormPath = CardDataAccessor.getStringOrDefault(payload, "filePath", "")
            val launchFile = CardDataAccessor.getStringOrDefault(payload, "launchFile", "")
            val url = CardDataAccessor.getStringOrDefault(payload, "url", "")
            // Assigned before any branch below, since setScorm and the download callbacks use it.
            scormWebView = findViewById(R.id.wv_card_scorm)
            val path = context.filesDir.toString() + "/knowScorm"
            val f = File(path)
            // Creates filesDir/knowScorm so later downloads and unzips have a parent directory.
            if (!f.parentFile.exists()) f.parentFile.mkdirs()
            if (!f.exists()) {
                f.mkdirs()
            }
            try {
                LogInstrumentation.d("scormFilePath", "" + scormPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (!launchFile.isNullOrEmpty()) {
                var uri: URI? = null
                try {
                     uri = URI(scormPath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // idStr is the last path segment of filePath: for a path ending in
                // /packages/abc123 it is abc123.
                val fileName = uri!!.path
                var idStr = fileName.split("/")
                    .toTypedArray()[fileName.split("/").toTypedArray().size - 1]

                if (idStr.contains(".")) {
                    idStr = idStr.split("\\.").toTypedArray()[0]
                }

                LogInstrumentation.d("idStr", "" + idStr)

                // Card key and idStr are joined without a separator: key k1 and idStr abc123 give
                // knowScorm/k1abc123/<launchFile>.
                val zipPath = context.filesDir.toString() + "/knowScorm/" + mCardData?.let {
                    CardDataAccessor.getString(it, "key")
                } + idStr + "/" + launchFile
                val scormFolder = File(zipPath)

                LogInstrumentation.d("idStr", "" + scormFolder.path)


                // Missing on disk but downloadable: the zip is saved as scorm.zip in the same
                // folder, progress comes back through onScormDownloadProgressEvent, and the
                // finished extraction through onScormExtract.
                if (!scormFolder.exists() && !scormPath.isNullOrEmpty()) {
                    if (NetworkUtils.isOnWifiOrMobile(context)) {
                        showProgress(0)
                        val zipPath1 = context.filesDir.toString() +
                                "/knowScorm/" + mCardData?.let { CardDataAccessor.getString(it, "key") } +
                                idStr +
                                "/scorm.zip"
                        ZipHelper.download(scormPath, zipPath1, context)
                    } else {
                        (context as Activity).setResult(Activity.RESULT_OK)
                        (context as Activity).onBackPressed()
                        showToast(R.string.offline_scorm)
                    }
                } else if (scormFolder.exists()) {
                    LogInstrumentation.d("scroSet", "132")
                    setScorm(payload)
                } else {
                    // Reached only when the launch file is missing and filePath is empty; a zip
                    // already on disk is unzipped, otherwise nothing loads.
                    val zipPath12 = context.filesDir.toString() + "/knowScorm/" + mCardData?.let {
                        CardDataAccessor.getString(it, "key")
                    } + idStr + "/scorm.zip"
                    val zipPath2 = File(zipPath12)
                    if (zipPath2.exists()) {
                        showToast("Unzipping.. Please wait")

                        val zipPath22 = context.filesDir.toString() + "/knowScorm/" + mCardData?.let {
                            CardDataAccessor.getString(it, "key")
                        } + idStr + "/scorm.zip"

                        // This view is passed as the listener; the page loads once the extract
                        // event reports 100 in onScormExtract.
                        ZipHelper.unzip(zipPath22, this)
                    }
                }
                // Recorded when the card is resolved, before any download or unzip finishes.
                sessionStartTime = Calendar.getInstance().timeInMillis
            } else {
                LogInstrumentation.d("scroSet", "146")
                setScorm(payload)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun updateProgressBar(progress: Int) {
        progressBar?.progress = progress
    }

    /**
     * Configures the WebView, then chooses what to load: the launch file from the unpacked folder,
     * else the payload URL, else the first resource href in imsmanifest.xml, with the URL as the
     * last resort. The bridge, settings and chrome client are applied before the load starts.
     */
    private fun loadScormContent(launchFile: String?, scormPath: String?, url: String?) {
        // Registers the bridge under the name KnowJSInterface that page scripts call.
        scormWebView!!.addJavascriptInterface(ScormBridge(context), "KnowJSInterface")
        scormWebView!!.settings.domStorageEnabled = true
        // LOAD_NO_CACHE makes every load bypass the HTTP cache.
        scormWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        scormWebView!!.settings.allowFileAccess = true
        scormWebView!!.settings.allowUniversalAccessFromFileURLs = false
        scormWebView!!.settings.allowFileAccessFromFileURLs = false
        scormWebView!!.settings.builtInZoomControls = false
        scormWebView!!.settings.setSupportZoom(false)
        scormWebView!!.settings.loadsImagesAutomatically = true
        scormWebView!!.settings.useWideViewPort = false
        scormWebView!!.settings.domStorageEnabled = true
        scormWebView!!.settings.javaScriptCanOpenWindowsAutomatically = true
        scormWebView!!.settings.javaScriptEnabled = true
        scormWebView!!.settings.setGeolocationEnabled(false)
        scormWebView!!.settings.setRenderPriority(
            WebSettings.RenderPriority.HIGH
        )
        // Media may start without a user gesture, so course audio and video can play on their own.
        scormWebView!!.settings.setMediaPlaybackRequiresUserGesture(false)
        scormWebView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // WebSQL storage lives in the app's private database directory, and ScormChromeClient
        // raises its quota when it is exceeded.
        scormWebView!!.settings.setDatabaseEnabled(true)
        val databasePath = context.getDir("database", Context.MODE_PRIVATE).path
        scormWebView!!.settings.setDatabasePath(databasePath)
        scormWebView!!.setWebChromeClient(ScormChromeClient())

        if (!launchFile.isNullOrEmpty()) {
            LogInstrumentation.d("firstIndexFNameIndex", "from fb")
            var uri: URI? = null
            try {
                uri = URI(scormPath!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val fileName = uri!!.path
            var idStr = fileName.split("/")
                .toTypedArray()[fileName.split("/").toTypedArray().size - 1]
            if (idStr.contains(".")) {
                idStr = idStr.split("\\.").toTypedArray()[0]
            }
            LogInstrumentation.d("idStr", "" + idStr)
            val zipPath = context.filesDir.toString() + "/knowScorm/" + mCardData?.let {
                CardDataAccessor.getString(it, "key")
            } + idStr + "/" + launchFile
            val zipPath1 = context.filesDir.toString() + "/knowScorm/" + mCardData?.let {
                CardDataAccessor.getString(it, "key")
            } + idStr + "/scorm.zip"
            val zipPath2 = File(zipPath1)
            LogInstrumentation.d("firstIndexFNameIndex", "file://$zipPath")
            if (zipPath2.exists()) {
                LogInstrumentation.d("firstIndexFNameIndex", "exist")
                if (scormWebView != null) {
                    WebViewInstrumentation.loadUrl(scormWebView!!, "file://$zipPath")
                } else {
                    scormWebView!!.loadUrl("file://$zipPath")
                }
            } else {
                LogInstrumentation.d("firstIndexFNameIndex", "not exist")
                if ("file://$zipPath".isNotEmpty()) {
                    if (scormWebView != null) {
                        WebViewInstrumentation.loadUrl(scormWebView!!, "file://$zipPath")
                    } else {
                        scormWebView!!.loadUrl("file://$zipPath")
                    }
                }
            }
        } else if (!url.isNullOrEmpty()) {
            LogInstrumentation.d("firstIndexFNameIndex", "from url")
            if (scormWebView != null) {
                WebViewInstrumentation.loadUrl(scormWebView!!, url)
            } else {
                scormWebView!!.loadUrl(url)
            }
        } else {
            // Neither launch file nor URL: the manifest of the unpacked folder names the page to
            // load, and an empty or null result falls back to the URL or a server error toast.
            // getFirstIndexFileName parses synchronously, so this continuation runs straight away
            // on the calling thread.
            getFirstIndexFileName(scormPath).continueWith(object : bolts.Continuation<String?, Any?> {
                override fun then(f: bolts.Task<String?>): Any? {
                    if (f.result != null && f.result.toString().isNotEmpty()) {
                        var uri: URI? = null
                        try {
                            uri = URI(scormPath!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val fileName = uri!!.path
                        var idStr = fileName.split("/")
                            .toTypedArray()[fileName.split("/").toTypedArray().size - 1]
                        if (idStr.contains(".")) {
                            idStr = idStr.split("\\.").toTypedArray()[0]
                        }
                        LogInstrumentation.d("idStr", "" + idStr)
                        LogInstrumentation.d("firstIndexFNameIndex", "" + f.result)
                        val zipPath = context.filesDir.toString() + "/knowScorm/" + mCardData?.let {
                            CardDataAccessor.getString(it, "key")
                        } + idStr + "/" + f.result
                        if (scormWebView != null) {
                            WebViewInstrumentation.loadUrl(scormWebView!!, "file://$zipPath")
                        } else {
                            scormWebView!!.loadUrl("file://$zipPath")
                        }
                    } else {
                        LogInstrumentation.d("firstIndexFNameIndex", "loading default")
                        if (url != null && url.isNotEmpty()) {
                            if (scormWebView != null) {
                                WebViewInstrumentation.loadUrl(scormWebView!!, url)
                            } else {
                                scormWebView!!.loadUrl(url)
                            }
                        } else {
                            showToast(R.string.server_error)
                        }
                    }
                    return null
                }
            })
        }
        // Installs the client whose onPageFinished reads the saved session and starts playback.
        scormWebView!!.setWebViewClient(ScormWebViewClient(this))
    }

    /**
     * Starts the course with the fixed fallback string in place of saved progress and the given
     * user payload; used by the fallback runnable and when the session read yields null.
     */
    private fun playScorm(userPayload: String) {
        scormWebView!!.evaluateJavascript("javascript:playSCORM('e30=', '" + userPayload + "')", null)
    }

    /**
     * Any exception from building or showing the dialog is only printed.
     */
    fun showProgress(progress: Int) {
        try {
            showProgressDialog(progress, null)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onExtractProgress(progress: Int) {

    }

    override fun onExtractFinished() {

    }

    /**
     * Pairs with the registration in setCardData, so a detached card stops receiving download
     * events.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        }
    }


    /**
     * Executes when a scorm download
     * progress event is dispatched
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun onScormDownloadProgressEvent(scormFileDownloadEvent: ScormFileDownloadEvent) {
        // Download events reach every registered card, so only those whose url exactly equals this
        // card's filePath update this card's dialog.
        @Suppress("UNCHECKED_CAST")
        val payload = mCardData?.let { CardDataAccessor.getMap(it, "payload") } as HashMap<String, Any>
        val scormFilePath = CardDataAccessor.getStringOrDefault(payload, "filePath", "")
        LogInstrumentation.d("scormDownloadEvent", "" + scormFileDownloadEvent.progress)
        if (scormFilePath.equals(scormFileDownloadEvent.url, ignoreCase = false)) {
            showProgress(scormFileDownloadEvent.progress)
            // At 100 the dialog has already been dismissed by showProgress; loading waits for the
            // extract event. isFailed is only looked at below 100.
            if (scormFileDownloadEvent.progress == 100) {
                LogInstrumentation.d("scroSet", "onScormDownloadProgressEvent")
            } else if (scormFileDownloadEvent.isFailed) {
                showToast(R.string.server_error)
            }
        }
    }

    /**
     * Receives the same event type as the progress handler; once extraction reports 100 the
     * payload goes to setScorm, which loads the unpacked course.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun onScormExtract(scormFileDownloadEvent: ScormFileDownloadEvent) {
        @Suppress("UNCHECKED_CAST")
        val payload = mCardData?.let { CardDataAccessor.getMap(it, "payload") } as HashMap<String, Any>
        if (scormFileDownloadEvent.extractProgress == 100) {
            LogInstrumentation.d("scroSet", "onExtracting")

            setScorm(payload)
        }
    }

    /**
     * The card is loaded right after the base class stores the data, then the view registers for
     * EventBus; the check avoids registering twice, which EventBus rejects with an exception.
     */
    override fun setCardData(cardData: HashMap<String, Any>) {
        super.setCardData(cardData)
        loadScormCard()
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this).not()) org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun onDownloadProgress(progress: Int) {

    }

    /**
     * Sets up scorm content from the card payload
     */
    private fun setScorm(payload: HashMap<String, Any>?) {
        // Absent keys become empty strings and a null payload gives nulls; loadScormContent is run
        // on the Activity's UI thread because the WebView must be used there.
        val scormPath = payload?.let { CardDataAccessor.getStringOrDefault(it, "filePath", "") }
        val launchFile = payload?.let { CardDataAccessor.getStringOrDefault(it, "launchFile", "") }
        val url1 = payload?.let { CardDataAccessor.getStringOrDefault(it, "url", "") }
        (context as Activity).runOnUiThread { loadScormContent(launchFile, scormPath, url1) }
    }

    /**
     * Fetches the saved scorm response of this card for the current user
     */
    private fun fetchSession(context: Context, token: bolts.CancellationToken): bolts.Task<String?> {
        // Same path updateProgress writes to, so the response saved there is what is read back
        // here.
        val courseId: String = if (mJourneyId != null && (mJourneyId?.length ?: 0) > 0) "$mJourneyId/$mLmsShareId/$mCourseId/$mCardId"
        else "${mCourseId!!}/$mLmsShareId/$mCardId"

        // With no stored user the returned task never completes, leaving the ten-second fallback
        // to start the course.
        val source = bolts.TaskCompletionSource<String?>()
        val user = Helper.getUser(context)
        if (user != null) {
            val organization = DataUtils.getOrganization(context)
            val ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                .child("clientOrganizations")
                .child(organization)
                .child("distinctScormResponsesLMS")
                .child(courseId)
                .child(Helper.getUserUid(context))
            // keepSynced keeps this node cached locally, so a later read can be answered from the
            // local copy.
            ref.keepSynced(true)
            // A value listener rather than a single read; ResponseLoader removes itself on the
            // first snapshot.
            ref.addValueEventListener(ResponseLoader(ref, token, this, source))
            return source.task
        }
        return source.task
    }


    /**
     * Completes the session task from the first snapshot only: it detaches itself, ignores the
     * data if the fallback has already cancelled the token, and otherwise sets the node's map as
     * JSON, or null when the node is empty, not a map, or fails to convert.
     */
    internal class ResponseLoader(
        private val reference: DatabaseReference,
        private val token: bolts.CancellationToken,
        private val card: ScormCardView,
        private val source: bolts.TaskCompletionSource<String?>
    ) : com.google.firebase.database.ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            reference.removeEventListener(this)
            if (!token.isCancellationRequested) {
                try {
                    val o = dataSnapshot.value
                    // Only a map counts as a saved response; a scalar or list at the node gives
                    // null and the course starts without saved progress.
                    if (o != null && o is HashMap<*, *>) {
                        val result = card.toJson(o)
                        // The isCompleted guard keeps a second result from being set on the same
                        // task.
                        if (!source.task.isCompleted) {
                            source.setResult(result)
                        }
                    } else {
                        if (!source.task.isCompleted) {
                            source.setResult(null)
                        }
                    }
                } catch (e: Exception) {
                    if (!source.task.isCompleted) {
                        source.setResult(null)
                    }
                    e.printStackTrace()
                }
            }
        }

        override fun onCancelled(databaseError: com.google.firebase.database.DatabaseError) {

        }
    }

    /**
     * Uses a plain Gson instance; a null map serialises to the text null.
     */
    private fun toJson(o: HashMap<*, *>?): String {
        return Gson().toJson(o)
    }


    /**
     * Show Progress Dialog
     */
    fun showProgressDialog(progress: Int, title: String?) {
        // A non-null progressBar means the dialog is already showing: it is updated, and at 100
        // dismissed with progressBar cleared so the next download builds a fresh dialog.
        if (progressBar != null) {
            updateProgressBar(progress)
            if (progress == 100 && progressDialog != null) {
                progressDialog!!.dismiss()
                progressBar = null
            }
        } else {
            // Never opens a dialog just to show completion.
            if (progress == 100) return
            val builder = AlertDialog.Builder(context)
            val view = LayoutInflater.from(context).inflate(R.layout.progress_layout, null)
            val textview = view.findViewById<TextView>(R.id.tv_progress_title)
            val cancel = view.findViewById<Button>(R.id.btn_progress_cancel)
            if (title != null && title.isNotEmpty()) {
                textview.text = title
            }
            if (cancel != null) {
                // Cancel backs out of the hosting Activity; the dialog itself cannot be dismissed
                // with back or an outside touch.
                cancel.setOnClickListener { (context as Activity).onBackPressed() }
            }
            progressBar = view.findViewById(R.id.scorm_progress_bar)
            if (progressBar != null) {
                progressBar!!.progress = progress
            }
            builder.setView(view)
            progressDialog = builder.create()
            progressDialog!!.setCancelable(false)
            if (progressDialog != null && progressDialog!!.window != null) {
                try {
                    // show() can fail when the Activity window is no longer valid; the error is
                    // only printed.
                    progressDialog!!.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Parse manifest for detecting first file
     */
    private fun getFirstIndexFileName(scormPath: String?): bolts.Task<String?> {
        // Parsing runs synchronously, so the returned task is already complete: with the first
        // resource href, null for a first resource without href, or an empty string when the
        // manifest has no resource or cannot be read or parsed.
        val source = bolts.TaskCompletionSource<String?>()
        try {
            val factory = SAXParserFactory.newInstance()
            val saxParser = factory.newSAXParser()
            val userhandler = ManifestHandler(source)
            // The package is unzipped into the folder named by the key and the file id
            var idStr = URI(scormPath).path.split("/").last()
            if (idStr.contains(".")) {
                idStr = idStr.split("\\.").toTypedArray()[0]
            }
            val zipPath = context.filesDir
                .toString() + "/knowScorm/" + mCardData?.let {
                CardDataAccessor.getString(it, "key")
            } + idStr + "/imsmanifest.xml"
            saxParser.parse(FileInputStream(zipPath), userhandler)
        } catch (e: Exception) {
            if (!source.task.isCompleted) {
                source.setResult("")
            }

            e.printStackTrace()
        }
        return source.task
    }


    /**
     * Reports the href of the first resource element, matched by qualified name ignoring case;
     * later elements cannot change the result because every setResult is guarded by isCompleted.
     */
    internal class ManifestHandler(private val source: bolts.TaskCompletionSource<String?>) :
        DefaultHandler() {
        // External entities are never loaded from the manifest
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            return InputSource(StringReader(""))
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            if (qName.equals("resource", ignoreCase = true)) {
                LogInstrumentation.d("fIndex uri", "" + uri)
                LogInstrumentation.d("fIndex localName", "" + localName)
                LogInstrumentation.d("fIndex qName", "" + qName)
                LogInstrumentation.d("fIndex attr", "" + attributes.getValue("href"))
                if (attributes.getValue("href") != null) {
                    if (!source.task.isCompleted) {
                        source.setResult(attributes.getValue("href"))
                    }
                } else {
                    if (!source.task.isCompleted) {
                        source.setResult(null)
                    }
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            LogInstrumentation.d("fIndex end", "" + qName)
            // Reaching the end of the manifest with no resource completes the task with an empty
            // string, which loadScormContent treats as no entry page.
            if (qName.equals("manifest", ignoreCase = true)) {
                if (!source.task.isCompleted) {
                    source.setResult("")
                }
            }
        }
    }

    companion object {
        /**
         * Moves a saved response from the course-level path without a card id to the card-level
         * path used by fetchSession and updateProgress: with journey j1, share s1, course c1 and
         * card k1, j1/s1/c1 is copied to j1/s1/c1/k1 and then removed. Nothing happens when save
         * is false or no user is stored.
         */
        fun saveResponse(context: Context, JourneyId: String?, LmsShareId: String?, courseId: String?, mCardId: String, save: Boolean = true){
            val coursePath = if (JourneyId != null && JourneyId.isNotEmpty()) "$JourneyId/$LmsShareId/$courseId"
                else "${courseId!!}/$LmsShareId"

            val user = Helper.getUser(context)
            if (user != null) {
                val organization = DataUtils.getOrganization(context)
                val ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                    .child("clientOrganizations")
                    .child(organization)
                    .child("distinctScormResponsesLMS")
                    .child(coursePath)
                    .child(Helper.getUserUid(context))
                if (save) {
                    // The listener stays attached; once the source node is removed it fires again
                    // with a null value and does nothing.
                    ref.addValueEventListener(
                        ResponseSaver(
                            JourneyId,
                            LmsShareId,
                            courseId,
                            mCardId,
                            context,
                            organization,
                            save,
                            ref
                        )
                    )
                }
            }
        }

        /**
         * Copies the course-level response whenever its node holds data, rebuilding the card-level
         * path from the stored ids.
         */
        internal class ResponseSaver(private val journeyId: String?,
                                     private val lmsShareId: String?,
                                     private val courseId: String?,
                                     private val cardId: String,
                                     private val context: Context,
                                     private val organization: String?,
                                     private val save: Boolean,
                                     private val reference: DatabaseReference) : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val o = dataSnapshot.value
                if (o != null) {
                    val coursePath: String = if (journeyId != null && journeyId.isNotEmpty()) "$journeyId/$lmsShareId/$courseId/$cardId"
                    else "${courseId!!}/$lmsShareId/$cardId"
                    val ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                        .child("clientOrganizations")
                        .child(organization)
                        .child("distinctScormResponsesLMS")
                        .child(coursePath)
                        .child(Helper.getUserUid(context))
                    if (save) {
                        val task = ref.setValue(o)
                        // Removal waits for a successful write, so a failed copy leaves the
                        // original response in place.
                        task.addOnSuccessListener { reference.removeValue() }
                    }
                }
            }

            override fun onCancelled(databaseError: com.google.firebase.database.DatabaseError) {

            }

        }
    }

}
