/*
 * Room DAO for the reminder table. All reminders are returned as observable LiveData, and rows are
 * inserted, updated or deleted by primary key.
 */
package com.quatetia.journal.data.dataBase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatetia.journal.data.dataBase.entity.Reminder

@Dao
interface ReminderDao {

    @Query("select * from reminder")
    fun getAllReminders(): LiveData<List<Reminder>>

    /**
     * Adding a reminder whose key exists replaces it. Each vararg element becomes its own row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addReminder(vararg reminder: Reminder)

    /**
     * Update is synchronous and blocks the calling thread.
     */
    @Update
    fun updateReminder(reminder: Reminder)


    @Delete
    suspend fun deleteReminder(reminder: Reminder)
}
