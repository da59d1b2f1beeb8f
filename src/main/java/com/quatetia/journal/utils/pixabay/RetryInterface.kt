/*
 * One-method callback that runs a failed request again when invoked.
 */
package com.quatetia.journal.utils.pixabay

interface RetryInterface {

    fun onRetry()
}
