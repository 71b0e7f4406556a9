package filterstate

import androidx.core.util.Pair
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation
import com.renrirel.knownuggetssdk.modelClasses.TaskFilterSelection

/**
 * The filter sheet's choices kept while the app runs: the last applied ones, and per list type
 * (issue type) the ones that reopening the sheet on that list restores.
 */
object FilterState {
    var selectedId: String? = null
    var location: ConfigLocation? = null
    var dateRange: Pair<Long, Long>? = null
    var searchText: String? = null
    var source: TaskFilterSelection? = null
    var sort: TaskFilterSelection? = null
    var statusFilter: String? = null

    val selectedIdMap = HashMap<String, String?>()
    val locationMap = HashMap<String, ConfigLocation?>()
    val dateRangeMap = HashMap<String, Pair<Long, Long>?>()
    val reportFilterMap = HashMap<String, String>()
}
