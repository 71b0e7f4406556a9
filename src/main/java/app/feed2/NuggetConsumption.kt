package app.feed2

import android.content.Context
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.utils.GamificationNotifier
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper

/**
 * Records acknowledgement and consumption of a nugget and shows the
 * consumption toast for nuggets that carry a classification type.
 */
object NuggetConsumption {

    /** Acknowledges the nugget: records the user's agreement with it. */
    fun acknowledge(context: Context, nugget: Nugget) {
        Helper.recordAcknowledge(context, nugget)
    }

    /** Consumes the nugget: records the consumption event, shows the
     * consumption toast when the nugget has classification data, and
     * removes the consumed nugget from the blocking nuggets. */
    fun consume(context: Context, nugget: Nugget) {
        // The consumption event is recorded before the toast so a toast failure cannot lose the
        // event.
        Helper.recordConsumptionEvent(context, nugget)

        showToast(context, nugget)

        // Drop the consumed nugget from the pending blocking nuggets.
        BlockingNuggetFbHelper.removeConsumedBlockingNuggets(context, nugget.key)
    }

    private fun showToast(context: Context, nugget: Nugget) {
        try {
            // A null or empty classification type skips the toast entirely; any exception from
            // building or showing it is printed and swallowed so consumption recording and
            // blocking-nugget removal still run.
            if (nugget.classificationType == null || nugget.classificationType.isEmpty()) return
            GamificationNotifier.showGamificationReward(context, nugget, "toast",
                    context.getString(ResourceIds.consumedToastMessage), "consumed") {
                onConsumedToast()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Callback after the consumption toast; intentionally does nothing. */
    private fun onConsumedToast() {
    }
}
