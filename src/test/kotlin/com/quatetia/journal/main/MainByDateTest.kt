/*
 * Tests the screens that list entries for a single day: the yesterday shortcut in the floating
 * menu, a day tapped in the calendar tab, and the favourites list opened from settings. Day
 * screens that open as their own activity are built with openNoteByDate from the intent that
 * MainActivity started, because Robolectric only records that intent. Each test stores notes on
 * neighbouring days and then checks that only the chosen day's entries are listed and that the add
 * button carries the right date, or is hidden for favourites.
 */
package com.quatetia.journal.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.fragment.EntriesByDateFragment
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.note.NoteActivity
import com.quatetia.journal.ui.noteByDate.NoteByDateActivity
import com.quatetia.journal.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class MainByDateTest : MainTestSupport() {

    /**
     * The floating menu must be open before fab_yesterday can be tapped. The day list then
     * replaces the fragment in frame_main.
     */
    private fun MainActivity.yesterdaysEntries(): View {
        click(R.id.floating_button)
        click(R.id.fab_yesterday)
        return (shown() as EntriesByDateFragment).requireView()
    }

    /**
     * Consumes the intent, so each call returns the next started activity, not the same one again.
     */
    private fun MainActivity.startedFrom(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Asserts that the intent targets NoteByDateActivity and then builds that activity with it,
     * standing in for the system start.
     */
    private fun openNoteByDate(from: MainActivity): NoteByDateActivity {
        val intent = from.startedFrom()
        assertEquals(NoteByDateActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(NoteByDateActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null. With short texts like "5", the traversal order decides which view matches.
     */
    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    @Test
    fun entriesOfTheChosenDayAreListedAndANewOneIsWrittenOnThatDay() {
        // Walk is dated one day ago and Read two days ago, so only Walk belongs to yesterday.
        addNotes(note("Walk", day(1)), note("Read", day(2)))
        val main = startMain()
        val view = main.yesterdaysEntries()
        waitFor(10_000) { view.texts(R.id.tv_title_note_by_date) == listOf("Walk") }

        view.findViewById<View>(R.id.img_add_note_by_date).performClick()
        val intent = main.startedFrom()
        assertEquals(NoteActivity::class.java.name, intent.component!!.className)
        // The new entry is dated by the day being viewed (selectedDate), not by today.
        assertEquals(main.selectedDate, intent.getStringExtra("add_note_date"))
        // Starting the editor also closes the floating menu.
        assertFalse(main.isFloatOpen)
    }

    @Test
    fun untitledAndUndatedEntriesBreakNeitherTheDayNorItsSearch() {
        // One note dated yesterday has no title, and "Someday" has no date at all. Only the two
        // dated notes may be listed.
        addNotes(note("Walk", day(1)), Note(createdDate = day(1).toString()), Note(title = "Someday"))
        val view = startMain().yesterdaysEntries()
        waitFor(10_000) { view.texts(R.id.tv_title_note_by_date).size == 2 }
        view.findViewById<View>(R.id.img_search_note_by_date).performClick()
        // The search has to step over the untitled entry without failing while it still matches
        // "Walk".
        view.findViewById<EditText>(R.id.et_date_by_entry).setText("wa")
        idle()
        assertEquals(listOf("Walk"), view.texts(R.id.tv_title_note_by_date))
    }

    @Test
    fun freeUserWithAnEntryTodayIsSentToPremium() {
        addNotes(note("Morning", day(0)))
        val main = startMain()
        val view = main.yesterdaysEntries()
        // The only note is from today, so yesterday shows its empty layout.
        waitFor(10_000) { view.findViewById<View>(R.id.layout_no_note).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.img_no_notes_by_date).performClick()
        assertEquals(BuyPremiumActivity::class.java.name, main.startedFrom().component!!.className)
    }

    @Test
    fun calendarDayListsItsEntriesAndAddsOnThatDay() {
        // Day 5 of last month and day 6 just after it, so tapping day 5 must leave out the note
        // from the day after.
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 5) }
        val nextDay = (lastMonth.clone() as Calendar).apply { add(Calendar.DATE, 1) }
        addNotes(note("Walk", lastMonth.time), note("Read", nextDay.time))
        val main = startMain()
        main.click(R.id.tab_calendar)
        val calendar = main.findViewById<View>(R.id.calendar_view)
        // "<" steps the calendar back one month to last month.
        calendar.findText("<")!!.performClick()
        calendar.findText("5")!!.performClick()
        val byDate = openNoteByDate(main)
        waitFor(10_000) { byDate.window.decorView.texts(R.id.tv_title_note_by_date) == listOf("Walk") }

        byDate.findViewById<View>(R.id.img_add_note_by_date).performClick()
        val added = Constants.format.parse(shadowOf(byDate).nextStartedActivity.getStringExtra("add_note_date")!!)!!
        // Both dates are compared in the simpleFormat form, so only the calendar day has to match
        // and the time of day is ignored.
        assertEquals(Constants.simpleFormat.format(lastMonth.time), Constants.simpleFormat.format(added))
    }

    @Test
    fun favouritesFromSettingsListOnlyFavouriteEntriesWithoutAdding() {
        addNotes(note("Walk", day(1), favourite = 1), note("Read", day(2)))
        val main = startMain()
        main.click(R.id.tab_settings)
        // The settings list is searched for the row whose tv_settings reads "Favourite".
        main.findViewById<View>(R.id.frame_main).row(R.id.tv_settings, "Favourite").performClick()
        val favourites = openNoteByDate(main)
        waitFor(10_000) { favourites.window.decorView.texts(R.id.tv_title_note_by_date) == listOf("Walk") }
        assertEquals("Favourites", favourites.findViewById<TextView>(R.id.tv_title).text.toString())
        // The favourites list offers no add button, because it is not tied to a day.
        assertEquals(View.GONE, favourites.findViewById<View>(R.id.img_add_note_by_date).visibility)
    }
}
