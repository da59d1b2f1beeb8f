/*
 * Gives the UI access to tags. On construction it takes the database's tag DAO and wraps it in a
 * TagRepository. Reads return the repository's LiveData directly. Each write is launched in
 * viewModelScope, so it ends when the ViewModel is cleared.
 */
package com.quatetia.journal.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.dao.TagDao
import com.quatetia.journal.data.dataBase.entity.TagEntity
import com.quatetia.journal.repository.TagRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TagViewModel(application: Application) : AndroidViewModel(application) {

    private val  repository: TagRepository

    init {
        // getDataBase may return null, and the !! then throws NullPointerException while the
        // ViewModel is constructed.
        val dao: TagDao = AppDatabase.getDataBase(application)!!.tagDao()
        repository = TagRepository(dao)
    }

    fun getAllTags() : LiveData<List<TagEntity>> = repository.allTags

    /**
     * The method returns as soon as the launch starts; callers can join or cancel the returned
     * Job.
     */
    fun addTag(tag : TagEntity) : Job = viewModelScope.launch {
        repository.addTag(tag)
    }

    fun updateTag(tag : TagEntity) : Job = viewModelScope.launch {
        repository.updateTag(tag)
    }

    fun deleteTag(tag : TagEntity) : Job = viewModelScope.launch {
        repository.deleteTag(tag)
    }
}
