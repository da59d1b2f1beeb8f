/*
 * Forwards activity reads and writes straight to the DAO, with the full list exposed as observable
 * data.
 */
package com.quatetia.journal.repository

import androidx.lifecycle.LiveData

import com.quatetia.journal.data.dataBase.dao.ActivityDao
import com.quatetia.journal.data.dataBase.entity.EditAddActivity

class EditActivityRepository(private val activityDao: ActivityDao) {
    val allActivities: LiveData<List<EditAddActivity>> get() = activityDao.getAllActivities()

    suspend fun addActivity(activity: EditAddActivity){
        activityDao.addActivity(activity)
    }

    /**
     * Unlike add and delete, this is not a suspend function, so callers need no coroutine to
     * invoke it.
     */
    fun updateActivity(activity: EditAddActivity){
        activityDao.updateActivity(activity)
    }

    suspend fun deleteActivity(activity: EditAddActivity){
        activityDao.deleteActivity(activity)
    }
}
