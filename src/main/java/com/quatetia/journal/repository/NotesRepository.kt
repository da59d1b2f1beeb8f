/*
 * Forwards note queries and changes to the DAO; the add, update and delete calls all suspend, so
 * they must run in a coroutine.
 */
package com.quatetia.journal.repository

import androidx.lifecycle.LiveData

import com.quatetia.journal.data.dataBase.dao.NoteDao
import com.quatetia.journal.data.dataBase.entity.Note

class NotesRepository(private val noteDao: NoteDao) {
    /**
     * Re-queried from the DAO on each read.
     */
    val allNotes: LiveData<List<Note>> get() = noteDao.getAllNotes()

    suspend fun addNote(note: Note){
        noteDao.addNote(note)
    }

    suspend fun updateNote(note: Note){
        noteDao.updateNote(note)
    }

    suspend fun deleteNote(note: Note){
        noteDao.deleteNote(note)
    }
}
