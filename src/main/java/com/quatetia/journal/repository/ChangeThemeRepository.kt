/*
 * Forwards theme reads and writes straight to the DAO, exposing the list as observable data and
 * each change as a suspend call.
 */
package com.quatetia.journal.repository

import androidx.lifecycle.LiveData

import com.quatetia.journal.data.dataBase.dao.ChangeThemeDao
import com.quatetia.journal.data.dataBase.entity.ThemeModel

class ChangeThemeRepository(private val changeThemeDao: ChangeThemeDao) {

    /**
     * The getter queries the DAO on every read, not once.
     */
    val allThemes : LiveData<List<ThemeModel>> get() = changeThemeDao.getAllThemes()

    suspend fun addTheme(themeModel: ThemeModel){
        changeThemeDao.addTheme(themeModel)
    }

    suspend fun updateTheme(themeModel: ThemeModel){
        changeThemeDao.updateTheme(themeModel)
    }

    suspend fun deleteTheme(themeModel: ThemeModel){
        changeThemeDao.deleteTheme(themeModel)
    }

}
