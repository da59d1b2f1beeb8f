/*
 * Tests navigation on MainActivity: the bottom bar tabs, back handling, and the floating menu's
 * yesterday and other-day shortcuts. The fragment shown in frame_main, read through shown(), is
 * the main thing observed, along with isFloatOpen and selectedDate for the menu. Back unwinds in
 * layers: it closes an open floating menu first, then returns from another tab or day view to the
 * entries fragment, and only then finishes the activity. One test also checks through reflection
 * that the entries screens do not leave global-layout listeners on the window.
 */
package com.quatetia.journal.main

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import com.quatetia.journal.R
import com.quatetia.journal.ui.fragment.CalendarFragment
import com.quatetia.journal.ui.fragment.EntriesByDateFragment
import com.quatetia.journal.ui.fragment.SettingsFragment
import com.quatetia.journal.ui.fragment.StatsFragment
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class MainScreenTest : MainTestSupport() {

    @Test
    fun bottomBarSwitchesTabsAndBackReturnsToEntries() {
        val main = startMain()
        // The entries fragment is a single instance held by the activity, so assertSame checks
        // that it is reused, not recreated.
        assertSame(main.entriesFragment, main.shown())
        main.click(R.id.tab_calendar)
        assertTrue(main.shown() is CalendarFragment)
        // The notes are stored while another tab is shown, so the entries tab must show them when
        // it comes back.
        addNotes(note("Walk", day(1)), note("Read", day(2)))
        main.click(R.id.tab_entries)
        main.assertEntriesListed()
        main.click(R.id.tab_stats)
        assertTrue(main.shown() is StatsFragment)
        main.click(R.id.tab_settings)
        assertTrue(main.shown() is SettingsFragment)

        // From any other tab, back returns to the entries tab instead of closing the app.
        main.onBackPressed()
        idle()
        assertSame(main.entriesFragment, main.shown())
        main.assertEntriesListed()
        // Back on the entries tab itself finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun leavingTheEntriesScreensTakesTheirKeyboardListenersOffTheWindow() {
        val main = startMain()
        // Reads the size of ViewTreeObserver's private listener collection through reflection,
        // because there is no public count.
        val listeners = { ReflectionHelpers.getField<Any>(main.window.decorView.viewTreeObserver, "mOnGlobalLayoutListeners")
            .let { ReflectionHelpers.callInstanceMethod<Int>(it, "size") } }
        val before = listeners()
        main.click(R.id.floating_button)
        main.click(R.id.fab_yesterday)
        main.click(R.id.tab_calendar)
        main.click(R.id.tab_entries)
        // Opening the day view and switching tabs must leave the listener count where it started,
        // so each screen removes the listener it added.
        assertEquals(before, listeners())
    }

    /** The entries tab shows its months and no "No entry found" while the search box is empty. */
    private fun MainActivity.assertEntriesListed() {
        val view = entriesFragment.requireView()
        // Walk is from yesterday and Read from two days ago, so newest first gives this order.
        waitFor(10_000) { view.texts(R.id.tv_note_list_discription) == listOf("Walk", "Read") }
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_no_entry_found).visibility)
    }

    @Test
    fun floatingMenuYesterdayShowsThatDayAndBackClosesTheMenuFirst() {
        val main = startMain()
        main.click(R.id.floating_button)
        assertTrue(main.isFloatOpen)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab_yesterday).visibility)

        main.click(R.id.fab_yesterday)
        assertTrue(main.shown() is EntriesByDateFragment)
        // selectedDate is stored in Constants.format and compared here only at day level.
        assertEquals(Constants.simpleFormat.format(day(1)),
            Constants.simpleFormat.format(Constants.format.parse(main.selectedDate)!!))

        // The first back only closes the menu and leaves the day view in place.
        main.onBackPressed()
        idle()
        assertFalse(main.isFloatOpen)
        assertEquals(View.GONE, main.findViewById<View>(R.id.fab_yesterday).visibility)
        assertTrue(main.shown() is EntriesByDateFragment)
        // The second back leaves the day view for the entries tab.
        main.onBackPressed()
        idle()
        assertSame(main.entriesFragment, main.shown())
    }

    @Test
    fun floatingMenuOtherDayTakesTheDayFromThePicker() {
        val main = startMain()
        main.click(R.id.floating_button)
        main.click(R.id.fab_other)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Zero-based month 4 is May, so the day view must open on May 07, 2023.
        picker.updateDate(2023, 4, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.shown() is EntriesByDateFragment)
        assertEquals("May 07, 2023", Constants.simpleFormat.format(Constants.format.parse(main.selectedDate)!!))
    }
}
