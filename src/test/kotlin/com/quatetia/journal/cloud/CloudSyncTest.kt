/*
 * Exercises cloud sync and fetch, and local backup and restore, of notes with their media files
 * through the real selection screen. Each test seeds notes straight into Room and media into the
 * app's external folders, then runs one operation: it opens the entry screen, taps its button and
 * drives the selection screen that opens. It then wipes the local copies and runs the reverse
 * operation to prove notes and file contents return. Media are tied to notes by file names that
 * start with the note title and a '>'. Other tests cover title conflicts, the selection limit and
 * failures that must leave the screen usable.
 */
package com.quatetia.journal.cloud

import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.firebase.FirebaseHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.backupData.BackupRestoreActivity
import com.quatetia.journal.ui.selectionNotes.NotesSelectionListActivity
import com.quatetia.journal.ui.syncFetchNotes.SyncFetchNotesActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class CloudSyncTest : AppTest() {

    /**
     * These getters ask AppDatabase on each use instead of caching at construction.
     */
    private val dao get() = AppDatabase.getDataBase(app).noteDao()
    private val pictures get() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
    private val movies get() = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
    private val music get() = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!

    @Before
    fun signIn() {
        FirebaseHelper.isProcessing = false
        setStatic(FirebaseHelper::class.java, "activityContextNotes", null)
        PrefManager.putFirebaseUserId("user-1")
    }

    /**
     * Fixed ids let restores be checked by id as well as title.
     */
    private fun note(id: Int, title: String) = Note(id = id, title = title, content = "about $title")

    private fun media(folder: File, name: String) =
        File(folder, name).apply { parentFile!!.mkdirs(); writeText("bytes of $name") }

    private fun localNotes(): List<String> =
        AppDatabase.getDataBase(app).openHelper.readableDatabase
            .query("SELECT id, title FROM note_table ORDER BY id").use { cursor ->
                generateSequence { if (cursor.moveToNext()) "${cursor.getInt(0)}:${cursor.getString(1)}" else null }.toList()
            }

    /** Opens the entry screen as Settings does, taps its button and opens the screen it starts. */
    private fun openSelection(entry: Class<out BaseActivity>, button: Int): NotesSelectionListActivity {
        val screen = Robolectric.buildActivity(entry).setup().get()
        screen.findViewById<View>(button).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        // The selection screen is built with exactly the intent the entry screen sent, so it runs
        // with whatever extras that screen set.
        return Robolectric.buildActivity(NotesSelectionListActivity::class.java, intent).setup().get()
    }

    private fun NotesSelectionListActivity.rows(list: Int = R.id.rv_notesSelection) =
        findViewById<RecyclerView>(list).adapter?.itemCount ?: 0

    private fun NotesSelectionListActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Advances 600 ms so delayed work started by the click can run.
        idleFor(600)
    }

    private fun answerAlert(button: Int) {
        // Takes the latest dialog, which must be an AppCompat alert that is already showing.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        alert.getButton(button).performClick()
        idle()
    }

    private fun NotesSelectionListActivity.assertUsable() {
        // Overlay gone, touches unblocked and the helper's busy flag clear, so a new operation
        // could start.
        assertEquals(View.GONE, findViewById<View>(R.id.frameLayout_base).visibility)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertFalse(FirebaseHelper.isProcessing)
    }

    @Test
    fun notesSyncedThenFetchedOnACleanDatabaseArriveWithTheirMedia() {
        // Trip gets a custom image and Work an audio file in the music folder.
        runBlocking { dao.addNote(note(1, "Trip"), note(2, "Work")) }
        media(File(pictures, "saved_media/customImages"), "Trip>20240101_120000.jpg")
        val audio = media(music, "Work>20240101_130000.mp3")

        val sync = openSelection(SyncFetchNotesActivity::class.java, R.id.btn_sync_data)
        waitFor { sync.rows() == 2 }
        sync.click(R.id.btn_select_all)
        sync.click(R.id.base_toolbar_done)
        // Two seconds of idling let the upload complete, after which the screen finishes itself.
        idleFor(2000)
        assertTrue(sync.isFinishing)

        // Local notes and media are removed, so anything present after the fetch came from the
        // cloud.
        runBlocking { dao.deleteNote(note(1, "Trip")); dao.deleteNote(note(2, "Work")) }
        pictures.deleteRecursively()
        audio.delete()
        assertEquals(emptyList<String>(), localNotes())

        val fetch = openSelection(SyncFetchNotesActivity::class.java, R.id.btn_fetch_data)
        waitFor { fetch.rows() == 2 }
        fetch.click(R.id.btn_select_all)
        fetch.click(R.id.base_toolbar_done)
        waitFor { localNotes().size == 2 }
        // Ids return as well as titles.
        assertEquals(listOf("1:Trip", "2:Work"), localNotes())
        assertEquals("bytes of Trip>20240101_120000.jpg",
            File(pictures, "saved_media/customImages/Trip>20240101_120000.jpg").readText())
        assertEquals("bytes of Work>20240101_130000.mp3", audio.readText())
        assertTrue(fetch.isFinishing)
    }

    @Test
    fun aLaterSyncOfOtherNotesKeepsTheEarlierMediaAndAnyTitleIsAKey() {
        val images = listOf("Trip>20240101_120000.jpg", "Work>20240101_130000.jpg")
            .map { media(File(pictures, "saved_media/customImages"), it) }
        // Two separate syncs run: Trip alone, then Work and a title holding '/' and '.', which
        // Firebase does not accept inside a key as is.
        for (notes in listOf(listOf(note(1, "Trip")), listOf(note(2, "Work"), note(3, "Day 1/2. Rain")))) {
            // Deleting Trip before the second round makes that sync list only the new notes, so
            // the first upload is not sent again.
            runBlocking { dao.deleteNote(note(1, "Trip")); dao.addNote(*notes.toTypedArray()) }
            val sync = openSelection(SyncFetchNotesActivity::class.java, R.id.btn_sync_data)
            waitFor { sync.rows() == notes.size }
            sync.click(R.id.btn_select_all)
            sync.click(R.id.base_toolbar_done)
            idleFor(2000)
            assertTrue(sync.isFinishing)
        }
        runBlocking { dao.deleteNote(note(2, "Work")); dao.deleteNote(note(3, "Day 1/2. Rain")) }
        images.forEach { it.delete() }

        val fetch = openSelection(SyncFetchNotesActivity::class.java, R.id.btn_fetch_data)
        // The fetch lists all three notes, so the second sync did not replace what the first
        // stored.
        waitFor { fetch.rows() == 3 }
        fetch.click(R.id.btn_select_all)
        fetch.click(R.id.base_toolbar_done)
        waitFor { localNotes().size == 3 && fetch.isFinishing }
        assertEquals(listOf("1:Trip", "2:Work", "3:Day 1/2. Rain"), localNotes())
        // Trip's image, uploaded only in the first round, survives the second.
        assertEquals(listOf("bytes of Trip>20240101_120000.jpg", "bytes of Work>20240101_130000.jpg"), images.map { it.readText() })
    }

    @Test
    fun notesBackedUpDeletedAndRestoredComeBackWithTheirMedia() {
        runBlocking { dao.addNote(note(1, "Trip"), note(2, "Work")) }
        val image = media(File(pictures, "saved_media/customImages"), "Trip>20240101_120000.jpg")
        val video = media(movies, "Work>20240101_140000.mp4")

        val backup = openSelection(BackupRestoreActivity::class.java, R.id.btn_backup_data)
        waitFor { backup.rows() == 2 }
        backup.click(R.id.btn_select_all)
        backup.click(R.id.base_toolbar_done)
        idleFor(2000)
        assertTrue(backup.isFinishing)

        runBlocking { dao.deleteNote(note(1, "Trip")); dao.deleteNote(note(2, "Work")) }
        image.delete()
        video.delete()

        val restore = openSelection(BackupRestoreActivity::class.java, R.id.btn_restore_data)
        idle()
        val points = restore.findViewById<RecyclerView>(R.id.rv_backup_selection)
        // The single backup taken above shows as one restore point.
        assertEquals(1, restore.rows(R.id.rv_backup_selection))
        // Sizes and lays out the list by hand, so a view holder exists for row 0; without layout,
        // findViewHolderForAdapterPosition returns null.
        points.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        points.layout(0, 0, 480, 800)
        points.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Confirms the restore prompt.
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        waitFor { localNotes().size == 2 && restore.isFinishing }
        assertEquals(listOf("1:Trip", "2:Work"), localNotes())
        assertEquals("bytes of Trip>20240101_120000.jpg", image.readText())
        assertEquals("bytes of Work>20240101_140000.mp4", video.readText())
    }

    @Test
    fun syncAndFetchAskBeforeReplacingANoteOfTheSameTitle() {
        // The cloud already holds a Trip note, keyed by title under the user's notesData, with a
        // different id, 7.
        val cloudCopy = note(7, "Trip").apply { uploadedDate = "Mon 2024-01-01 10:00:00 AM" }
        Firebase.database.reference.child("users/user-1/syncData/notesData/Trip").setValue(Gson().toJson(cloudCopy))
        runBlocking { dao.addNote(note(1, "Trip")) }

        val sync = openSelection(SyncFetchNotesActivity::class.java, R.id.btn_sync_data)
        waitFor { sync.rows() == 1 }
        sync.click(R.id.btn_select_all)
        sync.click(R.id.base_toolbar_done)
        // Declining the replace prompt stops the sync: the screen stays open and usable.
        answerAlert(DialogInterface.BUTTON_NEGATIVE)
        idleFor(2000)
        assertFalse(sync.isFinishing)
        sync.assertUsable()

        val fetch = openSelection(SyncFetchNotesActivity::class.java, R.id.btn_fetch_data)
        waitFor { fetch.rows() == 1 }
        fetch.click(R.id.btn_select_all)
        fetch.click(R.id.base_toolbar_done)
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        // Accepting during the fetch replaces local note 1 with the cloud copy, so only 7:Trip
        // remains.
        waitFor { localNotes() == listOf("7:Trip") && fetch.isFinishing }
    }

    @Test
    fun aSyncTakesOneToFifteenNotes() {
        // Sixteen notes, one over the limit.
        runBlocking { dao.addNote(*Array(16) { note(it + 1, "Note ${it + 1}") }) }
        val sync = openSelection(SyncFetchNotesActivity::class.java, R.id.btn_sync_data)
        waitFor { sync.rows() == 16 }

        sync.click(R.id.base_toolbar_done)
        // Done with nothing chosen is refused first.
        assertEquals("Please Select at least one Entry!", ShadowToast.getTextOfLatestToast())
        sync.click(R.id.btn_select_all)
        sync.click(R.id.base_toolbar_done)
        // Selecting all sixteen is refused by count, and no upload starts.
        assertEquals("Max 15 Entries can be Selected!", ShadowToast.getTextOfLatestToast())
        idleFor(2000)
        assertFalse(sync.isFinishing)
        sync.assertUsable()
    }

    @Test
    fun aFailingDatabaseLiftsTheLoadingOverlayAndAFailedWriteIsTold() {
        // Writes unparsable JSON to this file before any screen opens.
        File(app.filesDir, "firebase-database.json").writeText("{ unreadable")
        for ((entry, button) in listOf(
            BackupRestoreActivity::class.java to R.id.btn_restore_data,
            SyncFetchNotesActivity::class.java to R.id.btn_fetch_data
        )) {
            val screen = openSelection(entry, button)
            idle()
            // Each screen still clears its overlay and touch block, and back closes it.
            screen.assertUsable()
            screen.onBackPressed()
            assertTrue(screen.isFinishing)
        }
        runBlocking { dao.addNote(note(1, "Trip")) }
        val backup = openSelection(BackupRestoreActivity::class.java, R.id.btn_backup_data)
        waitFor { backup.rows() == 1 }
        backup.click(R.id.btn_select_all)
        backup.click(R.id.base_toolbar_done)
        idleFor(2000)
        // With the file still unreadable, the backup upload fails and says so in a toast.
        assertTrue(ShadowToast.showedToast("Error uploading Note!"))
    }
}
