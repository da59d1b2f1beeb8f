/*
 * Room DAO for the activity table. Reads come back as LiveData, which re-emits whenever the table
 * changes. Insert and delete are suspend functions, while update blocks its caller.
 */
package com.quatetia.journal.data.dataBase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatetia.journal.data.dataBase.entity.EditAddActivity

@Dao
interface ActivityDao {

    @Query("select * from activity")
    fun getAllActivities(): LiveData<List<EditAddActivity>>

    /**
     * Any activity whose primary key already exists replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addActivity(vararg activity: EditAddActivity)

    /**
     * The row is matched by primary key, and nothing changes if no row has that key.
     */
    @Update
    fun updateActivity(activity: EditAddActivity)


    @Delete
    suspend fun deleteActivity(activity: EditAddActivity)
}
