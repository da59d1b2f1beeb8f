/*
 * Room DAO for tag_table. All tags are returned as LiveData, and writes address rows by primary
 * key.
 */
package com.quatetia.journal.data.dataBase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatetia.journal.data.dataBase.entity.TagEntity

@Dao
interface TagDao {

    @Query("select * from tag_table")
    fun getAllTags(): LiveData<List<TagEntity>>

    /**
     * A tag with an existing primary key replaces the stored tag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addTag(vararg tag: TagEntity)

    @Update
    fun updateTag(tag: TagEntity)

    /**
     * Delete suspends, and nothing is removed if no row matches the key.
     */
    @Delete
    suspend fun deleteTag(tag: TagEntity)
}
