package formresponses

import android.content.Context
import app.filter.FilterManager
import com.google.gson.Gson
import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Form-response search for ResponsesFormsListActivity: one filter request (RPC/filter, through
 * FilterManager) with what the filter sheet chose; each result map becomes a ResponsesForm.
 */
class FormsRepository(private val context: Context) {

    private val results = MutableStateFlow<List<ResponsesForm>>(emptyList())

    val responsesFlow: Flow<List<ResponsesForm>>
        get() = results

    /** The arguments are what FilterView hands on: form id, day range, location ids, report filter, page type, search text. */
    fun searchResponses(
        formId: String?, startDate: Long?, endDate: Long?, locationIds: List<*>?,
        reportFilter: String?, pageType: String?, query: String?
    ) {
        FilterManager.sendFilterRequest(
            context, formId, startDate ?: 0L, endDate ?: 0L,
            locationIds?.map { it as String? } ?: ArrayList(), reportFilter ?: "", pageType ?: "",
            query = query ?: "",
            filterDataListener = object : FilterManager.FilterDataListener {
                override fun onFilteredDataReceived(data: ArrayList<Any>?) {
                    val gson = Gson()
                    results.value = data?.map { gson.fromJson(gson.toJsonTree(it), ResponsesForm::class.java) } ?: emptyList()
                }

                override fun onFilteredDataCancelled() {
                }
            })
    }
}
