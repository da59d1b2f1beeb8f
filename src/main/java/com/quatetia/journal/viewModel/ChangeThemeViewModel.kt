/*
 * Exposes the stored theme list to the UI and forwards add, update and delete requests to a
 * repository built from the database's theme DAO, running each write in viewModelScope so it is
 * cancelled when the view model is cleared.
 */
package com.quatetia.journal.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.ThemeModel
import com.quatetia.journal.repository.ChangeThemeRepository
import kotlinx.coroutines.launch

class ChangeThemeViewModel (application: Application) : AndroidViewModel(application) {

    private val repository: ChangeThemeRepository

    init {
        // The !! makes construction throw if getDataBase returns null instead of leaving
        // repository unset.
        val changeThemeDao = AppDatabase.getDataBase(application)!!.changeThemeDao()
        repository = ChangeThemeRepository(changeThemeDao)
    }

    fun getAllThemes(): LiveData<List<ThemeModel>> {
        return repository.allThemes
    }

    /**
     * Returns the launched Job at once, before the write completes.
     */
    fun addTheme(themeModel: ThemeModel) =
            viewModelScope.launch {
                repository.addTheme(themeModel)
            }

    fun updateTheme(themeModel: ThemeModel) =
            viewModelScope.launch {
                repository.updateTheme(themeModel)
            }

    fun deleteTheme(themeModel: ThemeModel) =
            viewModelScope.launch {
                repository.deleteTheme(themeModel)
            }

}
