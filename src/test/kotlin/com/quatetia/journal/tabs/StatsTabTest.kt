/*
 * Robolectric tests for the stats tab's monthly mood chart, weekly bars, mood counts and share
 * button. statsOfMarch2024 seeds notes, opens the tab and picks a day through the
 * DatePickerDialog. Each check then reads chart entries as (x, y) pairs and count labels as text.
 * The expected scores are the mood points times four, averaged over the notes of one day.
 */
package com.quatetia.journal.tabs

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.LineDataSet
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Note
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.GregorianCalendar

class StatsTabTest : MainTabTest() {

    /**
     * month is 1-based here and turned into Calendar's 0-based month. Each note is set at 10:00 so
     * the day is never ambiguous.
     */
    private fun day(year: Int, month: Int, day: Int) = GregorianCalendar(year, month - 1, day, 10, 0).time

    /** Notes of March 2024 (and two that must be left out), then the stats tab set to Wednesday 13 March 2024. */
    private fun statsOfMarch2024(): View {
        addMoodNote(day(2024, 3, 11), "happy", 25)
        addMoodNote(day(2024, 3, 13), "sad", 20)
        addMoodNote(day(2024, 3, 13), "angry", 10)
        addMoodNote(day(2024, 3, 20), "crying", 5)
        // The 2023 note and the April note fall outside the picked month, so they must not appear
        // in any panel.
        addMoodNote(day(2023, 3, 13), "happy", 25)
        addMoodNote(day(2024, 4, 13), "sleepy", 15)
        val tab = startMain().openTab(R.id.tab_stats)
        // Before a month is picked, the no-list count label is visible.
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.tv_no_list_count).visibility)

        tab.findViewById<View>(R.id.tv_stats_picker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are 0-based, so 2 is March.
        picker.updateDate(2024, 2, 13)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("March, 2024", tab.findViewById<TextView>(R.id.tv_stats_picker).text.toString())
        return tab
    }

    @Test
    fun pickedMonthFillsMoodChartAndCounts() {
        val tab = statsOfMarch2024()
        val line = tab.findViewById<LineChart>(R.id.line_graph).data!!.dataSets[0] as LineDataSet
        // y is the day's average points times four. Day 11 has one happy note worth 25, which
        // gives 100. Day 13 has sad 20 and angry 10, averaging 15 for 60. Day 20 has crying 5,
        // which gives 20.
        assertEquals(listOf(11f to 100f, 13f to 60f, 20f to 20f), line.entries.map { it.x to it.y })
        assertEquals(View.GONE, tab.findViewById<View>(R.id.tv_no_list_monthly).visibility)

        val counts = listOf(R.id.tv_happy_count, R.id.tv_sad_count, R.id.tv_sleepy_count, R.id.tv_angry_count, R.id.tv_crying_count)
        // Count labels run happy, sad, sleepy, angry, crying. Sleepy is 0 because its note is in
        // April, and the total is the four March notes.
        assertEquals(listOf("1", "1", "0", "1", "1"), counts.map { tab.findViewById<TextView>(it).text.toString() })
        assertEquals("4", tab.findViewById<TextView>(R.id.tv_mood_count_total).text.toString())
        // Happy is 1 of 4 notes, shown as 25 percent.
        assertEquals(25f, tab.findViewById<CircularProgressBar>(R.id.progress_happy).progress)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.layout_mood_columns).visibility)
    }

    @Test
    fun weeklyBarsScoreMondayToSundayOfThePickedDay() {
        val tab = statsOfMarch2024()
        val bars = tab.findViewById<BarChart>(R.id.bar_chart).data!!.dataSets[0] as BarDataSet
        // The week runs Monday 11 to Sunday 17 March, with x 0 for Monday. The bars are Monday at
        // 100 and Wednesday 13 at 60, while the note of the 20th falls in the next week.
        assertEquals(listOf(0f to 100f, 2f to 60f), bars.entries.map { it.x to it.y })
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.bar_chart).visibility)
    }

    @Test
    fun notesAddedLaterAreDrawnForThePickedMonthAndWeek() {
        val tab = statsOfMarch2024()
        val total = tab.findViewById<TextView>(R.id.tv_mood_count_total)
        // waitFor holds until the first month is drawn, so the change below is not mixed up with
        // the first load.
        waitFor(10_000) { total.text.toString() == "4" }
        tab.findViewById<View>(R.id.tv_stats_picker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Month 1 is February; 14 February 2024 is a Wednesday, so the week is Monday 12 to Sunday
        // 18.
        picker.updateDate(2024, 1, 14)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The notes are stored after the pick, so the panels must follow later database changes.
        // The 12th scores 25×4=100, the 20th scores 20×4=80, and only the 12th falls in the week.
        addMoodNote(day(2024, 2, 12), "happy", 25)
        addMoodNote(day(2024, 2, 20), "sad", 20)
        waitFor(10_000) { total.text.toString() == "2" }

        val line = tab.findViewById<LineChart>(R.id.line_graph).data!!.dataSets[0] as LineDataSet
        assertEquals(listOf(12f to 100f, 20f to 80f), line.entries.map { it.x to it.y })
        val bars = tab.findViewById<BarChart>(R.id.bar_chart).data!!.dataSets[0] as BarDataSet
        assertEquals(listOf(0f to 100f), bars.entries.map { it.x to it.y })
    }

    @Test
    fun notesWithoutAReadableDateAreLeftOutOfThePanels() {
        // One note has no createdDate and one has a date not written in the Date.toString form.
        // Neither may change the March total of 4.
        runBlocking { AppDatabase.getDataBase(app)!!.noteDao().addNote(Note(title = "Undated"), Note(title = "Garbled", createdDate = "2024-03-12 10:00")) }
        val tab = statsOfMarch2024()
        waitFor(10_000) { tab.findViewById<TextView>(R.id.tv_mood_count_total).text.toString() == "4" }
    }

    @Test
    fun shareSendsThePanelAsAnImage() {
        val tab = startMain().openTab(R.id.tab_stats)
        // Share must start a chooser around an intent whose stream is a content URI from the app's
        // file provider.
        tab.findViewById<View>(R.id.tv_share_mood_count).performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.quatetia.journal.fileprovider", uri.authority)
        val jpeg = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The shared file is more than 100 bytes and begins with the JPEG start-of-image marker,
        // so an image was really written.
        assertTrue(jpeg.size > 100 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
    }
}
