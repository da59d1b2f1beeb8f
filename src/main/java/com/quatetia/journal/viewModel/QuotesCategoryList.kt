/*
 * Holds one quote category, its order value and its quotes.
 */
package com.quatetia.journal.viewModel

data class QuotesCategoryList(
    var iCategoryId: Int? = 0,
    var vCategoryName: String? = null,
    var iOrderNo: String? = null,
    var quotesList: ArrayList<QuotesList>? = null
)
