package com.quatetia.journal.tabs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Tabs of MainActivity, started as the splash leaves the app after the first run. */
abstract class MainTabTest : AppTest() {

    fun startMain(): MainActivity {
        PrefManager.setCurrentTheme("default")
        listOf("colorPrimary", "yellowCircle", "redCircle", "greenCircle", "pinkCircle")
            .forEachIndexed { i, color -> PrefManager.setThemeColor("${i + 1}", color) }
        PrefManager.storeInPref("first_time_login", "first_time_login")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Taps the tab in the bottom bar and returns the view of the fragment it shows. */
    fun MainActivity.openTab(tab: Int): View {
        findViewById<View>(tab).performClick()
        idle()
        return supportFragmentManager.findFragmentById(R.id.frame_main)!!.requireView()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** Stores a note created at [date] whose mood detail (type 7) has the given name and points. */
    fun addMoodNote(date: Date, mood: String, points: Int) = runBlocking {
        val detail = NoteDetail(type = 7, moodName = mood, moodTypeName = mood, moodPoint = points)
        AppDatabase.getDataBase(app)!!.noteDao()
            .addNote(Note(title = mood, createdDate = date.toString(), noteDetail = arrayListOf(detail)))
    }
}
