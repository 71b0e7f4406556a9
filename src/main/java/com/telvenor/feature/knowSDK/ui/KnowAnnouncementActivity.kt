/*
 * Shows announcements once the user is authenticated with the nuggets SDK, and can jump straight
 * to one announcement passed in by the caller. onCreate inflates the binding and starts
 * authentication right away; the header, content and stub view stay hidden behind a progress bar
 * until KnowSDKHelper reports back through OnSDKInitialised. On failure the activity closes; on
 * success it reveals the UI and, if the intent carries announcement JSON, checks that the nugget
 * is in the user's feed before launching it. Every failure of that single-announcement path shows
 * the same toast and reports to NewRelic and analytics. The activity is also the feed's
 * interaction listener, turning share clicks into ShareActivity launches.
 */
package com.telvenor.feature.knowSDK.ui

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.activities.ShareActivity
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.NuggetObject
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeed
import com.newrelic.agent.android.NewRelic
import com.swiggy.telvenor.R
import com.telvenor.feature.knowSDK.helpers.KnowSDKHelper
import app.session.AppEnvironment
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper
import st.ActivityKnowAnnouncementBinding
import ui.Analytics
import dk.AppComponent
import nc.AppMeasure
import java.util.HashMap

/**
 * Implementing OnFeedInteractionListener lets feed events such as share clicks and load
 * notifications arrive here.
 */
class KnowAnnouncementActivity : AppCompatActivity() , RecyclerViewFeed.OnFeedInteractionListener{

    /**
     * Set in onCreate before authentication starts, so the SDK callbacks below can safely touch
     * the views.
     */
    private lateinit var binding: ActivityKnowAnnouncementBinding

    /**
     * The tags are built from the user's role, store id and city and passed with the user id and
     * name; the outcome arrives later through one of the two callbacks.
     */
    private fun authenticateKNOWSDK() {
        binding.progressBar.visibility = View.VISIBLE
        val userDetails = AppEnvironment.getUserDetails(this@KnowAnnouncementActivity)
        val tags =
            KnowSDKHelper.getKnowTags(userDetails.role, userDetails.storeId, userDetails.city)
        KnowSDKHelper.authenticateSDK(
            this@KnowAnnouncementActivity,
            userDetails.userId,
            userDetails.name,
            tags,
            object : KnowSDKHelper.OnSDKInitialised {
                override fun onError() {
                    KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                        this@KnowAnnouncementActivity,
                        "know_sdk_announcement_auth_failure",
                        "",
                        screenName = "know_sdk_announcement_list_screen"
                    )
                    // Finishing without setResult means the caller receives RESULT_CANCELED,
                    // unlike the back paths, which return RESULT_OK.
                    finish()
                }

                override fun onInitialised() {
                    KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                        this@KnowAnnouncementActivity,
                        "know_sdk_announcement_auth_success",
                        "",
                        screenName = "know_sdk_announcement_list_screen"
                    )
                    binding.progressBar.visibility = View.GONE
                    binding.contentLayout.visibility = View.VISIBLE
                    binding.backButton.visibility = View.VISIBLE
                    binding.titleText.visibility = View.VISIBLE
                    binding.titleText.visibility = View.VISIBLE
                    // The stub is inflated only after authentication succeeds, so its content is
                    // not built while the SDK is unusable.
                    binding.stubView.inflate()
                    // This extra is present only when the caller asked for one announcement; when
                    // it is null, only the list is shown.
                    val singleAnnouncementFeedItemData =
                        intent.getStringExtra(REQUEST_OPEN_SINGLE_ANNOUNCEMENT)
                    singleAnnouncementFeedItemData?.let {
                        launchKnowSingleAnnouncementView(
                            singleAnnouncementFeedItemData
                        )
                    }
                }
            }
        )
    }

    /**
     * Parses the JSON into a NuggetObject and copies its key, classificationType and author into a
     * Nugget request for the feed lookup. Malformed JSON makes Gson throw, which lands in the
     * catch block.
     */
    private fun launchKnowSingleAnnouncementView(singleAnnouncementFeedItemData: String) {
        try {
            val nuggetObject = Gson().fromJson(singleAnnouncementFeedItemData, NuggetObject::class.java)
            val nuggetRequest = Nugget().apply {
                key = nuggetObject.key
                classificationType = nuggetObject.classificationType
                author = nuggetObject.author
            }

            // The launch happens only inside the success callback, and only when a result exists
            // and reports isAvailableInFeed; otherwise the else branch reports failure.
            Helper.isNuggetPresentInFeed(this, nuggetRequest).onSuccess{
                if( it.result !=null && it.result!!.isAvailableInFeed()) {
                    NuggetFeedHelper().launchNugget(this@KnowAnnouncementActivity,nuggetObject.key, nuggetObject.classificationType, it.result as FeedItemData, object : KnowNuggetsSDK.NuggetLaunchCallback {

                        // Survey responses from a launched announcement are ignored on this
                        // screen.
                        override fun onSurveyResponse(response: NuggetDetailResponse) {
                        }

                        // A failed launch shows the toast, records a custom event, records the
                        // SDK's message as a handled exception when it is non-null, and logs
                        // analytics with the raw JSON as payload.
                        override fun onNuggetLaunchFailed(errorMessage: String?) {
                            Toast.makeText(
                                this@KnowAnnouncementActivity,
                                "Failed to open selected announcement. Please try again!",
                                Toast.LENGTH_LONG
                            ).show()
                            NewRelic.recordCustomEvent(
                                "im_retails_tasks_app_custom_metrics",
                                "know_sdk_single_announcement_failure",
                                HashMap<String, Any>()
                            )
                            errorMessage?.let {
                                NewRelic.recordHandledException(Exception(it, null))
                            }
                            KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                                this@KnowAnnouncementActivity,
                                "know_sdk_single_announcement_failure",
                                singleAnnouncementFeedItemData,
                                screenName = "know_sdk_announcement_screen"
                            )
                        }

                        // A successful launch only logs an analytics event, again carrying the raw
                        // JSON.
                        override fun onNuggetLaunchSuccess() {
                            KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                                this@KnowAnnouncementActivity,
                                "know_sdk_announcement_screen",
                                singleAnnouncementFeedItemData,
                                screenName = "know_sdk_announcement_screen"
                            )
                        }

                    })

                }else{
                    // Reached when the lookup has no result or the nugget is not in the user's
                    // feed; there is no error message, so no handled exception is recorded.
                    Toast.makeText(
                        this@KnowAnnouncementActivity,
                        "Failed to open selected announcement. Please try again!",
                        Toast.LENGTH_LONG
                    ).show()
                    NewRelic.recordCustomEvent(
                        "im_retails_tasks_app_custom_metrics",
                        "know_sdk_single_announcement_failure",
                        HashMap<String, Any>()
                    )
                    KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                        this@KnowAnnouncementActivity,
                        "know_sdk_single_announcement_failure",
                        singleAnnouncementFeedItemData,
                        screenName = "know_sdk_announcement_screen"
                    )
                }
            }
        } catch (e: Exception) {
            // Unlike the other failure branches, this analytics event carries an empty payload,
            // and the exception's message is forwarded to NewRelic.
            Toast.makeText(
                this@KnowAnnouncementActivity,
                "Failed to open selected announcement. Please try again!",
                Toast.LENGTH_LONG
            ).show()
            KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                this@KnowAnnouncementActivity,
                "know_sdk_single_announcement_failure",
                "",
                screenName = "know_sdk_announcement_screen"
            )
            NewRelic.recordCustomEvent(
                "im_retails_tasks_app_custom_metrics",
                "know_sdk_single_announcement_failure",
                HashMap<String, Any>()
            )
            NewRelic.recordHandledException(Exception(e.message, null))
        }
    }

    /**
     * Mirrors the back button: super is not called, so finishing and the RESULT_OK result come
     * only from these lines. setResult must run before finish for the result to reach the caller.
     */
    override fun onBackPressed() {
        KnowSDKHelper.sendKnowSDKAnalyticsEvent(
            this@KnowAnnouncementActivity,
            "announcement_back_button_press",
            "",
            "click",
            "know_sdk_announcement_list_screen"
        )
        setResult(RESULT_OK)
        finish()
    }

    companion object{
        const val REQUEST_RELOAD = 2
        /**
         * Intent extra key whose value is the announcement's NuggetObject serialized as JSON.
         */
        const val REQUEST_OPEN_SINGLE_ANNOUNCEMENT = "REQUEST_OPEN_SINGLE_ANNOUNCEMENT"
    }

    /**
     * Load-time measurement starts before super.onCreate so that layout inflation is counted; it
     * is ended in onPostCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Analytics.getInstance(AppComponent.instance).log("know_announcement_sdk_activity_load_time")
        AppMeasure.start("know_announcement_sdk_activity_load_time")
        super.onCreate(savedInstanceState)
        binding = ActivityKnowAnnouncementBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        authenticateKNOWSDK()

        // Duplicates onBackPressed, so both exits send the same event and return RESULT_OK.
        binding.backButton.setOnClickListener {
            KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                this@KnowAnnouncementActivity,
                "announcement_back_button_press",
                "",
                "click",
                "know_sdk_announcement_list_screen"
            )
            setResult(RESULT_OK)
            finish()
        }
        binding.titleText.text = getString(R.string.announcements)
    }

    /**
     * Closes the load-time measurement and logs the list-screen view; this runs right after
     * creation, usually before authentication has finished.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        AppMeasure.end("know_announcement_sdk_activity_load_time")
        KnowSDKHelper.sendKnowSDKAnalyticsEvent(
            this@KnowAnnouncementActivity,
            "know_sdk_announcement_list_screen",
            "",
            screenName = "know_sdk_announcement_list_screen"
        )
    }


    /**
     * Passes the nugget key and the current SDK user's uid to ShareActivity; fromIncident adds two
     * flags. The classification type is forwarded only when it exactly matches "general",
     * "tasklist" or "training" (case-sensitive equals); a value such as "quiz" sends no
     * classificationType extra.
     */
    override fun onShareClicked(feed: Feed, position: Int, fromIncident: Boolean) {
        val intentShare= Intent(this, ShareActivity::class.java)
            intentShare.putExtra("nuggetId",feed.getNugget().getKey())
            intentShare.putExtra("authorId",Helper.getUser().getUid())
            if(fromIncident) {
                intentShare.putExtra("showOnlyGroups",false)
                intentShare.putExtra("isFromIncidentShare",true)
            }
            if (feed.getClassificationType().equals("general")){
                intentShare.putExtra("classificationType","general")
            }else if (feed.getClassificationType().equals("tasklist")){
                intentShare.putExtra("classificationType","tasklist")
            }else if (feed.getClassificationType().equals("training")){
                intentShare.putExtra("classificationType","training")
            }
            startActivity(intentShare)
    }

    /**
     * Nothing needs to happen here when the feed reports a nugget loaded.
     */
    override fun nuggetLoaded() {
    }
}
