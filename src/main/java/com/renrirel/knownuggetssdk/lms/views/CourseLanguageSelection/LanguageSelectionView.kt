/*
 * Shows the active languages of a course, journey or survey nugget as a two-column grid inside the
 * hosting Activity and records the one the user confirms. On inflation, bindViews reads the
 * Activity's intent. With an "lmsID" extra it takes the course map and ids from LMSSessionHolder,
 * and gets the languages from the course data or, for a journey, through CourseFeedCache. With
 * "isFromSurvey" it drains SurveyDataHolder, so that holder must be filled before the view is
 * inflated. setupLanguageList builds the list, restores the saved choice and wires the buttons,
 * and handleSelection ends the flow by setting the result and finishing the Activity.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseLanguageSelection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lms.ProgressTracking
import carddata.CardDataAccessor
import adapters.LanguageSelectionAdapter
import decorations.SpacingItemDecoration

import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.activities.LMSCourseModulesActivity
import com.renrirel.knownuggetssdk.lms.activities.LMSJourneyListActivity
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedCache
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView.LMSSessionHolder
import com.renrirel.knownuggetssdk.lms.views.CourseLanguageSelection.LanguageSelectionStore.LanguageSelectionWriter
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.languageSelection.LanguageSelection
import com.renrirel.knownuggetssdk.onboarding.OnBoardingTransitionActivity
import com.renrirel.knownuggetssdk.onboarding.OnboardingRepository
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.course.coursedetail.view.CourseDetailView
import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class LanguageSelectionView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    var llClose: LinearLayout? = null
    var closeIv: ImageView? = null
    var proceedBtn: Button? = null
    var languagesRv: RecyclerView? = null
    /**
     * The hosting Activity's own intent, read in bindViews; handleSelection adds extras to it and
     * returns it as the result.
     */
    var mIntent: Intent? = null
    /**
     * Set first from the "lmsID" extra, then replaced by LMSSessionHolder's key; in a journey
     * reset it is replaced again by the first course not marked completed.
     */
    private var courseId: String? = null
    private var moduleId: String? = null
    /**
     * Taken from LMSSessionHolder's share id; it forms the "prefix||lmsID" key under KN_PREF and
     * is part of the progress id.
     */
    private var prefix: String? = null
    private var courseData: HashMap<String, Any>? = null
    /**
     * True only when the intent's "isJourney" extra is true; it selects where the languages come
     * from and is passed negated to resetProgress.
     */
    private var isJourney: Boolean = false
    private var lmsType: String? = null
    private var fromCard: Boolean = false
    /**
     * When true, proceeding never resets progress, and the flag is passed on to
     * saveCourseLanguage.
     */
    private var isDirectLaunch: Boolean = false
    /**
     * Courses of a journey, scanned in order for the first one not completed when progress is
     * reset.
     */
    private var courseList: ArrayList<HashMap<String, Any?>>? = null

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        // Inflating with this as root attaches the layout directly, so the ids below are found on
        // the returned view.
        val view = LayoutInflater.from(context).inflate(R.layout.language_selection_layout, this)
        bindViews(view)
    }

    private fun navigateBack() {
        (context as Activity).onBackPressed()
    }

    /**
     * Ends the flow. For a survey it returns the chosen id and finishes. Otherwise it acts only
     * when courseData has a String "subType"; with no subType the Activity is neither finished nor
     * given a result.
     */
    private fun handleSelection(intent: Intent?, selectedLangId: String? = null, ignoreRefresh: Boolean = false) {
        if (intent?.getBooleanExtra("isFromSurvey", false) == true) {
            // For a survey the id is attached even when the result is not set, but the caller only
            // receives it if setResult ran.
            intent.putExtra("selectedLangId", selectedLangId)
            if (!ignoreRefresh) {
                (context as Activity).setResult(Activity.RESULT_OK, intent)
            }
            (context as Activity).finish()
            return
        }

        val subType = courseData?.get("subType")
        if (subType is String) {
            intent?.putExtra("fromLangReset", true)
            // Read here so it can be forwarded to the list activity started below.
            val isFromDirectLaunch = mIntent?.getBooleanExtra("isFromDirectLaunch", false) ?: false

            // The result is skipped only when ignoreRefresh and fromCard are both true. For
            // example, closing from a card sets no result, while closing outside a card still
            // does.
            if (!ignoreRefresh || (fromCard != true)) {
                (context as Activity).setResult(Activity.RESULT_OK, intent)
            }
            (context as Activity).finish()

            // finish() does not stop this method, so the next activity is still started after the
            // current one is closed.
            if (!ignoreRefresh || (fromCard != true)) {
                // Only "level-3" (course modules) and "level-4" (journey list) open a screen; any
                // other subType just finishes.
                when (subType) {
                    "level-3" -> {
                        context.startActivity(Intent(context, LMSCourseModulesActivity::class.java).apply {
                            putExtra("isFromDirectLaunch", isFromDirectLaunch)
                        })
                    }
                    "level-4" -> {
                        context.startActivity(Intent(context, LMSJourneyListActivity::class.java).apply {
                            putExtra("isFromDirectLaunch", isFromDirectLaunch)
                        })
                    }
                }
            }
        }
    }

    private fun bindViews(view: View) {
        closeIv = view.findViewById(R.id.close_iv)
        llClose = view.findViewById(R.id.ll_close)
        proceedBtn = view.findViewById(R.id.proceed_btn)
        languagesRv = view.findViewById(R.id.languages_rv)

        // Reading the intent here means the caller must put the extras and holder data in place
        // before the view is inflated.
        mIntent = (context as Activity).intent

        if (mIntent?.getStringExtra("lmsID") != null) {
            courseId = mIntent?.getStringExtra("lmsID")
            isJourney = mIntent?.getBooleanExtra("isJourney", false) == true
            fromCard = mIntent?.getBooleanExtra("fromCard", false) == true
            // The intent's lmsID is overwritten by LMSSessionHolder's key two lines below.
            courseData = LMSSessionHolder.takeLmsDataMap()
            courseId = LMSSessionHolder.takeLmsKey()
            moduleId = LMSSessionHolder.takeJourneyId()
            lmsType = LMSSessionHolder.takeAliasId()
            prefix = LMSSessionHolder.takeShareId()
            courseList = LMSSessionHolder.takeCourseList()
            isDirectLaunch = LMSSessionHolder.takeReady()

            // Each value just taken is stored back into LMSSessionHolder. The data map is set only
            // when non-null, while the other setters also accept nulls.
            courseData?.let {
                LMSSessionHolder.setLmsDataMap(it)
            }
            LMSSessionHolder.setLmsKey(courseId)
            LMSSessionHolder.setJourneyId(moduleId)
            LMSSessionHolder.setAliasId(lmsType)
            LMSSessionHolder.setShareId(prefix)
            LMSSessionHolder.setReady(isDirectLaunch)

            if(isJourney == true){
                // A journey keeps its courses under "courses"; each value is a map that carries a
                // "seq" number.
                val programData = courseData?.let { CardDataAccessor.getMap(it, "courses") }
                var langCode: String? = null

                if (programData != null) {

                    //GET THE FIRST COURSE FROM THE COURSES MAP
                    val resultMap = LinkedHashMap<Any?, Any?>().also { map ->
                        programData.forEach { (key, value) ->
                            if ((value as? HashMap<String, Any>)
                                    ?.let { CardDataAccessor.getLong(it, "seq") } == 0L){
                                // Only entries whose "seq" is 0 are kept, and the first kept key
                                // is used. If no course has seq 0, langCode stays null.
                                map[key] = value
                            }
                        }
                    }.keys.firstOrNull() as String?

                    //IF THE FIRST COURSE EXISTS, GET THE LANG CODES AND IF NOT NULL, THIS WILL REPLACE THE NULL LANG CODE
                    if(resultMap != null) langCode = resultMap as String?
                }

                Log.d("langCode", "$langCode")

                // Loads asynchronously, so the list appears only when onCourseLoaded runs.
                CourseFeedCache.loadLanguageDetails(context, langCode, object : CourseLoadCallback {
                    override fun onCourseLoaded(courseDetail: HashMap<String, Any>) {
                        val languagesMap = CardDataAccessor.getMap(courseDetail, "languages")
                        // An empty or null moduleId falls back to courseId; this id becomes part
                        // of the KN_PREF key of the saved language.
                        val idToBeUsed = if(moduleId?.isNotEmpty() == true) moduleId else courseId

                        if (languagesMap != null) {
                            setupLanguageList(languagesMap, idToBeUsed)
                        }
                    }

                    // On failure nothing is shown, and the proceed button keeps no click handler.
                    override fun onCourseLoadFailed() {}

                })

            }else{

                // Only a HashMap under "languages" is used; otherwise no list is set up and the
                // buttons get no listeners.
                if (courseData?.containsKey("languages") == true && courseData?.get("languages") is HashMap<*, *>) {
                    val languagesMap = courseData?.get("languages") as? HashMap<String, Any>
                    val idToBeUsed = if(moduleId?.isNotEmpty() == true) moduleId else courseId
                    setupLanguageList(languagesMap!!, idToBeUsed)
                }

            }

        }else if(mIntent?.getBooleanExtra("isFromSurvey", false) == true){
            // Each take call clears its holder field, so the survey data is used once per set.
            val languagesMap = SurveyDataHolder.takeSurveyMap()
            val lmsType = SurveyDataHolder.takeSubType()
            val nugget = SurveyDataHolder.takeNugget()

            if (languagesMap != null) {
                // lmsID is null here, so no course progress is touched. The subtype fills the
                // savedSelectedLang slot; when it is null or empty, the saved code is read from
                // the nugget's "kn_language" preference instead.
                setupLanguageList(languagesMap, null, lmsType, true, nugget)
                setupLanguageList(languagesMap, null, lmsType, true, nugget)
            }
        }
    }

    /**
     * A single-instance enum used as a one-shot handoff. A sender calls the set methods before the
     * language screen is inflated, and bindViews reads them with the take methods.
     */
    enum class SurveyDataHolder {
        INSTANCE;

        private var surveyMap: HashMap<String, Any>? = null
        private var subType: String? = null
        private var nugget: Nugget? = null

        companion object {
            fun setSurveyMap(languagesMap: HashMap<String, Any>) {
                INSTANCE.surveyMap = languagesMap
            }

            /**
             * Returns the stored map and clears it, so a second call before another set returns
             * null.
             */
            fun takeSurveyMap(): HashMap<String, Any>? {
                val temp = INSTANCE.surveyMap
                INSTANCE.surveyMap = null
                return temp
            }

            fun setSubType(subType: String?) {
                INSTANCE.subType = subType
            }

            fun takeSubType(): String? {
                val temp = INSTANCE.subType
                INSTANCE.subType = null
                return temp
            }

            fun setNugget(nugget: Nugget){
                INSTANCE.nugget = nugget
            }

            fun takeNugget(): Nugget? {
                val temp = INSTANCE.nugget
                INSTANCE.nugget = null
                return temp
            }
        }

    }

    /**
     * Implemented inline in bindViews for the journey case. onCourseLoaded receives the course
     * detail map that holds "languages".
     */
    interface CourseLoadCallback {
        fun onCourseLoadFailed()

        fun onCourseLoaded(courseDetail: HashMap<String, Any>)
    }

    /**
     * The preference key is "selected_lang+" plus the nugget key; with a null nugget it becomes
     * "selected_lang+null". The writer call runs only when a key exists.
     */
    private fun persistLanguage(selectedLanguage: String?, nugget: Nugget?) {
        PrefsStore.putStringPref(context, "kn_language", "selected_lang+" +  nugget?.key, selectedLanguage)
        nugget?.key?.let { LanguageSelectionWriter.saveNuggetLanguage(context, selectedLanguage, it) }
    }


    /**
     * Builds the grid and wires the close and proceed buttons. Each call creates a new adapter and
     * selection state and replaces the earlier click listeners.
     */
    private fun setupLanguageList(
        languagesMap: HashMap<String, Any>,
        lmsID: String? = null,
        savedSelectedLang: String? = null,
        isFromSurvey: Boolean = false,
        nugget: Nugget? = null
    ) {
        val languageSelectionAdapter = LanguageSelectionAdapter()
        var list = ArrayList<LanguageSelection>()
        var selectedLangGlobal = LanguageSelection()

        // Entries whose value is not a map, or whose "isActive" is false, are skipped. "isActive"
        // counts as true when missing.
        if (languagesMap.isNotEmpty()) {
            for (languageId in languagesMap.keys) {
                val langObj = LanguageSelection()
                val langMap = languagesMap[languageId]
                if (langMap != null && langMap is HashMap<*, *>) {
                    val langData = langMap as HashMap<String, Any>
                    val isActive = CardDataAccessor.getBoolean(langData, "isActive", true)
                    if (isActive) {
                        langObj.langId = languageId
                        if (langData.containsKey("name") && langData["name"] is String) {
                            langObj.name = langData["name"] as String
                        }
                        if (langData.containsKey("locale") && langData["locale"] is String) {
                            langObj.locale = langData["locale"] as String
                        }
                        // "order" is taken only when it is a Long; other number types leave the
                        // default order.
                        if (langData.containsKey("order") && langData["order"] is Long) {
                            langObj.order = langData["order"] as Long
                        }
                    } else {
                        continue
                    }
                } else {
                    continue
                }

                list.add(langObj)
            }

            // If a non-empty map has no active language, the flow ends at once with no selected
            // id, yet the grid is still wired below.
            if (list.size == 0) {
                //No Langs to show
                handleSelection(mIntent)
            }
        }

        if (list.size > 1) {
            // Sorting descending and then reversing gives ascending order. For example, orders 3,
            // 1, 2 become 3, 2, 1 and then 1, 2, 3.
            list.sortWith { obj1, obj2 -> obj2.order.compareTo(obj1.order) }
        }
        list.reverse()
        // The saved choice comes from the explicit argument, then the survey nugget preference,
        // then KN_PREF under "prefix||lmsID". For example, prefix "p" and lmsID "c1" give key
        // "p||c1", and "" is passed as the default.
        val savedLanguageCode: String? = if (!savedSelectedLang.isNullOrEmpty()) {
            savedSelectedLang
        } else if (isFromSurvey == true){
            PrefsStore.getStringPref(context, "kn_language", "selected_lang+" + nugget?.key, "")
        }else {
            PrefsStore.getStringPref(context, "KN_PREF", "$prefix||$lmsID", "")
        }

        // With no saved choice the proceed button is dimmed until the user picks a language.
        if (savedLanguageCode == "") {
            proceedBtn?.alpha = 0.5f
        } else {
            for (lang in list) {
                if (savedLanguageCode == lang.langId) {
                    // The copy is made before selected is set, so the copy keeps the previous
                    // selected value.
                    selectedLangGlobal = LanguageSelection(lang.langId, lang.name, lang.locale, lang.order, lang.selected)
                    lang.selected = true
                }
            }
        }

        languageSelectionAdapter.setLanguages(list, object : CourseDetailView.OnLanguageSelectedListener {
            override fun onLanguageSelected(selectedLanguage: LanguageSelection?) {
                languageSelectionAdapter.notifyDataSetChanged()
                // A copy is kept so that the proceed handler uses the latest pick.
                // selectedLanguage must not be null, or !! throws.
                selectedLangGlobal =  LanguageSelection(selectedLanguage!!.langId, selectedLanguage.name, selectedLanguage.locale, selectedLanguage.order, selectedLanguage.selected)
                proceedBtn?.alpha = 1.0f
                Log.d("selectedLang", "" + selectedLanguage.langId)
            }
        })

        val gridLayoutManager = GridLayoutManager(context, 2)
        languagesRv?.layoutManager = gridLayoutManager
        // Adds a decoration on every call, so calling setup again adds one more.
        languagesRv?.addItemDecoration(SpacingItemDecoration(2, 10, false))
        languagesRv?.adapter = languageSelectionAdapter

        // With no saved language, closing goes back. Otherwise it ends like a cancel, with
        // ignoreRefresh true.
        llClose?.setOnClickListener {
            if (savedLanguageCode == null || savedLanguageCode == "") {
                navigateBack()
            } else {
                handleSelection(mIntent, ignoreRefresh = true)
            }
        }

        proceedBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // A confirmation dialog is shown only when switching away from an existing saved
                // language. A first pick, or re-picking the same language, saves directly.
                if (selectedLangGlobal.langId!!.isNotEmpty()) {
                    if (savedLanguageCode != selectedLangGlobal.langId && savedLanguageCode != "") {
                        AlertDialogHelper.showTitleMessageDialog(
                            context,
                            context.getString(R.string.change_language_title),
                            context.getString(R.string.language_progress_will_shall_be_renewed),
                            true,
                            context.getString(R.string.ok),
                            context.getString(R.string.cancel),
                            true,
                            object : AlertDialogHelper.OkCancelListener {
                                override fun onOkClicked() {
                                    // Without an lmsID (survey), OK skips saving and only passes
                                    // the id on.
                                    if (lmsID != null) {
                                        // Progress is reset unless the course data has
                                        // "retainProgress" true or the launch is direct.
                                        if (courseData?.let { CardDataAccessor.getBoolean(it, "retainProgress", false) } != true && !isDirectLaunch) {
                                            if (isJourney == true && courseList != null) {
                                                // For a journey, courseId becomes the key of the
                                                // first course with no "courseCompleted" or with it
                                                // false. If all are completed, courseId keeps its
                                                // earlier value.
                                                for ((index, lmsData) in courseList!!.withIndex()) {
                                                    if (!lmsData.containsKey("courseCompleted") ||
                                                        CardDataAccessor.getBoolean(lmsData, "courseCompleted", false) == false) {
                                                        Log.d("lmsData", "$lmsData")
                                                        courseId = CardDataAccessor.getString(lmsData, "key")
                                                        break
                                                    }
                                                }
                                            }
                                            // For example, moduleId "m", prefix "p" and courseId
                                            // "c" give "m/p/c". With no moduleId the result is
                                            // "c/p", and a null courseId makes !! throw.
                                            val id = if (!moduleId.isNullOrEmpty() && moduleId!!.isNotEmpty() && moduleId!!.isNotEmpty()) {
                                                "$moduleId/$prefix/$courseId"
                                            } else {
                                                "${courseId!!}/$prefix"
                                            }
                                            if (OnBoardingTransitionActivity.isEnabled()) {
                                                OnboardingRepository().updateLanguage(lmsID, context, selectedLangGlobal.langId)
                                            }
                                            // The last argument is true for a single course and
                                            // false for a journey.
                                            ProgressTracking.resetProgress(context, lmsID, id, !isJourney)
                                        }
                                        LanguageSelectionWriter.saveCourseLanguage(context, selectedLangGlobal.langId, lmsID, isDirectLaunch)
                                        // The same key that the saved choice is read from, so
                                        // reopening this screen preselects the new language.
                                        val prefKey = "$prefix||$lmsID"
                                        val value = selectedLangGlobal.langId
                                        PrefsStore.putStringPref(context, "KN_PREF", prefKey, value)
                                    }
                                    // ignoreRefresh is false, so a result is set and the list
                                    // activity opens even from a card.
                                    handleSelection(mIntent, selectedLangGlobal.langId)
                                }

                                // The saved language stays unchanged.
                                override fun onCancelClicked() {
                                    //If cancel clicked proceed to course without changes
                                    handleSelection(mIntent, ignoreRefresh = true)
                                }
                            })
                    } else {
                        if (lmsID != null) {
                            if (courseData?.let { CardDataAccessor.getBoolean(it, "retainProgress", false) } != true && !isDirectLaunch) {
                                // On this path a reset happens only for a first selection, since a
                                // saved language here means it was re-picked unchanged.
                                if (savedLanguageCode == "") {
                                    if (isJourney == true) {
                                        if (courseList != null) {
                                            for ((index, lmsData) in courseList!!.withIndex()) {
                                                // As in the confirm path, the first course not
                                                // marked completed sets courseId.
                                                if (!lmsData.containsKey("courseCompleted") ||
                                                    CardDataAccessor.getBoolean(lmsData, "courseCompleted", false) == false) {
                                                    Log.d("lmsData", "$lmsData")
                                                    courseId = CardDataAccessor.getString(lmsData, "key")
                                                    break
                                                }
                                            }
                                        }
                                    }
                                    // Builds the same progress id as the confirm path.
                                    val id = if (moduleId != null && moduleId!!.isNotEmpty() && moduleId!!.isNotEmpty()) {
                                        "$moduleId/$prefix/$courseId"
                                    } else {
                                        "${courseId!!}/$prefix"
                                    }
                                    if (OnBoardingTransitionActivity.isEnabled()) {
                                        OnboardingRepository().updateLanguage(lmsID, context, selectedLangGlobal.langId)
                                    }
                                    ProgressTracking.resetProgress(context, lmsID, id, !isJourney)
                                }
                            }
                            // Saved on every proceed with an lmsID, including when the language is
                            // unchanged.
                            LanguageSelectionWriter.saveCourseLanguage(context, selectedLangGlobal.langId, lmsID, isDirectLaunch)
                            val prefKey = "$prefix||$lmsID"
                            val value = selectedLangGlobal.langId
                            PrefsStore.putStringPref(context, "KN_PREF", prefKey, value)
                        }

                        // Survey choices are stored per nugget instead of under KN_PREF.
                        if(isFromSurvey == true){
                            persistLanguage(selectedLangGlobal.langId, nugget)
                        }
                        // ignoreRefresh is true here outside the survey flow, so from a card no
                        // result is set and no list activity is opened; the survey gets a result
                        // unless its language is kept as it was.
                        handleSelection(mIntent, selectedLangGlobal.langId, !isFromSurvey || savedLanguageCode == selectedLangGlobal.langId)
                    }
                } else if (selectedLangGlobal.langId!!.isEmpty()) {
                    // Shown only when the held id is an empty string.
                    Toast.makeText(context, context.getString(R.string.please_select_a_language), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

}
