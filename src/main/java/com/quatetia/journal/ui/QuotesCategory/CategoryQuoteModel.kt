/*
 * Holds one category's name, its selection flag and its quotes.
 */
package com.quatetia.journal.ui.quotesCategory

import com.quatetia.journal.data.dataBase.entity.QuoteEntity

data class CategoryQuoteModel(
    val category: String,
    var isSelected:Boolean = false,
    var quotesList: ArrayList<QuoteEntity>  = ArrayList()
)
