/*
 * Opens the app database, wraps its activity DAO in an EditActivityRepository, and exposes that
 * repository's live activity list together with add, update and delete calls. Each write runs in a
 * coroutine on viewModelScope and returns its Job, so unfinished writes are cancelled when the
 * view model is cleared.
 */
package com.quatetia.journal.ui.activity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.EditAddActivity
import com.quatetia.journal.repository.EditActivityRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditActivityViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: EditActivityRepository

    init {

        // The !! throws at construction if getDataBase returns null, so the repository is never
        // left unset.
        val db = AppDatabase.getDataBase(application)!!

        val appDao = db.activityDao()

        repository = EditActivityRepository(appDao)


    }


    fun getAllActivities(): LiveData<List<EditAddActivity>>{
        return repository.allActivities
    }

    fun addActivity(activity: EditAddActivity) = viewModelScope.launch {
        repository.addActivity(activity)
    }

    fun updateActivity(activity: EditAddActivity) = viewModelScope.launch {
        repository.updateActivity(activity)
    }


    fun deleteActivity(activity: EditAddActivity)= viewModelScope.launch {
        repository.deleteActivity(activity)
    }



}
