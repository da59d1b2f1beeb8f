/*
 * Shared base for the main-screen tests. It stores notes in Room, reads them back with raw SQL,
 * builds dates relative to today or as fixed calendar dates, and finds text and list rows by
 * searching the view tree. note() writes created dates as Date.toString(), which is the form these
 * tests expect the screens to read. The view helpers search depth-first, so their results follow
 * screen order.
 */
package com.quatetia.journal.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import java.util.Calendar
import java.util.Date

/** Helpers of the start and main-screen tests: notes in Room, waiting for its LiveData, rows on screen. */
abstract class MainTestSupport : AppTest() {

    /**
     * Idles after setup so that the first Room load has been delivered before any test looks at
     * the screen.
     */
    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Counts back calendar days from now and then sets the hour. Minutes and seconds stay at the
     * current time, so day(3, 8) and day(3, 18) fall on the same date.
     */
    fun day(daysAgo: Int, hour: Int = 10): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hour)
    }.time

    /**
     * The month is zero-based as in Calendar. Milliseconds are not reset, so two calls can differ
     * below a second.
     */
    fun date(year: Int, month: Int, dayOfMonth: Int, hour: Int = 10): Date =
        Calendar.getInstance().apply { set(year, month, dayOfMonth, hour, 0, 0) }.time

    /**
     * Both createdDate and entryCreation get the Date.toString() text, for example "Wed Jan 10
     * 10:00:00 ..." for date(2024, 0, 10).
     */
    fun note(title: String, created: Date, favourite: Int? = null) =
        Note(title = title, createdDate = created.toString(), entryCreation = created.toString(), favourite = favourite)

    /**
     * Blocks until the insert completes, so the rows are in the table before the next step runs.
     */
    fun addNotes(vararg notes: Note) = runBlocking { AppDatabase.getDataBase(app).noteDao().addNote(*notes) }

    /** title to createdDate of every stored note. */
    fun storedNotes(): Map<String, String> {
        val cursor = AppDatabase.getDataBase(app).openHelper.readableDatabase
            .query("select title, createdDate from note_table")
        // Reads pairs until the cursor runs out. Notes with the same title collapse into one key,
        // and the last one read wins.
        return cursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toMap() }
    }

    fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.frame_main)

    fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Text of every TextView with this id inside the view, in screen order. */
    fun View.texts(id: Int): List<String> = when {
        this.id == id && this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts(id) }
        else -> emptyList()
    }

    /** The innermost list row whose view with textId reads text. */
    fun View.row(textId: Int, text: String): View = rows().first { it.texts(textId) == listOf(text) }

    /**
     * Inside a RecyclerView, a row is replaced by any rows nested within it. For the month groups
     * this yields the inner entry rows, not the whole month block.
     */
    private fun View.rows(): List<View> = when (this) {
        is RecyclerView -> (0 until childCount).flatMap { getChildAt(it).let { row -> row.rows().ifEmpty { listOf(row) } } }
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).rows() }
        else -> emptyList()
    }
}
