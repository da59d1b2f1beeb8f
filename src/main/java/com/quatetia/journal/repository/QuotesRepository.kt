/*
 * Forwards quote reads and writes to the DAO; the list is observable and every change is a suspend
 * call needing a coroutine.
 */
package com.quatetia.journal.repository

import androidx.lifecycle.LiveData

import com.quatetia.journal.data.dataBase.dao.QuoteDao
import com.quatetia.journal.data.dataBase.entity.QuoteEntity

class QuotesRepository(private val dao: QuoteDao) {
    /**
     * Each read calls the DAO again.
     */
    val allQuotes: LiveData<List<QuoteEntity>> get() = dao.getAllQuotes()

    suspend fun addQuote(quote: QuoteEntity){
        dao.addQuote(quote)
    }

    suspend fun updateQuote(quote: QuoteEntity){
        dao.updateQuote(quote)
    }

    suspend fun deleteQuote(quote: QuoteEntity){
        dao.deleteQuote(quote)
    }
}
