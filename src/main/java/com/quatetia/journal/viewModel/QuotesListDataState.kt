/*
 * Models a quote-list load result as success with data, failure with a message, or a retryable
 * failure.
 */
package com.quatetia.journal.viewModel

import com.quatetia.journal.utils.pixabay.RetryInterface

sealed class QuotesListDataState {
    class SuccessList(var quotesList: ResponseListData) : QuotesListDataState()
    class FailureList(var message: String) : QuotesListDataState()
    class RetryList(var message: String, var retry: RetryInterface) : QuotesListDataState()

}
