/*
 * Fetches the quotes list from the API and reports the outcome to a listener. When the network
 * check passes, a coroutine on the IO dispatcher awaits the request. It then switches to Main to
 * call onSuccess with the body, or onFailure on a non-success status. Any exception becomes an
 * errorHandler call carrying a retry object. With no network, errorHandler is called at once on
 * the caller's thread. The retry object re-runs the same call with the same listener and
 * arguments.
 */
package com.quatetia.journal.viewModel

import com.quatetia.journal.R
import com.quatetia.journal.api.ApiClient
import com.quatetia.journal.base.BaseListener
import com.quatetia.journal.base.BaseViewModelImpl
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.Encrypt
import com.quatetia.journal.utils.pixabay.RetryInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class QuotesListViewModelImpl: BaseViewModelImpl()  {

    /* On Client List Listener */
    interface OnClientsListener: BaseListener {
        fun onSuccess(response: ResponseListData)
    }
    fun getQuotesList(listener: OnClientsListener, vAuth: String?,timeStamp: String) {
        // Captures the original listener and arguments so that a retry repeats this exact request.
        val retry = object: RetryInterface{
            override fun onRetry() {
                getQuotesList(listener,vAuth,timeStamp)
            }

        }
        if (Constants.isNetworkAvailable()) {
            setJob(CoroutineScope(Dispatchers.IO).launch {
                try {
                    val request = ApiClient.getInstance().getQuotesListAsync(
                        Encrypt.nonce, Encrypt.tokenNonceAndTimeStamp, vAuth,
                        Encrypt.timestamp.toString(),Encrypt.timestamp.toInt())
                    val response = request.await()
                    withContext(Dispatchers.Main) {
                        if (response.isSuccessful){
                            response.body()?.let { listener.onSuccess(it) }
                        }
                        else
                            listener.onFailure(Constants.context.getString(R.string.error_in_api))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.d("exception ---" + e.message)
                    // Switching to Main before the callback lets the listener set LiveData values
                    // directly.
                    withContext(Dispatchers.Main) { listener.errorHandler(Constants.context.getString(R.string.error_in_api),retry) }
                }
            })
        } else  listener.errorHandler(Constants.context.getString(R.string.error_internet),retry)
    }
}
