package formresponses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The searched responses of one form as paging data, and the search that refills them. */
class ResponsesViewModel(private val repository: FormsRepository) : ViewModel() {

    val responsesPagingData: Flow<PagingData<ResponsesForm>> = repository.responsesFlow
        .map { PagingData.from(it) }
        .cachedIn(viewModelScope)

    fun searchResponses(
        formId: String?, startDate: Long?, endDate: Long?, locationIds: List<*>?,
        reportFilter: String?, pageType: String?, query: String?
    ) = repository.searchResponses(formId, startDate, endDate, locationIds, reportFilter, pageType, query)
}
