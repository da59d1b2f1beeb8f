/*
 * Gives the UI the repository's note list as LiveData and sends add, update and delete to a
 * repository wrapping the note DAO, each in a coroutine in viewModelScope that is cancelled when
 * the view model is cleared.
 */
package com.quatetia.journal.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.repository.NotesRepository
import kotlinx.coroutines.launch

class NotesViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: NotesRepository

    init {
        // The !! throws if getDataBase returns null, so construction fails.
        val noteDao = AppDatabase.getDataBase(application)!!.noteDao()
        repository = NotesRepository(noteDao)
    }

    fun getAllNotes(): LiveData<List<Note>> {
        // Returns the repository's LiveData, which callers observe rather than read as a snapshot.
        return repository.allNotes
    }

    fun addNote(note: Note) =
            viewModelScope.launch {
                repository.addNote(note)
            }

    fun updateNote(note: Note) =
            viewModelScope.launch {
                repository.updateNote(note)
            }

    fun deleteNote(note: Note) =
            viewModelScope.launch {
                repository.deleteNote(note)
            }

}
