/*
 * Room DAO for the mood table. All rows come as LiveData, and writes match rows by primary key.
 */
package com.quatetia.journal.data.dataBase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatetia.journal.data.dataBase.entity.Mood

@Dao
interface MoodDao {

    @Query("select * from mood")
    fun getAllMoods(): LiveData<List<Mood>>

    /**
     * REPLACE means that adding a mood with an existing id overwrites the stored mood.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addMood(vararg mood: Mood)

    /**
     * Update is not suspend and runs on the calling thread.
     */
    @Update
    fun updateMood(mood: Mood)


    @Delete
    suspend fun deleteMood(mood: Mood)
}
