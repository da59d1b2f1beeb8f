/*
 * Links the screen to the request helper. Each request first publishes Loading, and the callbacks
 * from PixabayViewModelImpl then publish a Render that wraps Success, Failure or Retry. The
 * activity observes browseState, a read-only view of the same LiveData. Clearing the ViewModel
 * destroys the helper.
 */
package com.quatetia.journal.utils.pixabay

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quatetia.journal.base.ScreenState

class PixabayViewModel(private val pixabayViewModelImpl: PixabayViewModelImpl) : ViewModel(),
    PixabayViewModelImpl.OnClientsListener {

    private val pixabayState = MutableLiveData<ScreenState<PixabayState>>()
    val browseState: LiveData<ScreenState<PixabayState>>
        get() = pixabayState

    /**
     * Always asks for photos with the pretty flag on and the key from PixabayApiClient; searchText
     * is null by default.
     */
    fun getPixabayPictures(page: Int, searchText: String? = null) {
        // Set at once on the main thread; the scroll listener reads it to hold back further page
        // requests until a result renders.
        pixabayState.value = ScreenState.Loading
        pixabayViewModelImpl.getPixabayPictures(
            this, PixabayApiClient.getKey(), "photo", true, page, searchText
        )
    }

    /**
     * Called on the main thread, which setting value requires.
     */
    override fun onSuccess(
        pixabayPictures: PixabayPictures
    ) {
        pixabayState.value = ScreenState.Render(PixabayState.Success(pixabayPictures))
    }

    override fun onFailure(message: String) {
        pixabayState.value = ScreenState.Render(PixabayState.Failure(message))
    }

    /**
     * Passes the retry action through to the screen inside the state.
     */
    override fun errorHandler(message: String, retry: RetryInterface) {
        pixabayState.value = ScreenState.Render(PixabayState.Retry(message, retry))
    }

    override fun onCleared() {

        super.onCleared()
        pixabayViewModelImpl.destroy()
    }

    class PixabayViewModelFactory(private val pixabayViewModelImpl: PixabayViewModelImpl) :
        ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            // Unchecked cast: the factory returns this ViewModel whatever class is asked for.
            return PixabayViewModel(pixabayViewModelImpl) as T
        }
    }
}
