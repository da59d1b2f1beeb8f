/*
 * Exposes stored quotes to the UI: construction builds a QuotesRepository over the app database's
 * quote DAO, reads pass its LiveData straight through, and writes run as coroutines in
 * viewModelScope.
 */
package com.quatetia.journal.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.repository.QuotesRepository
import kotlinx.coroutines.launch

class QuotesViewModel(app: Application) : AndroidViewModel(app) {

    private val quoteRepo: QuotesRepository

    init {
        // The !! throws NullPointerException during construction if getDataBase returns null.
        val dataBase = AppDatabase.getDataBase(app)!!
        val dao = dataBase.quoteDao()
        quoteRepo = QuotesRepository(dao)
    }

    fun getAllQuotes() : LiveData<List<QuoteEntity>> {
        return quoteRepo.allQuotes
    }

    /**
     * Returns the Job at once; clearing the ViewModel cancels an unfinished write.
     */
    fun addQuote(quote: QuoteEntity) = viewModelScope.launch {
        quoteRepo.addQuote(quote)
    }

    fun updateQuote(quote: QuoteEntity) = viewModelScope.launch {
        quoteRepo.updateQuote(quote)
    }

    fun deleteQuote(quote: QuoteEntity) = viewModelScope.launch {
        quoteRepo.deleteQuote(quote)
    }

}
