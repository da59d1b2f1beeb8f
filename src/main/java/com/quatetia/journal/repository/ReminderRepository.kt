/*
 * Forwards reminder reads and writes to the DAO, exposing all reminders as observable data.
 */
package com.quatetia.journal.repository

import androidx.lifecycle.LiveData

import com.quatetia.journal.data.dataBase.dao.ReminderDao
import com.quatetia.journal.data.dataBase.entity.Reminder

class ReminderRepository(private val reminderDao: ReminderDao) {

    /**
     * The getter asks the DAO anew on each read.
     */
    val allReminders: LiveData<List<Reminder>> get() = reminderDao.getAllReminders()

    suspend fun addReminder(reminder: Reminder){
        reminderDao.addReminder(reminder)
    }

    /**
     * Not a suspend function, unlike add and delete.
     */
    fun updateReminder(reminder: Reminder){
        reminderDao.updateReminder(reminder)
    }

    suspend fun deleteReminder(reminder: Reminder){
        reminderDao.deleteReminder(reminder)
    }
}
