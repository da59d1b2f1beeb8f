package com.quatetia.journal.base

import com.quatetia.journal.utils.pixabay.RetryInterface

interface BaseListener {

    /**
     * Called when failure occured in the api response
     */
    fun onFailure(message: String)

    /**
     * The RetryInterface lets the receiver re-run the failed request.
     */
    fun errorHandler(message: String, retry: RetryInterface)
}
