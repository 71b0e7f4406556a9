/*
 * Forwards each onboarding request to an OnboardingRepository it owns, and defines the callback
 * interfaces that carry results back. Calls return at once, and outcomes arrive later through
 * OnboardingListener, or through OnboardingPayloadListener for payload reads.
 */
package com.renrirel.knownuggetssdk.onboarding

import android.content.Context
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.NuggetId

class OnboardingManager
{

    // Created with the manager, so the database handles that the repository fills on first use
    // last as long as this instance.
    private val repository = OnboardingRepository()

    interface OnboardingListener {
        fun onNuggetFetched(nugget: Nugget)
        fun onNuggetIdFetched(nuggetId: NuggetId)
        fun onProgressUpdated(date:String)
        // Any argument may be null; the repository passes four nulls both when no progress exists
        // and when the read is cancelled.
        fun onProgressFetched(pattern: String?, date: String?, language: String?,status:String?)
        fun onNuggetFetchFailure()
    }

    interface OnboardingPayloadListener {
        fun onNuggetPayloadSuccess(payload: HashMap<*, *>)
        fun onNuggetFetchFailure()
    }

    fun fetchNugget(
        nuggetID: NuggetId,
        context: Context,
        onBoardingListener: OnboardingListener
    ) {
        repository.fetchNugget(nuggetID,context,onBoardingListener)
    }

    fun saveProgress(nuggetID: NuggetId,context: Context,pattern: String,language: String?,onBoardingListener: OnboardingListener)
    {
        repository.saveProgress(nuggetID,context,pattern=pattern,language = language,onBoardingListener)
    }

    fun fetchNuggetIdByAlias(aliasID: String, context: Context, onBoardingListener: OnboardingListener) {
        repository.fetchNuggetIdByAlias(aliasID,context,onBoardingListener)
    }



    fun fetchProgress(nuggetID: NuggetId,context: Context,onBoardingListener: OnboardingListener)
    {
        // Throws before any read if nuggetID.nuggetID is null; type is not needed here because
        // progress is keyed by id alone.
        repository.fetchProgress(nuggetID.nuggetID!!,context,onBoardingListener)
    }

}
