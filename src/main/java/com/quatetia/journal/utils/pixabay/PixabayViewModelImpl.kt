package com.quatetia.journal.utils.pixabay

class PixabayViewModelImpl : BaseViewModelImpl() {

    /**
     * Adds the success callback to the failure callbacks from BaseListener.
     */
    interface OnClientsListener : BaseListener {

        fun onSuccess(pixabayPictures: PixabayPictures)
    }

    fun getPixabayPictures(
        listener: OnClientsListener,
        key: String,
        type: String,
        pretty: Boolean,
        page: Int,
        searchText: String?
    ) {
        // Retry callback that repeats this request; it is created but not handed on
        object : RetryInterface {
            /**
             * Repeats the call with the same arguments, so the same page and search text are
             * fetched again.
             */
            override fun onRetry() = getPixabayPictures(
                listener,
                key,
                type,
                pretty,
                page,
                searchText
            )
        }
    }
}
