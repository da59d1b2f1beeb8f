/*
 * Gives the UI mood records through a repository built once, in init, from the app database. Reads
 * are repository LiveData; add, update and delete each launch their repository call in
 * viewModelScope, so unfinished writes are cancelled when the ViewModel is cleared.
 */
package com.quatetia.journal.ui.note.mood

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.repository.MoodRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MoodViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: MoodRepository

    init {
        val dataBase = AppDatabase.getDataBase(application)
        val moodDao = dataBase!!.moodDao()
        repository = MoodRepository(moodDao)
    }

    fun getAllMoods(): LiveData<List<Mood>> = repository.allMoods

    /**
     * Callers may join or cancel the returned Job.
     */
    fun addMood(mood: Mood): Job {
        return viewModelScope.launch {
            repository.addMood(mood)
        }
    }

    fun updateMood(mood: Mood): Job {
        return viewModelScope.launch {
            repository.updateMood(mood)
        }
    }

    fun deleteMood(mood: Mood): Job {
        return viewModelScope.launch {
            repository.deleteMood(mood)
        }
    }
}
