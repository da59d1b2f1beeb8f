/*
 * Holds a single quote's id, name and favourite flag, all nullable.
 */
package com.quatetia.journal.viewModel

data class QuotesList(
    var iQuotesId: Int? = 0,
    var vQuotesName: String? = null,
    var isFavourite: String? = null
)
