/*
 * Exercises the export flow end to end on Robolectric: three notes with real PNG screenshots are
 * stored, the export screen sends the user to the list screen for a pick, and the pick comes back
 * as an activity result. pickTwo drives that round trip by hand, because Robolectric does not
 * start activities by itself. exportTwo then waits for the share chooser and maps its content URI
 * back to the file in the documents directory, so the PDF and CSV tests can read what was written.
 * The list screen is also tested alone, for empty picks, select-all and live updates.
 */
package com.quatetia.journal.exportEntries

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.lowagie.text.pdf.PdfReader
import com.opencsv.CSVReader
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.ExportEntries
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.ui.exportEntries.ExportEntriesActivity
import com.quatetia.journal.ui.exportEntries.ExportEntriesListActivity
import com.quatetia.journal.utils.Constants
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileReader
import java.util.Date

/** Issue 10: notes picked on the list screen are exported as a PDF (a page each) and as CSV rows, then shared. */
class ExportEntriesTest : AppTest() {

    /**
     * Runs before every test, so each test starts with exactly three notes. Their titles, mood
     * icon names and tags carry the index (Note 1 / img_m1 / #tag1), and the CSV assertions depend
     * on that.
     */
    @Before
    fun storeNotes() = runBlocking {
        val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val now = Constants.format.format(Date())
        for (i in 1..3) {
            val shot = File(pictures, "note$i.png")
            shot.outputStream().use {
                // The screenshots must be decodable images, because the PDF export reads them. A
                // solid 60x90 bitmap is enough, and the truncation test later damages note1.png on
                // purpose.
                Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // One detail carries the mood and the other the tag, so the Mood and Tags columns of
            // the CSV each get a value from a separate detail.
            val details = arrayListOf(NoteDetail(moodName = "Happy", moodIconName = "img_m$i"), NoteDetail(tagString = "#tag$i"))
            AppDatabase.getDataBase(app)!!.noteDao()
                .addNote(Note(title = "Note $i", createdDate = now, modifiedDate = now, screenShot = shot.path, noteDetail = details))
        }
    }

    /**
     * Every wait in this class goes through here with the same 20_000 limit. The short idle
     * afterwards lets follow-up work that was posted once the condition held finish before the
     * assertions run.
     */
    private fun waitUntil(condition: () -> Boolean) {
        waitFor(20_000, condition)
        idleFor(100)
    }

    /**
     * With a null intent the list is opened directly. With the export screen's request intent it
     * behaves as the picker. In both cases it is returned only once the three stored notes are
     * bound.
     */
    private fun launchList(intent: Intent? = null): ExportEntriesListActivity =
        Robolectric.buildActivity(ExportEntriesListActivity::class.java, intent).setup().get().apply {
            waitUntil { findViewById<RecyclerView>(R.id.rv_export_list).adapter!!.itemCount == 3 }
        }

    /**
     * Throws if the row at that adapter position has no bound view holder, so it only works for
     * rows that are laid out, here positions 0 to 2.
     */
    private fun ExportEntriesListActivity.checkBox(position: Int): View =
        findViewById<RecyclerView>(R.id.rv_export_list).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById(R.id.cb_is_selected)

    /**
     * Taps the toolbar's done action and idles, so a result or toast is in place before the caller
     * checks it.
     */
    private fun ExportEntriesListActivity.done() {
        findViewById<View>(R.id.base_toolbar_done).performClick()
        idle()
    }

    /** Opens the list from the export screen's button, picks the first and last notes and hands the result back. */
    private fun pickTwo(button: Int): ExportEntriesActivity {
        val export = Robolectric.buildActivity(ExportEntriesActivity::class.java).setup().get()
        export.findViewById<View>(button).performClick()
        val request = shadowOf(export).nextStartedActivityForResult
        // Clearing the queue removes the list request, so the next started activity that exportTwo
        // sees is the share chooser.
        shadowOf(export).clearNextStartedActivities()
        // The list is built with the same intent the export screen asked for, just as the system
        // would deliver it.
        val list = launchList(request.intent)
        list.checkBox(0).performClick()
        list.checkBox(2).performClick()
        list.done()
        assertTrue(list.isFinishing)
        // Robolectric matches the result to the pending request by this intent. That is how the
        // export screen's result callback receives the list's result code and data.
        shadowOf(export).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        return export
    }

    /** Exports the picked notes and checks the share sheet offers the file by its type. */
    private fun exportTwo(button: Int): Pair<ExportEntriesActivity, File> {
        val export = pickTwo(button)
        waitUntil { shadowOf(export).peekNextStartedActivity() != null }
        // The started activity is a chooser, and the actual ACTION_SEND intent is wrapped in its
        // EXTRA_INTENT.
        val share = shadowOf(export).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(if (button == R.id.tv_pdf) "application/pdf" else "text/csv", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Files are shared only through the app's FileProvider authority, never as raw file paths.
        assertEquals("com.quatetia.journal.fileprovider", uri.authority)
        // The URI's last path segment is used as the file name in the documents directory, so this
        // assumes the provider serves that directory under the same name.
        return export to File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), uri.lastPathSegment!!)
    }

    @Test
    fun pdfHasAPagePerPickedNote() {
        val (_, pdf) = exportTwo(R.id.tv_pdf)
        // Positions 0 and 2 were picked, so two pages are expected, one per note.
        assertEquals(2, PdfReader(pdf.path).numberOfPages)
    }

    @Test
    fun aCutShortScreenshotEndsThePdfWithAToastAndFreesTheScreen() {
        val shot = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "note1.png")
        // Keeping only the first 8 bytes leaves a file that exists but cannot be decoded, so the
        // PDF build fails partway through.
        shot.writeBytes(shot.readBytes().copyOf(8))
        val export = pickTwo(R.id.tv_pdf)
        // The export screen blocks touches while it works. The test waits until FLAG_NOT_TOUCHABLE
        // is cleared, which shows that the failure path gives the screen back.
        waitUntil { export.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 }
        // This is the toast text the export screen shows when the PDF cannot be built.
        assertEquals("Please enable your internet connection for creating pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun csvHasAHeaderAndARowPerPickedNote() {
        val (_, csv) = exportTwo(R.id.tv_csv)
        val rows = CSVReader(FileReader(csv)).use { it.readAll() }
        // The header row is always written first, with seven columns.
        assertEquals(listOf("Date", "Time", "Mood", "Activity", "Note", "Address", "Tags"), rows[0].toList())
        // Columns 2 to 6 of Note 1's row: the mood shows its icon name, and Activity and Address,
        // which the note lacks, read N/A.
        assertEquals(listOf("img_m1", "N/A", "Note 1", "N/A", "#tag1"), rows[1].toList().subList(2, 7))
        // Column 4 holds the titles, so this checks both how many notes were picked and their
        // order (Note 1, then Note 3).
        assertEquals(listOf("Note 1", "Note 3"), rows.drop(1).map { it[4] })
    }

    @Test
    fun listShowsEachNoteOnceWhenTheNotesChange() {
        val list = launchList()
        // The note is added after the list is on screen, so the new row can only come from the
        // list reacting to the database change.
        runBlocking { AppDatabase.getDataBase(app)!!.noteDao().addNote(Note(title = "Note 4")) }
        val rows = list.findViewById<RecyclerView>(R.id.rv_export_list)
        waitUntil { rows.adapter!!.itemCount >= 4 }
        // Waiting for at least 4 and then requiring exactly 4 catches a reload that appends rows
        // instead of replacing them.
        assertEquals(4, rows.adapter!!.itemCount)
    }

    @Test
    fun listRefusesAnEmptyPickAndSelectsAll() {
        val list = launchList()
        // Done with nothing checked must show the toast and keep the list open.
        list.done()
        assertEquals("Please choose at least one entry.", ShadowToast.getTextOfLatestToast())
        assertFalse(list.isFinishing)
        // Tapping tv_activity selects every note, so the second done succeeds.
        list.findViewById<View>(R.id.tv_activity).performClick()
        list.done()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // The result carries an ExportEntries parcel under "noteList", and its noteList keeps the
        // notes in list order.
        val picked = shadowOf(list).resultIntent.getParcelableExtra<ExportEntries>("noteList")!!.noteList!!
        assertEquals(listOf("Note 1", "Note 2", "Note 3"), picked.map { it.title })
    }
}
