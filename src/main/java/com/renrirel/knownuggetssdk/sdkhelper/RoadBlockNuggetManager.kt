/*
 * Checks whether blocking nuggets exist for an authenticated user. If any do, it opens
 * `BlockingNuggetActivity` with the caller's flag and keeps the caller's callback in companion
 * state, where `getCallback` can later return it. An unauthenticated user gets
 * `onRoadBlockNuggetFailed` at once, without any lookup.
 */
package com.renrirel.knownuggetssdk.sdkhelper

import android.content.Context
import android.content.Intent
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK.RoadBlockNuggetCallback
import com.renrirel.knownuggetssdk.activities.BlockingNuggetActivity
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper
import com.newrelic.agent.android.instrumentation.LogInstrumentation

abstract class RoadBlockNuggetManager() {
    companion object {

        /**
         * This is shared across all checks. It is set only when the activity is launched, a later
         * launch overwrites it, and nothing here clears it.
         */
        var roadBlockCallback: RoadBlockNuggetCallback? = null

        fun getCallback(): RoadBlockNuggetCallback? {
            return roadBlockCallback
        }

        fun checkBlockingNuggets(
            context: Context,
            extraFlag: Boolean,
            callback: RoadBlockNuggetCallback?
        ) {
            if (!Helper.isAuthenticated(context)) {
                callback?.onRoadBlockNuggetFailed()
                return
            }
            BlockingNuggetFbHelper.isBlockingNuggetAvailable(
                context,
                RoadBlockListener(context, extraFlag, callback)
            )
        }

        class RoadBlockListener(
            private val context: Context,
            private val extraFlag: Boolean,
            private val listenerCallback: RoadBlockNuggetCallback?
        ) : BlockingNuggetFbHelper.BlockingNuggetsListener {
            override fun onBlockingNuggetDataReceived(nuggetList: ArrayList<Nugget>) {
                if (nuggetList.size > 0) {
                    LogInstrumentation.d("blockingNuggets", "received called")
                    val roadBlockingIntent = Intent(context, BlockingNuggetActivity::class.java)
                    roadBlockingIntent.putExtra(
                        BlockingNuggetActivity.getExtraKey(),
                        extraFlag
                    )
                    context.startActivity(roadBlockingIntent)
                    // The callback is stored only on the branch that starts the activity. A check
                    // that finds nothing leaves the previous value in place.
                    roadBlockCallback = listenerCallback
                }
                // This is reported even for an empty list, so the caller receives 0 when no
                // blocking nugget exists.
                listenerCallback?.onRoadBlockNuggetPresent(nuggetList.size)
            }

            override fun onFailed() {
                listenerCallback?.onRoadBlockNuggetFailed()
            }

            /**
             * Removal events are ignored here and leave both the stored callback and any open
             * activity unchanged.
             */
            override fun onBlockingNuggetRemoved(map: HashMap<String, Any>?) {
            }
        }
    }
}
