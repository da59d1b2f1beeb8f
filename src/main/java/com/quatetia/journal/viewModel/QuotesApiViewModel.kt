/*
 * Turns callbacks from a QuotesApiViewModelImpl into ScreenState values on a LiveData that the UI
 * observes. guestSignUp first posts Loading and then hands this object to the implementation as
 * its listener. onSuccess, errorHandler and onFailure then replace that state with a rendered
 * Success, Retry or Failure state. The factory injects the implementation, and onCleared calls its
 * destroy.
 */
package com.quatetia.journal.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quatetia.journal.base.ScreenState
import com.quatetia.journal.utils.pixabay.RetryInterface

class QuotesApiViewModel(private val quotesViewModel: QuotesApiViewModelImpl) : ViewModel(),
    QuotesApiViewModelImpl.OnClientsListener {

    private val quotesListState =
        MutableLiveData<ScreenState<QuotesListState>>()
    val browseState: LiveData<ScreenState<QuotesListState>>
        get() = quotesListState

    fun guestSignUp(token: String) {
        // This uses value rather than postValue, so this call and the callbacks must run on the
        // main thread.
        quotesListState.value = ScreenState.Loading
        quotesViewModel.guestSignUp(this, token)
    }

    override fun onSuccess(genericResponse: GenericResponse) {
        quotesListState.value = ScreenState.Render(QuotesListState.Success(genericResponse))
    }

    override fun errorHandler(message: String, retry: RetryInterface) {
        quotesListState.value = ScreenState.Render(QuotesListState.Retry(message, retry))
    }

    override fun onFailure(message: String) {
        quotesListState.value = ScreenState.Render(QuotesListState.Failure(message))
    }

    override fun onCleared() {
        super.onCleared()
        quotesViewModel.destroy()
    }

    class QuotesViewModelFactory(
        private val quotesViewModel: QuotesApiViewModelImpl
    ) : ViewModelProvider.NewInstanceFactory() {
        override
        fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked, so this returns a QuotesApiViewModel whatever modelClass is
            // requested.
            return QuotesApiViewModel(quotesViewModel) as T
        }
    }
}
