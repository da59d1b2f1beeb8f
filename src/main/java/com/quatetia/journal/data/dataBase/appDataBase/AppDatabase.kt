/*
 * Declares the Room database that holds seven entity tables and gives out one shared instance
 * through getDataBase. Room's generated code implements each abstract DAO getter. Callers first
 * get the instance and then ask it for a DAO to run queries. The schema is at version 1 and is not
 * exported.
 */
package com.quatetia.journal.data.dataBase.appDataBase

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.quatetia.journal.data.dataBase.dao.ActivityDao
import com.quatetia.journal.data.dataBase.dao.ChangeThemeDao
import com.quatetia.journal.data.dataBase.dao.MoodDao
import com.quatetia.journal.data.dataBase.dao.NoteDao
import com.quatetia.journal.data.dataBase.dao.QuoteDao
import com.quatetia.journal.data.dataBase.dao.ReminderDao
import com.quatetia.journal.data.dataBase.dao.TagDao
import com.quatetia.journal.data.dataBase.entity.EditAddActivity
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.data.dataBase.entity.Reminder
import com.quatetia.journal.data.dataBase.entity.TagEntity
import com.quatetia.journal.data.dataBase.entity.ThemeModel
import com.quatetia.journal.utils.NoteDetailConverter

@Database(
    entities = [Note::class, Mood::class, Reminder::class, ThemeModel::class, EditAddActivity::class, TagEntity::class, QuoteEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Room uses NoteDetailConverter for all entities and DAOs in this database.
 */
@TypeConverters(NoteDetailConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao
    abstract fun moodDao(): MoodDao
    abstract fun reminderDao(): ReminderDao
    abstract fun changeThemeDao(): ChangeThemeDao
    abstract fun activityDao(): ActivityDao
    abstract fun tagDao(): TagDao
    abstract fun quoteDao(): QuoteDao

    companion object {
        /**
         * Marking this volatile means a write from one thread is seen by other threads that read
         * INSTANCE on the fast path, outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDataBase(context: Context): AppDatabase {
            // Double-checked locking: most calls return the cached instance without taking the
            // lock.
            return INSTANCE ?: synchronized(this) {
                // Two threads can both pass the first check while INSTANCE is null. The second
                // thread to enter the lock finds the instance already built and returns it from
                // getDataBase, so only one database is created.
                INSTANCE?.let { return it }
                // Passing the application context means the instance never holds on to an
                // Activity. If the version changes and no migration exists, the destructive
                // fallback drops and rebuilds the tables, and the data is lost. Allowing
                // main-thread queries lets the non-suspend update methods run on the UI thread.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "journal_database"
                )
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build()
                // The instance is stored before the lock is released, so any later caller takes
                // the fast path.
                INSTANCE = instance
                instance
            }
        }
    }
}
