/*
 * A survey card that picks a display language for a nugget, loads that language's sections, and
 * steps through them using the section state kept in SurveyCard. initialize must run first. It
 * stores the nugget, activity, listener and flags, resolves the language, then calls
 * setSurveyDataInView directly, or getLanguageData in onboarding mode, which may fetch the payload
 * first. A language picked on the selection screen returns through onActivityResult as
 * selectedLangId and goes down the same path again. At the last section, advanceSection either
 * hands a response pattern back to the calling activity (onboarding) or submits the answers and
 * shows a dialog. Every exit goes through setResponse, which reports the collected responses to
 * the listener.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.MapValueHelper
import com.renrirel.knownuggetssdk.lms.activities.LanguageSelectionActivity
import com.renrirel.knownuggetssdk.lms.views.CourseLanguageSelection.LanguageSelectionView
import com.renrirel.knownuggetssdk.lms.views.coursecards.SurveyCard
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.NuggetId
import com.renrirel.knownuggetssdk.modelClasses.languageSelection.LanguageSelection
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse
import com.renrirel.knownuggetssdk.onboarding.OnboardingManager
import com.renrirel.knownuggetssdk.onboarding.OnboardingRepository
import com.renrirel.knownuggetssdk.utils.Config
import com.renrirel.knownuggetssdk.utils.GamificationNotifier
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper
import com.renrirel.knownuggetssdk.views.nugget.NuggetView
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import carddata.CardDataAccessor

import java.util.ArrayList
import java.util.HashMap

/**
 * Extends SurveyCard and uses its shared section state (sectionsMap, currentSectionId,
 * nextSectionId, previousSectionId), its collected answers and the views it toggles.
 */
@Instrumented
class SurveyNewView :
    SurveyCard {
    /**
     * Cleared by setResponse after its first delivery, so a listener set by initialize is notified
     * at most once.
     */
    private var responseListener: NuggetView.NuggetDetailResponseListener? = null
    private var nugget: Nugget? = null
    private var activity: Activity? = null
    /**
     * When true, start analytics are not recorded and the gamification toast after submit is
     * skipped.
     */
    private var wasConsumed = false
    private var showMicroNote = false
    /**
     * Must be set before initialize, because initialize branches on it. In this mode the
     * background is hidden, missing language payloads are fetched, and advanceSection finishes the
     * activity with a result instead of submitting.
     */
    var isFromOB: Boolean = false
    /**
     * Its size decides in showSurveyView whether the language picker row is shown; setLanguageList
     * only appends to it.
     */
    private var languageList = ArrayList<LanguageSelection>()
    /**
     * Collects the nugget id, completion flag, selected language and survey responses that
     * setResponse passes to the listener.
     */
    private var nuggetDetailResponse: NuggetDetailResponse? = NuggetDetailResponse()

    /**
     * Preference key for the user's preferred language, read from the "KN_SDK_PREFS" store in
     * initialize.
     */
    val KN_USR_LANG = "userLanguage"

    /**
     * recordStartIfNeeded records analytics only while this is true and resets it, so one true
     * value yields one start event.
     */
    var isStarted: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    )

    /**
     * The back button routes through onBackPress, so the listener gets the responses before the
     * activity handles back.
     */
    override fun showSurveyView() {
        super.showSurveyView()
        ivBackButton?.visibility = View.VISIBLE
        ivBackButton?.setOnClickListener { view: View? ->  // Handle ImageView click
            onBackPress()
        }
        // compareTo(1) == 1 means size > 1: with one language, compareTo returns 0 and the picker
        // stays hidden; with three, it returns 1 and the row is shown.
        if (languageList?.size?.compareTo(1) == 1) {
            languageLayout?.visibility = View.VISIBLE
            languageLayout?.setOnClickListener { view: View? ->  // Open the language selection screen
                val intent = Intent(context, LanguageSelectionActivity::class.java)
                intent.putExtra(
                    "isFromSurvey",
                    true,
                )
                // The survey languages, nugget and current language reach the selection screen
                // through SurveyDataHolder, not as intent extras; only "isFromSurvey" travels in
                // the intent.
                nugget?.let {
                    LanguageSelectionView.SurveyDataHolder.setSurveyMap(it.surveyLanguages)
                }
                nugget?.let {
                    LanguageSelectionView.SurveyDataHolder.setNugget(it)
                }
                LanguageSelectionView.SurveyDataHolder.setSubType(nugget?.userSelectedLang)
                (context as Activity).startActivityForResult(
                    intent,
                    101,
                )
            }
        }
    }

    /**
     * Language precedence is nugget.userSelectedLang, then the stored preference, then
     * nugget.defaultLanguage. Example: userSelectedLang empty, preference "hin", default "eng"
     * gives "hin".
     */
    fun initialize(
        nugget: Nugget,
        activity: Activity?,
        isConsumed: Boolean,
        shouldShowMicroNote: Boolean,
        nuggetDetailResponseListener: NuggetView.NuggetDetailResponseListener?,
    ) {
        this.nugget = nugget
        this.activity = activity
        this.responseListener = nuggetDetailResponseListener
        this.wasConsumed = isConsumed
        this.showMicroNote = shouldShowMicroNote
        // activity must be non-null; the !! throws otherwise. The screen is then locked to
        // portrait.
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val white = Color.parseColor("#FFFFFF")
        this.setBackgroundColor(white)

        var defaultLang = nugget.defaultLanguage

        val userPreferredLang = PrefsStore.getStringPref(
            context,
            "KN_SDK_PREFS",
            KN_USR_LANG,
            "",
        )

        if (!nugget.userSelectedLang.isNullOrEmpty()) {
            defaultLang = nugget.userSelectedLang
            LogInstrumentation.d(
                "defaultLang",
                "$defaultLang from userSelectedLang",
            )
        } else if (!userPreferredLang.isNullOrEmpty()) {
            defaultLang = userPreferredLang
            LogInstrumentation.d(
                "defaultLang",
                "$defaultLang from userPreferredLanguage",
            )
        }

        // Writing the resolved language back means the picker and the response later read the same
        // value.
        nugget.userSelectedLang = defaultLang

        if (isFromOB) {
            rlSurveyBg?.visibility = View.GONE
            // Requires that some language was resolved; if both overrides are empty and
            // defaultLanguage is null, the !! throws.
            getLanguageData(defaultLang!!)
        } else {
            setSurveyDataInView(defaultLang!!)
        }

        // Start analytics are recorded only for a nugget not already consumed.
        if (!wasConsumed) {
            recordStartIfNeeded()
        }
    }

    /**
     * Acts only when the selection screen returned selectedLangId; otherwise the current language
     * and content stay as they are.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent,
    ) {
        if (data?.getStringExtra("selectedLangId") != null) {
            val selectedLangId =
                data.getStringExtra("selectedLangId") as String
            // Stored on the nugget before loading so that advanceSection and setSurveyDataInView
            // report the new choice.
            nugget?.userSelectedLang = selectedLangId

            if (isFromOB) {
                getLanguageData(selectedLangId)
            } else {
                setSurveyDataInView(selectedLangId)
            }
        }
    }

    /**
     * A "sections" entry in the language's map marks its payload as already loaded. Otherwise the
     * payload is fetched, merged into that same map and then rendered, so a later call for the
     * same language skips the fetch.
     */
    private fun getLanguageData(selectedLangId: String) {
        val langId =
            if (nugget!!.languages.containsKey(selectedLangId)) {
                selectedLangId
            } else {
                // Example: asking for "fra" when languages holds only "eng" and "hin", with
                // defaultLanguage null, falls back to "eng".
                nugget!!.defaultLanguage ?: "eng"
            }

        val nuggetL = nugget!!.languages[langId]
        if (nuggetL?.containsKey("sections") == true) {
            setSurveyDataInView(langId)
        } else {
            //Load Nugget Language Payload
            val nuggetId = NuggetId(nugget!!.key, nugget!!.type)
            val repository = OnboardingRepository()
            repository.fetchNuggetPayload(
                nuggetId,
                langId,
                context,
                object : OnboardingManager.OnboardingPayloadListener {
                    // A failed fetch leaves the survey and reports responses through onBackPress.
                    override fun onNuggetFetchFailure() {
                        onBackPress()
                    }

                    override fun onNuggetPayloadSuccess(nuggetSection: HashMap<*, *>) {
                        // Merges in place into the nugget's language map, so setSurveyDataInView
                        // finds the sections there.
                        nuggetL?.putAll(nuggetSection as Map<String, Any>)
                        setSurveyDataInView(langId)
                    }
                },
            )
        }
    }

    /**
     * Called only from initialize, for surveys not yet consumed.
     */
    private fun recordStartIfNeeded() {
        // Record the start only once, after the survey was started
        if (isStarted) {
            isStarted = false
            // Skipped when the flag is null or true; only an explicit false records the start.
            if (nugget?.isNuggetInCourseCompleted == false) {
                Helper.recordStartAnalytics(context, nugget)
            }
        }
    }

    /**
     * Only entries whose value is a map become a LanguageSelection. locale and name default to ""
     * and order defaults to 0; the map key itself is not stored.
     */
    private fun setLanguageList(langMap: HashMap<String, Any>?) {
        langMap?.let {
            langMap.entries.forEach {
                val key = it.key
                val value = it.value
                val languageSelection = LanguageSelection()

                if (value is HashMap<*, *>) {
                    languageSelection.locale = CardDataAccessor.getStringOrDefault(value, "locale", "")
                    languageSelection.name = CardDataAccessor.getStringOrDefault(value, "name", "")
                    languageSelection.order = CardDataAccessor.getLongOrDefault(value, "order", 0)

                    languageList.add(languageSelection)
                }
            }
        }
    }

    /**
     * Shows one section: it loads the section by id from sectionsMap, copies its ids and name into
     * the base-class fields that advanceSection reads, marks the response incomplete, loads its
     * questions and rebuilds the pager. sectionsMap must already be set; the !! throws otherwise.
     */
    private fun setRecyclerView(currentSecId: String) {
        isConditionSelected = false
        // Keyboard dismissal failures, such as a context that is not an Activity, are ignored so
        // the section still renders.
        try {
            Config.dismissKeyboard(context as Activity)
        } catch (ignored: java.lang.Exception) {
        }

        // If the id is not in sectionsMap, currentSectionMap becomes null and questionItems keeps
        // its previous list.
        currentSectionMap = sectionsMap!![currentSecId]
        currentSectionId =
            MapValueHelper.getStringFromMap(
                currentSectionMap,
                "sectionId",
            )
        nextSectionId =
            MapValueHelper.getStringFromMap(
                currentSectionMap,
                "nextSectionID",
            )
        sectionName =
            MapValueHelper.getStringFromMap(
                currentSectionMap,
                "sectionName",
            )
        nextSection = MapValueHelper.getStringFromMap(
            currentSectionMap,
            "nextSection",
        )

        nuggetDetailResponse?.nuggetId = nugget!!.key
        nuggetDetailResponse?.isCompleted = false

        setDefaultSectionId()

        currentSectionMap?.let {
            questionItems = currentSectionMap!!["questions"] as ArrayList<com.renrirel.knownuggetssdk.modelClasses.QuestionItem>?
        }

        setPagerAdapter()
    }

    /**
     * Mirrors languages into surveyLanguages. When the chosen language holds a sections map, the
     * nugget's name and sections are replaced by that language's title and sections. The method
     * then sets the start screen and chooses one of three paths: sectioned survey, flat payload
     * questions, or exit.
     */
    fun setSurveyDataInView(selectedLangId: String?) {
        LogInstrumentation.d("selectedLangId", "" + selectedLangId)

        if (nugget?.languages != null) {
            nugget?.surveyLanguages = nugget?.languages as HashMap<String, Any>
        }

        nugget?.let {
            //Set Language
            if (!selectedLangId.isNullOrEmpty() &&
                it.surveyLanguages.isNotEmpty() &&
                it.surveyLanguages.containsKey(selectedLangId)
            ) {
                val simpleSurvey =
                    (it.surveyLanguages[selectedLangId]) as? HashMap<*, *>
                if (simpleSurvey != null && simpleSurvey.isNotEmpty() && simpleSurvey["sections"] is HashMap<*, *>) {
                    it.name = CardDataAccessor.getString(simpleSurvey, "title")
                    it.sections = simpleSurvey["sections"] as? HashMap<String, Any>
                }
            }

            // Records the language on the response only when it exists in surveyLanguages.
            if (it.surveyLanguages.isNotEmpty() && it.surveyLanguages.containsKey(
                    selectedLangId,
                )
            ) {
                nuggetDetailResponse?.languageSelected = nugget?.userSelectedLang
            }

            if (it.surveyLanguages.size > 0) {
                setLanguageList(it.surveyLanguages)
            }

            //Set Initial Section
            val initialSectionId: String? = it.initSection
            // A missing or non-Boolean showStart counts as false.
            val showStart: Boolean = if (it.showStart is Boolean) it.showStart as Boolean else false

            if (showStart) {
                showStartSurveyView()
                setSurveyName(it.name)
            } else {
                hideStartSuveyView()
            }

            // Sections need a non-empty initSection to start from. Without sections, a payload
            // with questions uses the pager directly; with neither, the view exits.
            if (it.sections != null && initialSectionId != null && initialSectionId.isNotEmpty()) {
                sectionsMap = SurveyHelper.getSectionsMap(it.sections)
                setRecyclerView(initialSectionId)
            } else if (it.payload != null && it.payload.questions != null) {
                setPagerAdapter()
            } else {
                onBackPress()
            }
        }
    }

    /**
     * In onboarding mode the activity finishes with result code 101, carrying the answer pattern
     * and language. Otherwise the view moves to nextSectionId, or submits when that is null or
     * "submit" (any case, e.g. "Submit").
     */
    override fun advanceSection(onAutoNext: Boolean) {
        if (isFromOB) {
            val resultIntent = Intent()
            resultIntent.putExtra(
                "pattern",
                buildResponsePattern(),
            )
            resultIntent.putExtra(
                "lang",
                nugget?.userSelectedLang,
            )

            (context as Activity).setResult(101, resultIntent)
            (context as Activity).finish()
        } else {
            if (nextSectionId !=
                null && !nextSectionId!!.equals("submit", ignoreCase = true)
            ) {
                // Keeps each section id once in previousSectionId.
                if (!previousSectionId.contains("" + currentSectionId)) {
                    previousSectionId.add("" + currentSectionId)
                }
                setRecyclerView(nextSectionId!!)
            } else {
                try {
                    // Submitting happens only while the activity is not finishing. Exceptions in
                    // this path are printed and the survey stays open.
                    if ((context as Activity).isFinishing == false) {
                        submitSurveyResponse()
                        nugget?.key?.let {
                            BlockingNuggetFbHelper.removeConsumedBlockingNuggets(
                                context,
                                it,
                            )
                        }
                        Helper.recordConsumptionEventWithoutSession(context, nugget)

                        // The dialog text depends only on connectivity. Tapping OK also dismisses
                        // the dialog, so both handlers may run; setResponse clears the listener
                        // after its first call.
                        if (!NetworkUtils.isOnWifiOrMobile(context)) {
                            AlertDialog.Builder(context)
                                .setTitle("Survey submitted successfully")
                                .setMessage("Your data will be synced automatically when device comes online.")
                                .setCancelable(false)
                                .setPositiveButton(
                                    android.R.string.ok,
                                ) { dialog: DialogInterface?, which: Int ->
                                    showSubmitToast()
                                    onBackPress()
                                }
                                .setOnDismissListener { dialog: DialogInterface? ->
                                    showSubmitToast()
                                    onBackPress()
                                }
                                .show()
                        } else {
                            AlertDialog.Builder(context)
                                .setTitle("Survey")
                                .setMessage("You have completed.")
                                .setCancelable(false)
                                .setPositiveButton(
                                    android.R.string.ok,
                                ) { dialog: DialogInterface?, which: Int ->
                                    showSubmitToast()
                                    onBackPress()
                                }
                                .setOnDismissListener { dialog: DialogInterface? ->
                                    showSubmitToast()
                                    onBackPress()
                                }
                                .show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Starts with "-" and appends, with no separator, the "value" of each rating response or the
     * "selectedPosition" of any other response. Example: rating value 4 then choice position 2
     * gives "-42". A missing key appends "null".
     */
    private fun buildResponsePattern(): String {
        var responsePattern = "-"
        for (response in mSurveyResponse.filterNotNull()) {
            if (response.type == "rating") {
                val takeScore = response.response as HashMap<*, *>
                responsePattern = responsePattern + takeScore["value"].toString()
            } else {
                val takeScore = response.response as HashMap<*, *>
                responsePattern = responsePattern + takeScore["selectedPosition"].toString()
            }
        }
        return responsePattern
    }

    /**
     * Sends answerMapList as type "general"; nothing is sent when nugget is null.
     */
    private fun submitSurveyResponse() {
        nugget?.let {
            Helper.respondToQuiz(
                context,
                it,
                answerMapList,
                "general",
                null,
            )
        }
    }

    /**
     * The reward toast appears only when micro notes are enabled and the nugget was not consumed
     * before.
     */
    private fun showSubmitToast() {
        if (showMicroNote && !wasConsumed) {
            // show gamification notification
            GamificationNotifier.showGamificationReward(
                context,
                nugget,
                "toast",
                "for answering the poll",
                "submitted",
            ) {
                // nothing to do once the toast is closed
            }
            onBackPress()
        }
    }

    /**
     * Reports responses and then lets the activity handle back, which is why survey exits route
     * through here.
     */
    override fun onBackPress() {
        setResponse()
        activity?.onBackPressed()
    }

    /**
     * Reports responses only, without calling the activity's back handling.
     */
    override fun onBackPressed() {
        setResponse()
    }

    /**
     * The response always gets the current mSurveyResponse, but only the first call with a
     * listener set delivers it.
     */
    fun setResponse() {
        nuggetDetailResponse?.surveyResponses = mSurveyResponse
        if (responseListener != null) {
            responseListener?.onSurveyResponse(nuggetDetailResponse)
            responseListener = null
        }
    }
}
