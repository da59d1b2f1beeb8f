/*
 * Room DAO for the change_theme table. Reads are observed as LiveData. Inserts and deletes
 * suspend, and update runs synchronously.
 */
package com.quatetia.journal.data.dataBase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatetia.journal.data.dataBase.entity.ThemeModel

@Dao
interface ChangeThemeDao {


    @Query("select * from change_theme")
    fun getAllThemes(): LiveData<List<ThemeModel>>

    /**
     * Inserting a theme whose primary key already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addTheme(vararg themeModel: ThemeModel)

    /**
     * This call blocks, so on the main thread it relies on allowMainThreadQueries.
     */
    @Update
    fun updateTheme(themeModel: ThemeModel)


    @Delete
    suspend fun deleteTheme(themeModel: ThemeModel)
}
