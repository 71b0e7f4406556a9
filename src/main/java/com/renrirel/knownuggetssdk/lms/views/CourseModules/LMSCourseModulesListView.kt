/*
 * Shows the lessons of one course in the language stored for it. On construction the view inflates
 * its layout and takes the course map, course key and share id from LMSSessionHolder. loadModules
 * then picks the language, sets the title and the analytics fields, and asks CourseModuleLoader
 * for the modules. Every loader callback ends in showModules, which hides the spinner and refills
 * the modules list that the adapter displays. A tapped row is put in
 * LMSCardBaseActivity.ModuleHolder before that activity starts, and setFromLanguageReset runs the
 * whole load again.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseModules

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.ModulesAdapter
import carddata.CardDataAccessor
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.bus.events.LMSCourseViewFinishEvent
import com.renrirel.knownuggetssdk.lms.activities.LMSCardBaseActivity
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView.LMSSessionHolder
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.renrirel.knownuggetssdk.utils.PrefsStore
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

/**
 * A course's lessons (modules) in the language chosen for it: the session holder hands over the
 * course that LMSCourseListView launched, CourseModuleLoader reads the modules of that language and
 * the user's progress, and a tap opens the lesson's cards.
 */
class LMSCourseModulesListView : RelativeLayout {

    private var rvModules: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var tvTitle: TextView? = null
    private var tvEmpty: TextView? = null
    /**
     * This is created by a property initializer, which runs before either constructor body calls
     * init, so init can already attach it and set its click listener.
     */
    private val adapter = ModulesAdapter()

    /**
     * This is null when the session holder had no course map, and then every CardDataAccessor read
     * below gets a null map.
     */
    private var courseData: HashMap<String, Any>? = null
    private var courseId: String? = null
    private var shareId: String? = null
    private var language: String? = null
    private var fromLanguageReset = false
    /**
     * showModules clears and refills this single list on every load, and the same list is handed
     * to the adapter each time.
     */
    val modules = ArrayList<HashMap<String, Any?>>()

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.vw_lms_course_modules_list, this, true)
        rvModules = view.findViewById(R.id.rv_lms_course_modules)
        progressBar = view.findViewById(R.id.pb_lms_course_modules)
        tvTitle = view.findViewById(R.id.tv_lms_course_title)
        tvEmpty = view.findViewById(R.id.tv_lms_modules_empty)
        rvModules?.layoutManager = LinearLayoutManager(context)
        rvModules?.adapter = adapter
        // Taps reach openModule through this listener. The interface's name says "loaded", but its
        // only method reports a click.
        adapter.setClickListener(object : OnModulesLoadedListener {
            override fun onModuleClick(module: HashMap<String, Any?>?) {
                openModule(module)
            }
        })

        // These are read once, during construction. A later language reset reloads from the stored
        // fields, not from the holder.
        courseData = LMSSessionHolder.takeLmsDataMap()
        // The holder's key wins. Without it, the course map's "key" is used, and a key that is not
        // a String leaves courseId null.
        courseId = LMSSessionHolder.takeLmsKey() ?: courseData?.get("key") as? String
        shareId = LMSSessionHolder.takeShareId()
        loadModules()
    }

    /** The language saved for this course by LMSCourseListView (the key "shareId||courseId"). */
    private fun chosenLanguage(): String {
        // The fallback is the course's defaultLanguage, with "eng" passed as the default.
        val defaultLanguage = CardDataAccessor.getStringOrDefault(courseData, "defaultLanguage", "eng")
        // The Elvis operator covers a null preference read, so the result is never null. With a
        // null shareId the preference key becomes "null||<courseId>".
        return PrefsStore.getStringPref(context, "KN_PREF", "$shareId||$courseId", defaultLanguage) ?: defaultLanguage
    }

    private fun loadModules() {
        language = chosenLanguage()
        // The !! cannot throw, because chosenLanguage never returns null. The title is read from
        // languages/<language>/title, and an empty title is the fallback.
        val languageData = CardDataAccessor.getMap(CardDataAccessor.getMap(courseData, "languages"), language!!)
        tvTitle?.text = CardDataAccessor.getStringOrDefault(languageData, "title", "")
        // The analytics singleton is updated before the fetch, and a language reset overwrites
        // both fields again.
        LMSCourseAnalytics.getInstance().courseId = courseId
        LMSCourseAnalytics.getInstance().languageSelected = language
        // The spinner is shown here and hidden only in showModules.
        progressBar?.visibility = VISIBLE
        // Each of the three callbacks ends in showModules, so no-data and error both end in the
        // empty state instead of leaving stale rows.
        CourseModuleLoader.fetchModule(context, language, courseId, null, shareId, object : LessonDataCallback {
            override fun onDataLoaded(modulesMap: HashMap<String, Any>, progress: HashMap<String, Any>?) {
                // The progress map can be null. mergeProgress then copies the modules without any
                // consumedAt values.
                showModules(mergeProgress(modulesMap, progress))
            }

            override fun onNoData() {
                showModules(ArrayList())
            }

            override fun onError() {
                showModules(ArrayList())
            }
        })
    }

    /**
     * The list is replaced, not appended to, so a reload after a language reset does not duplicate
     * rows.
     */
    private fun showModules(list: ArrayList<HashMap<String, Any?>>) {
        progressBar?.visibility = GONE
        modules.clear()
        modules.addAll(list)
        tvEmpty?.visibility = if (modules.isEmpty()) VISIBLE else GONE
        // A course map without "isSequence" is treated as sequential, because true is the default
        // passed in.
        val sequence = CardDataAccessor.getBoolean(courseData, "isSequence", true)
        adapter.updateItems(modules, false, false, sequence)
    }

    private fun openModule(module: HashMap<String, Any?>?) {
        // A row without a String "key" is ignored: nothing is stored and no activity starts.
        val moduleId = module?.get("key") as? String ?: return
        // The full module map travels through this static holder. The intent carries only the
        // three ids.
        LMSCardBaseActivity.ModuleHolder.module = module
        val intent = Intent(context, LMSCardBaseActivity::class.java)
        intent.putExtra("courseId", courseId)
        intent.putExtra("moduleId", moduleId)
        intent.putExtra("shareId", shareId)
        context.startActivity(intent)
    }

    /** Set by the host when the language was changed on the language screen: the lessons are read again. */
    fun setFromLanguageReset(fromLanguageReset: Boolean) {
        // false only records the flag. true runs loadModules again, which re-reads the saved
        // language preference, so the new language must already be saved.
        this.fromLanguageReset = fromLanguageReset
        if (fromLanguageReset) loadModules()
    }

    /** The host is closing: the course list hears that the course view finished. */
    fun onHostFinish() {
        // Each call posts a new event, so calling it twice posts twice.
        EventBus.getDefault().post(LMSCourseViewFinishEvent(true))
    }

    interface OnModulesLoadedListener {
        fun onModuleClick(module: HashMap<String, Any?>?)
    }

    /**
     * These are the outcomes loadModules handles. Only onDataLoaded carries data, and its progress
     * map may be null.
     */
    interface LessonDataCallback {
        fun onDataLoaded(modulesMap: HashMap<String, Any>, progress: HashMap<String, Any>?)
        fun onNoData()
        fun onError()
    }

    /** Holds the listener that CourseFeedCache tells when the course's progress changes its status. */
    class CourseLaunchState {
        interface CourseStatusListener {
            fun onCourseStatusChanged(changed: Boolean)
        }

        companion object companion {
            /**
             * There is one process-wide slot: setting a listener replaces the previous one, and
             * passing null clears it.
             */
            private var statusListener: CourseStatusListener? = null

            fun getStatusListener(): CourseStatusListener? = statusListener

            fun setStatusListener(listener: CourseStatusListener?) {
                statusListener = listener
            }
        }
    }

    companion object {
        /**
         * One row a module: the module's own map with its key, and from its progress entry
         * (progressLMS/<uid>/<course>/<share>/<module>, as ProgressTracking writes it) the module's
         * consumedAt and each card's cardProgress consumedAt copied in; ordered by SeqComparator.
         */
        @JvmStatic
        fun mergeProgress(modulesMap: Map<String, Any?>, progress: Map<String, Any?>?): ArrayList<HashMap<String, Any?>> {
            // For example, modules {m1: {cards: {c1: {}}}} with progress {m1: {consumedAt: 5,
            // cardProgress: {c1: {consumedAt: 7}}}} give one row {key: m1, consumedAt: 5, cards:
            // {c1: {consumedAt: 7}}}.
            val list = ArrayList<HashMap<String, Any?>>()
            for ((key, value) in modulesMap) {
                // Entries whose value is not a HashMap are skipped, so the result can be shorter
                // than modulesMap.
                if (value !is HashMap<*, *>) continue
                // The HashMap copy is shallow. Adding "key" and "consumedAt" leaves the caller's
                // map untouched, but nested maps stay shared until "cards" is replaced below.
                @Suppress("UNCHECKED_CAST")
                val module = HashMap(value as HashMap<String, Any?>)
                // This overwrites any "key" already inside the module map with the map key.
                module["key"] = key
                val moduleProgress = progress?.get(key) as? Map<*, *>
                // A module without a progress entry keeps exactly the fields it was copied with.
                if (moduleProgress != null) {
                    // consumedAt is copied only when it is non-null, so a null value never
                    // overwrites the module's own field.
                    moduleProgress["consumedAt"]?.let { module["consumedAt"] = it }
                    val cards = module["cards"] as? HashMap<*, *>
                    if (cards != null) {
                        // Each card is rebuilt as a new map with String keys, so adding consumedAt
                        // does not change the loader's card maps.
                        val merged = HashMap<String, Any?>()
                        for ((cardId, card) in cards) {
                            val cardMap = HashMap<String, Any?>()
                            (card as? Map<*, *>)?.forEach { (k, v) -> cardMap[k.toString()] = v }
                            ((moduleProgress["cardProgress"] as? Map<*, *>)?.get(cardId) as? Map<*, *>)?.get("consumedAt")?.let { cardMap["consumedAt"] = it }
                            // The card id is converted with toString, so non-String ids still
                            // become String keys.
                            merged[cardId.toString()] = cardMap
                        }
                        module["cards"] = merged
                    }
                }
                list.add(module)
            }
            // The sort runs once, after every row is built. The order comes only from
            // SeqComparator, not from the map's iteration order.
            list.sortWith(SeqComparator())
            return list
        }
    }
}
