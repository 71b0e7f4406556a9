package formresponses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ResponsesViewModelFactory(private val repository: FormsRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ResponsesViewModel(repository) as T
}
