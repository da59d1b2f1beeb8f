/*
 * Room DAO for quote_table. It returns every quote as LiveData, shuffled by SQLite.
 */
package com.quatetia.journal.data.dataBase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatetia.journal.data.dataBase.entity.QuoteEntity

@Dao
interface QuoteDao {

    /**
     * RANDOM() is evaluated again on each run of the query, so every change to the table gives
     * observers a freshly shuffled order.
     */
    @Query("select * from quote_table ORDER BY RANDOM()")
    fun getAllQuotes(): LiveData<List<QuoteEntity>>

    /**
     * REPLACE overwrites a quote whose primary key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addQuote(vararg quote: QuoteEntity)

    @Update
    fun updateQuote(quote: QuoteEntity)

    @Delete
    suspend fun deleteQuote(quote: QuoteEntity)
}
