/*
 * Forwards tag reads and writes to the DAO; the list is observable and the add, update and delete
 * calls suspend.
 */
package com.quatetia.journal.repository

import androidx.lifecycle.LiveData

import com.quatetia.journal.data.dataBase.dao.TagDao
import com.quatetia.journal.data.dataBase.entity.TagEntity

class TagRepository(private val tagDao: TagDao) {

    /**
     * Evaluated on each access.
     */
    val allTags: LiveData<List<TagEntity>> get() = tagDao.getAllTags()

    suspend fun addTag(tag: TagEntity){
        tagDao.addTag(tag)
    }

    suspend fun updateTag(tag: TagEntity){
        tagDao.updateTag(tag)
    }

    suspend fun deleteTag(tag: TagEntity){
        tagDao.deleteTag(tag)
    }
}
