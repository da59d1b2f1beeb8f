/*
 * Robolectric tests for the calendar tab and for the toolbar button shared by the calendar, stats
 * and settings tabs. Day cells are found by their text through the texts() helper. The screen a
 * tap starts is read back with nextStarted().
 */
package com.quatetia.journal.tabs

import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.ui.QuotesCategory.QuotesCategoryActivity
import com.quatetia.journal.ui.noteByDate.NoteByDateActivity
import com.skyhope.eventcalenderlibrary.CalenderEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CalendarTabTest : MainTabTest() {

    @Test
    fun dayTapOpensTheNotesOfThatDay() {
        val fifth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 5) }
        addMoodNote(fifth.time, "happy", 25)
        // apply moves fifth itself to the 6th, so later uses of fifth see the 6th. Its month and
        // year stay the same, so the expected extra still matches.
        addMoodNote(fifth.apply { add(Calendar.DAY_OF_MONTH, 1) }.time, "sad", 20)
        val tab = startMain().openTab(R.id.tab_calendar)

        // The first text view reading "5" is taken as the day cell, and tapping it must start
        // NoteByDateActivity.
        tab.findViewById<CalenderEvent>(R.id.calendar_view).texts().first { it.text == "5" }.performClick()
        val intent = nextStarted()!!
        assertEquals(NoteByDateActivity::class.java.name, intent.component!!.className)
        // The date extra is the day number, a space, then the full month name and the four-digit
        // year in US English.
        assertEquals("5 " + SimpleDateFormat("MMMM yyyy", Locale.US).format(fifth.time), intent.getStringExtra("extra_calendar_date"))

        val day = Robolectric.buildActivity(NoteByDateActivity::class.java, intent).setup().get()
        idle()
        // Only the note of the 5th is listed; the note of the 6th is left out.
        assertEquals(1, day.findViewById<RecyclerView>(R.id.rv_note_by_date).adapter!!.itemCount)
    }

    @Test
    fun topBarOfCalendarStatsAndSettingsOpensQuotes() {
        val main = startMain()
        // Each tab is opened in turn on the same MainActivity, and its own toolbar Done id must
        // start QuotesCategoryActivity.
        mapOf(R.id.tab_calendar to R.id.calendar_toolbar_done, R.id.tab_stats to R.id.stats_toolbar_done,
            R.id.tab_settings to R.id.settings_toolbar_done).forEach { (tab, button) ->
            main.openTab(tab).findViewById<android.view.View>(button).performClick()
            assertEquals(QuotesCategoryActivity::class.java.name, nextStarted()!!.component!!.className)
        }
    }
}
