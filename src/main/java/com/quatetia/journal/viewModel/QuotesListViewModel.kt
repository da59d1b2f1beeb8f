/*
 * Connects the quotes loader to the UI through one LiveData stream. getQuotesList sets Loading,
 * then passes itself as the listener to the injected loader. The loader's success, retryable-error
 * and failure callbacks each replace the value with a Render wrapping the matching
 * QuotesListDataState. Values are set directly, so those callbacks must arrive on the main thread.
 * Clearing the ViewModel calls destroy on the loader, and the nested factory builds instances
 * around one supplied loader.
 */
package com.quatetia.journal.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.quatetia.journal.base.ScreenState
import com.quatetia.journal.utils.pixabay.RetryInterface

class QuotesListViewModel(private val quotesViewModel: QuotesListViewModelImpl) : ViewModel(), QuotesListViewModelImpl.OnClientsListener {
    private val quotesListState = MutableLiveData<ScreenState<QuotesListDataState>>()
    /**
     * Only this class writes the state; observers get it through this read-only view.
     */
    val browseState: LiveData<ScreenState<QuotesListDataState>>
        get() = quotesListState

    /* Get Quotes List*/
    fun getQuotesList(vAuth: String?,timeStamp: String) {
        quotesListState.value = ScreenState.Loading
        quotesViewModel.getQuotesList(this, vAuth,timeStamp)
    }

    /* On Clients Listener */
    override fun onSuccess(genericListResponse: ResponseListData) {
        quotesListState.value = ScreenState.Render(QuotesListDataState.SuccessList(genericListResponse))
    }

    override fun errorHandler(message: String, retry: RetryInterface) {
        quotesListState.value = ScreenState.Render(QuotesListDataState.RetryList(message,retry))
    }

    override fun onFailure(message: String) {
        quotesListState.value = ScreenState.Render(QuotesListDataState.FailureList(message))
    }

    override fun onCleared() {
        super.onCleared()
        quotesViewModel.destroy()
    }

    @Suppress("UNCHECKED_CAST")
    class QuotesListViewModelFactory(private val quotesViewModel: QuotesListViewModelImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and returns this type for any request.
            return QuotesListViewModel(quotesViewModel) as T
        }
    }
}
