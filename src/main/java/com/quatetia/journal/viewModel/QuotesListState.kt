/*
 * Closed set of quote-list outcomes: a loaded response, a failure message, or a message plus a
 * retry callback.
 */
package com.quatetia.journal.viewModel

import com.quatetia.journal.utils.pixabay.RetryInterface

/* State Of Quotes List */
sealed class QuotesListState{
    class Success(var quotesList: GenericResponse): QuotesListState()
    class Failure(var message:String):QuotesListState()
    class Retry(var message: String,var retry: RetryInterface): QuotesListState()
}
