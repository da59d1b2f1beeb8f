package com.quatetia.journal.utils.pixabay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PixabayViewModel(private val pixabayViewModel: PixabayViewModelImpl) : ViewModel(),
    PixabayViewModelImpl.OnClientsListener {

    fun getPixabayPictures(page: Int, searchText: String? = null) {
    }

    override fun onSuccess(
        pixabayPictures: PixabayPictures
    ) {

    }

    override fun onFailure(message: String) {

    }

    override fun errorHandler(message: String, retry: RetryInterface) {

    }

    /**
     * Runs only when the owner is finished for good, not on rotation. That is when the request
     * helper is released.
     */
    override fun onCleared() {

        super.onCleared()
        pixabayViewModel.destroy()
    }

    /**
     * Needed because the ViewModel takes a constructor argument. The cast holds only when
     * PixabayViewModel is the class requested.
     */
    class PixabayViewModelFactory(private val pixabayViewModel: PixabayViewModelImpl) :
        ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {

            return PixabayViewModel(pixabayViewModel) as T
        }
    }
}
