/*
 * Room DAO for note_table. It lists the notes by id ascending as LiveData, which re-queries
 * whenever the table changes.
 */
package com.quatetia.journal.data.dataBase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatetia.journal.data.dataBase.entity.Note

@Dao
interface NoteDao {

    @Query("select * from note_table order by id ASC")
    fun getAllNotes(): LiveData<List<Note>>

    /**
     * Inserting a note with an existing primary key replaces that note. Several notes can be
     * passed at once.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addNote(vararg note: Note)

    @Update
    fun updateNote(note: Note)

    /**
     * The row is matched by primary key only.
     */
    @Delete
    suspend fun deleteNote(note: Note)
}
