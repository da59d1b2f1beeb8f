/*
 * Tests the entries tab of MainActivity: grouping by month, search, sorting, row actions and the
 * achievement and review prompts driven by stored notes. startWithThreeNotes seeds two January
 * 2024 notes and one March 2024 note and waits until both month headers are shown, so later
 * assertions read a settled list. Row actions go through longPress, which opens the row's
 * NoteListDialog and taps one of its actions. Results are checked both on screen and in the table
 * through storedNotes.
 */
package com.quatetia.journal.main

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.note.NoteActivity
import com.quatetia.journal.utils.AchievementsDialog
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.bottomSheet.SortNoteBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainEntriesTest : MainTestSupport() {

    private fun startWithThreeNotes(): MainActivity {
        // Calendar months are zero-based, so month 0 is January and month 2 is March.
        addNotes(note("Walk", date(2024, 0, 10)), note("Zumba", date(2024, 0, 20)), note("Read", date(2024, 2, 5)))
        // Months are expected newest first: March 2024 before January 2024.
        return startMain().also { main ->
            waitFor(10_000) { main.entriesView().texts(R.id.tv_note_list_month) == listOf("March 2024", "January 2024") }
        }
    }

    /**
     * The entries fragment's view, where the month headers, rows, search box and sort button live.
     */
    private fun MainActivity.entriesView() = entriesFragment.requireView()

    private fun MainActivity.titles() = entriesView().texts(R.id.tv_note_list_discription)

    /**
     * single() fails unless exactly one fragment of type T is attached, so a dialog shown twice
     * also fails the test.
     */
    private inline fun <reified T> MainActivity.dialog(): T = supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * The NoteListDialog only exists after the long press is handled, which is why there is an
     * idle between the two steps.
     */
    private fun MainActivity.longPress(title: String, action: Int) {
        entriesView().row(R.id.tv_note_list_discription, title).performLongClick()
        idle()
        dialog<NoteListDialog>().requireView().findViewById<View>(action).performClick()
        idle()
    }

    @Test
    fun entriesAreGroupedByMonthNewestFirstAndSearchFiltersTitles() {
        val main = startWithThreeNotes()
        assertEquals(listOf("Read", "Zumba", "Walk"), main.titles())

        val search = main.entriesView().findViewById<EditText>(R.id.et_entry)
        // The leading space and upper case still match "Walk", so the search trims the text and
        // ignores case.
        search.setText(" WAL")
        idle()
        // Months with no matching entry lose their header too.
        assertEquals(listOf("January 2024"), main.entriesView().texts(R.id.tv_note_list_month))
        assertEquals(listOf("Walk"), main.titles())
        search.setText("nothing like it")
        idle()
        assertEquals(View.VISIBLE, main.entriesView().findViewById<View>(R.id.tv_no_entry_found).visibility)
    }

    @Test
    fun entriesWithoutAReadableDateAreLeftOutOfTheMonths() {
        // Neither a null createdDate nor a date outside the Date.toString form used by note() can
        // be placed in a month, so both entries are dropped and only Walk shows.
        addNotes(note("Walk", date(2024, 0, 10)), Note(title = "Undated"), Note(title = "Garbled", createdDate = "2024-01-11 10:00"))
        val main = startMain()
        waitFor(10_000) { main.titles() == listOf("Walk") }
        assertEquals(listOf("January 2024"), main.entriesView().texts(R.id.tv_note_list_month))
    }

    @Test
    fun searchPassesOverUntitledEntries() {
        // This entry has a valid date but no title, so it is listed, and the search must pass over
        // it.
        addNotes(note("Walk", date(2024, 0, 10)), Note(createdDate = date(2024, 0, 11).toString()))
        val main = startMain()
        waitFor(10_000) { main.titles().size == 2 }
        main.entriesView().findViewById<EditText>(R.id.et_entry).setText("wal")
        idle()
        assertEquals(listOf("Walk"), main.titles())
    }

    @Test
    fun sortSheetOrdersByTitleInsideMonthsAndFlipsTheMonths() {
        val main = startWithThreeNotes()
        main.entriesView().findViewById<View>(R.id.entry_sort).performClick()
        idle()
        // Sorting by name orders the titles within each month, but the months stay newest first,
        // so Read (March) still comes before Walk and Zumba.
        main.dialog<SortNoteBottomSheet>().requireView().findViewById<View>(R.id.tv_sort_by_name).performClick()
        idle()
        assertEquals(listOf("Read", "Walk", "Zumba"), main.titles())

        main.entriesView().findViewById<View>(R.id.entry_sort).performClick()
        idle()
        // Sorting by date is expected to flip the month order to oldest first.
        main.dialog<SortNoteBottomSheet>().requireView().findViewById<View>(R.id.tv_sort_by_date).performClick()
        idle()
        assertEquals(listOf("January 2024", "March 2024"), main.entriesView().texts(R.id.tv_note_list_month))
    }

    @Test
    fun sortSheetOpenWhileTheScreenTurnsClosesWithoutACrash() {
        addNotes(note("Walk", date(2024, 0, 10)))
        // The controller is kept, not just the activity, so recreate() can simulate a
        // configuration change.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor(10_000) { main.get().entriesView().texts(R.id.tv_note_list_discription) == listOf("Walk") }
        main.get().entriesView().findViewById<View>(R.id.entry_sort).performClick()
        idle()
        main.recreate()
        idle()
        // After recreation the sort sheet is gone, not restored as a dangling fragment.
        assertTrue(main.get().supportFragmentManager.fragments.none { it is SortNoteBottomSheet })
    }

    @Test
    fun aMoodWithoutAColourKeepsItsOwnColourBelowATintedOne() {
        // Type 7 details hold the mood. The lambda builds the same Sad mood with or without a tint
        // colour.
        val sad = { colour: Int? -> arrayListOf(NoteDetail(type = 7, moodName = "Sad", moodIconName = "sad", moodIconColor = colour)) }
        addNotes(note("Plain", date(2024, 0, 10)).apply { noteDetail = sad(null) },
            note("Green", date(2024, 0, 20)).apply { noteDetail = sad(R.color.greenCircle) })
        val main = startMain()
        waitFor(10_000) { main.titles() == listOf("Green", "Plain") }
        // Plain's icon, which has no colour of its own.
        val icon = main.entriesView().row(R.id.tv_note_list_discription, "Plain").findViewById<ImageView>(R.id.img_note_list_moods).drawable
        // The drawable is rendered into a bitmap at its own size so that its pixels can be
        // compared.
        val shown = Bitmap.createBitmap(icon.intrinsicWidth, icon.intrinsicHeight, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, shown.width, shown.height)
        icon.draw(Canvas(shown))
        val own = BitmapFactory.decodeResource(app.resources, R.drawable.ic_sad)
        // Drawables from one resource can share state, so a tint set for Green's row could show on
        // Plain's. The centre pixel must match the untinted ic_sad.
        assertEquals(own.getPixel(own.width / 2, own.height / 2), shown.getPixel(shown.width / 2, shown.height / 2))
    }

    @Test
    fun tappingAnEntryOpensIt() {
        val main = startWithThreeNotes()
        main.entriesView().row(R.id.tv_note_list_discription, "Zumba").performClick()
        // The tap starts NoteActivity with the tapped note parcelled as "extra_note".
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, intent.component!!.className)
        assertEquals("Zumba", intent.getParcelableExtra<Note>("extra_note")!!.title)
    }

    @Test
    fun longPressRenamesTheEntry() {
        val main = startWithThreeNotes()
        main.longPress("Walk", R.id.img_edit_note_list)
        val rename = main.dialog<NoteTitleDialog>().requireView()
        assertEquals("Walk", rename.findViewById<EditText>(R.id.et_dialog_box).text.toString())
        // The trailing space is trimmed before saving, so both the list and the table show "Long
        // walk".
        rename.findViewById<EditText>(R.id.et_dialog_box).setText("Long walk ")
        rename.findViewById<View>(R.id.tv_save).performClick()
        waitFor(10_000) { "Long walk" in main.titles() }
        assertEquals(setOf("Long walk", "Zumba", "Read"), storedNotes().keys)
    }

    @Test
    fun longPressMovesTheEntryToAnotherDate() {
        val main = startWithThreeNotes()
        main.longPress("Walk", R.id.img_change_date_note_list)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Month 4 is May, because DatePicker months are zero-based.
        picker.updateDate(2023, 4, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(10_000) { "May 2023" in main.entriesView().texts(R.id.tv_note_list_month) }
        // The stored createdDate must parse with Constants.format, and it is compared at day level
        // as "May 07, 2023".
        assertEquals("May 07, 2023", Constants.simpleFormat.format(Constants.format.parse(storedNotes()["Walk"]!!)!!))
    }

    @Test
    fun longPressDeletesTheEntryAfterConfirming() {
        val main = startWithThreeNotes()
        // Deleting needs the positive button of the confirmation AlertDialog that the delete
        // action shows.
        main.longPress("Read", R.id.img_delete_note_list)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(10_000) { main.titles() == listOf("Zumba", "Walk") }
        assertEquals(setOf("Walk", "Zumba"), storedNotes().keys)
    }

    @Test
    fun emptyStateButtonOpensTheFloatingMenu() {
        val main = startMain()
        // With no notes, the entries tab shows its empty layout instead of rows.
        waitFor(10_000) { main.entriesView().findViewById<View>(R.id.layout_no_note_list).visibility == View.VISIBLE }
        main.entriesView().findViewById<View>(R.id.img_no_notes_by_date).performClick()
        idle()
        assertTrue(main.isFloatOpen)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab_today).visibility)
    }

    @Test
    fun threeEntriesOnOneDayEarnTheHatTrick() {
        // All three notes fall on the same day, three days ago, at 8, 12 and 18 o'clock.
        addNotes(note("One", day(3, 8)), note("Two", day(3, 12)), note("Three", day(3, 18)))
        val main = startMain()
        waitFor(10_000) { main.supportFragmentManager.fragments.any { it is AchievementsDialog } }
        assertTrue(PrefManager.hatTrick)
    }

    @Test
    fun sevenDaysWithFourMoodsEarnDedicatedAndComplicatedWhileAnUnmetHatTrickIsCleared() {
        // Achievement state set up beforehand through setAchievements, so the test can show that
        // an earned hat trick that the stored notes do not support gets cleared.
        PrefManager.setAchievements(true, 6)
        // Seven notes on seven consecutive days before today. Only the first four have a mood, of
        // type 7.
        addNotes(*Array(7) { i ->
            note("Day $i", day(i + 1)).apply { if (i < 4) noteDetail = arrayListOf(NoteDetail(type = 7, moodName = "happy")) }
        })
        startMain()
        // Both achievements are computed when the main screen starts, so the test only waits for
        // the stored flags.
        waitFor(10_000) { PrefManager.dedicated && PrefManager.complicated }
        assertFalse(PrefManager.hatTrick)
    }

    @Test
    fun thirdEntryAsksForAReviewOnce() {
        // Two entries exist when the screen starts. The prompt may not appear yet.
        addNotes(note("One", day(5)), note("Two", day(4)))
        val main = startMain()
        waitFor(10_000) { main.titles().size == 2 }
        // The third note arrives while the screen is running, so the prompt comes from the live
        // list update.
        addNotes(note("Three", day(3)))
        waitFor(10_000) { main.supportFragmentManager.findFragmentByTag("review") != null }
        assertEquals("", PrefManager.oneTimeReviewPopUp)
    }
}
