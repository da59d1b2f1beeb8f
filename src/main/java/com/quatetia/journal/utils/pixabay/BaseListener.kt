/*
 * Error callbacks: a plain failure message, or a message with a retry action.
 */
package com.quatetia.journal.utils.pixabay

interface BaseListener {

    fun onFailure(message: String)

    fun errorHandler(message: String, retry: RetryInterface)
}
