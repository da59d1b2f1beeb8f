/*
 * Serves reminders to the UI: a ReminderRepository is built once over the database's reminder DAO,
 * its LiveData list is passed straight through, and each write launches a coroutine in
 * viewModelScope.
 */
package com.quatetia.journal.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Reminder
import com.quatetia.journal.repository.ReminderRepository
import kotlinx.coroutines.launch

class ReminderViewModel (application: Application) : AndroidViewModel(application) {

    private val repository: ReminderRepository

    init {
        // Fails construction with NullPointerException if no database is returned.
        val dataBase = AppDatabase.getDataBase(application)!!
        val dao = dataBase.reminderDao()
        repository = ReminderRepository(dao)
    }

    fun getAllReminders(): LiveData<List<Reminder>> = repository.allReminders

    /**
     * Callers get the Job immediately; the write stops if the ViewModel is cleared first.
     */
    fun addReminder(reminder: Reminder) = viewModelScope.launch {
        repository.addReminder(reminder)
    }
    fun updateReminder(reminder: Reminder) = viewModelScope.launch {
        repository.updateReminder(reminder)
    }
    fun deleteReminder(reminder: Reminder) = viewModelScope.launch {
        repository.deleteReminder(reminder)
    }

}
