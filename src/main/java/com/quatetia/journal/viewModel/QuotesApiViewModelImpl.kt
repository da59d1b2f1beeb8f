/*
 * Sends a guest sign-up request to the API on an IO coroutine and reports the result to a listener
 * on the main thread. The request carries a fresh nonce and timestamp, the caller's token, the
 * device's Android ID and fixed values. The launched job is passed to setJob from the base view
 * model. A successful response hands its body to onSuccess, and a non-success status goes to
 * onFailure. An exception or a missing network goes to errorHandler with a retry callback that
 * calls guestSignUp again with the same listener and token.
 */
package com.quatetia.journal.viewModel

import android.provider.Settings
import com.quatetia.journal.R
import com.quatetia.journal.api.ApiClient
import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.base.BaseListener
import com.quatetia.journal.base.BaseViewModelImpl
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.Encrypt
import com.quatetia.journal.utils.pixabay.RetryInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber

class QuotesApiViewModelImpl : BaseViewModelImpl() {

    /**
     * Read once, when the view model is constructed, so BaseApp.context must already be set by
     * then.
     */
    var androidId: String = Settings.Secure.getString(
        BaseApp.context.contentResolver, Settings.Secure.ANDROID_ID
    )

    /**
     * Only onSuccess is declared here; the onFailure and errorHandler callbacks used below come
     * from BaseListener.
     */
    interface OnClientsListener : BaseListener {
        fun onSuccess(response: GenericResponse)
    }

    fun guestSignUp(listener: OnClientsListener, token: String) {

        // Retry runs the whole sign-up again with the same token, nonce and timestamp.
        val retry: RetryInterface = object : RetryInterface {
            override fun onRetry() {
                guestSignUp(listener, token)
            }
        }

        // When offline, no coroutine is launched and errorHandler runs at once on the calling
        // thread.
        if (Constants.isNetworkAvailable()) {
            setJob(
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val request: Deferred<Response<GenericResponse>> =
                            ApiClient.getInstance().guestSignUpAsync(
                                Encrypt.getNonce(),
                                Encrypt.getTimestamp().toString(),
                                token,
                                "",
                                "",
                                androidId,
                                "1",
                                "1"
                            )

                        val response = request.await()

                        // Listener callbacks are switched to the main thread so callers can touch
                        // UI from them.
                        withContext(Dispatchers.Main) {
                            if (response.isSuccessful) {
                                // If a successful response has a null body, no listener callback
                                // is invoked at all.
                                response.body()?.let { listener.onSuccess(it) }
                            } else {
                                // A non-success HTTP status reports the generic API error without
                                // offering a retry.
                                val error =
                                    Constants.context.getString(R.string.error_in_api)
                                listener.onFailure(error)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Timber.d("exception ---" + e.message)
                        withContext(Dispatchers.Main) {
                            // Any exception from building the request or awaiting it ends here,
                            // with the generic API error plus the retry callback.
                            listener.errorHandler(
                                Constants.context.getString(R.string.error_in_api),
                                retry
                            )
                        }
                    }

                }
            )
        } else {
            listener.errorHandler(
                Constants.context.getString(R.string.error_internet),
                retry
            )
        }
    }

}
