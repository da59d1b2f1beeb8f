/*
 * Forwards mood queries and changes to the DAO, exposing all moods as observable data.
 */
package com.quatetia.journal.repository

import androidx.lifecycle.LiveData

import com.quatetia.journal.data.dataBase.dao.MoodDao
import com.quatetia.journal.data.dataBase.entity.Mood

class MoodRepository(private val moodDao: MoodDao) {
    val allMoods: LiveData<List<Mood>> get() = moodDao.getAllMoods()

    suspend fun addMood(mood: Mood){
        moodDao.addMood(mood)
    }

    /**
     * Not a suspend function, so it can be called outside a coroutine.
     */
    fun updateMood(mood: Mood){
        moodDao.updateMood(mood)
    }

    suspend fun deleteMood(mood: Mood){
        moodDao.deleteMood(mood)
    }
}
