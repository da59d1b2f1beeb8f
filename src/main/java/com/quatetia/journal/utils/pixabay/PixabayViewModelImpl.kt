/*
 * Runs one picture request off the main thread and reports the outcome through OnClientsListener.
 * With no network it reports a retryable error at once. Otherwise it launches an IO coroutine,
 * hands it to setJob, awaits the API call and moves to Main before any callback. A non-successful
 * response becomes a plain failure, a thrown exception becomes a retryable error, and a successful
 * response with a null body makes no callback.
 */
package com.quatetia.journal.utils.pixabay

import com.quatetia.journal.R
import com.quatetia.journal.utils.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PixabayViewModelImpl : BaseViewModelImpl() {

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
        // Retry callback that repeats this request; errorHandler hands it on
        val retry: RetryInterface = object : RetryInterface {
            // Runs this whole method again with the same arguments, including the network check.
            override fun onRetry() = getPixabayPictures(
                listener,
                key,
                type,
                pretty,
                page,
                searchText
            )
        }

        if (Constants.isNetworkAvailable()) {
            setJob(
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response = PixabayApiClient.getInstance()
                            .getPixabayPicturesAsync(key, type, pretty, page, searchText).await()
                        // Callbacks set LiveData values, so they must run on the main thread.
                        withContext(Dispatchers.Main) {
                            if (response.isSuccessful) {
                                // A null body makes no callback, so the screen stays in Loading.
                                response.body()?.let { listener.onSuccess(it) }
                            } else {
                                // Non-successful HTTP response: plain failure, no retry offered.
                                listener.onFailure(Constants.context.getString(R.string.error_in_api))
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception is logged and then offered to the listener as retryable.
                        Timber.d("exception ---" + e.message)
                        withContext(Dispatchers.Main) {
                            listener.errorHandler(
                                Constants.context.getString(R.string.error_in_api),
                                retry
                            )
                        }
                    }
                }
            )
        } else {
            // No network: reported on the caller's thread without starting a request.
            listener.errorHandler(Constants.context.getString(R.string.error_internet), retry)
        }
    }
}
