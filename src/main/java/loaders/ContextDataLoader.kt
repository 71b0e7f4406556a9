/*
 * load starts both OrgConfigCache reads at once and returns a task that completes when both have
 * completed, faulting if either faults.
 */
package loaders

import android.content.Context
import app.config.OrgConfigCache
import bolts.Task

/**
 * Loads the organisation's context lists that the form list filters by (divisions and
 * sub-divisions) into OrgConfigCache once the active location is known.
 */
class ContextDataLoader {
    companion object {
        fun load(context: Context): Task<Void> =
            Task.whenAll(listOf(OrgConfigCache.getConfigDivisions(context), OrgConfigCache.getConfigSubDivisions(context)))
    }
}
