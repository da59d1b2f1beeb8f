/*
 * Checks that photos, picture-search results, video, audio and dictation become items of a note's
 * detail list, by driving NoteActivity under Robolectric. Each test opens a note titled "Trip"
 * that is seeded with empty text items. It taps through the add sheet or the images dialog, takes
 * the intent the note started for a result, and answers it with answer, or with runForResult,
 * which builds and runs the started screen itself. Results are read from the activity's private
 * noteDetailList and from the MediaPlayer inside the VideoPlayerDialog, both by reflection. Paid
 * features need paid to be called first. The picture-search tests start a local
 * PictureSearchServer that stopServer shuts down after each test.
 */
package com.quatetia.journal.media

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Environment
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.AddNoteBottomSheetFragment
import com.quatetia.journal.ui.note.NoteActivity
import com.quatetia.journal.ui.note.audio.AudioRecordActivity
import com.quatetia.journal.ui.note.audio.AudioRecorder
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.ImagesDialog
import com.quatetia.journal.utils.VideoPlayerDialog
import com.quatetia.journal.utils.pixabay.PixabayActivity
import com.quatetia.journal.utils.pixabay.PixabayAdapter
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import com.pixabay.PictureSearchServer
import java.io.File
import java.io.IOException
import java.util.Date

/** A microphone another app holds: the recorder can't be prepared. */
@Implements(MediaRecorder::class)
class BusyMicrophone : ShadowMediaRecorder() {
    /**
     * Every prepare call throws IOException, so any recorder prepared while this shadow is active
     * takes its failure path.
     */
    @Implementation
    override fun prepare(): Unit = throw IOException("microphone busy")
}

/** Issue 4: media items added to a note from the note screen. */
class NoteMediaTest : AppTest() {
    /**
     * Only the picture-search tests set this. It stays null in the other tests.
     */
    private var server: PictureSearchServer? = null

    /**
     * Runs after every test so a started server does not outlive it. The ?. call skips tests that
     * never started one.
     */
    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Runs the main looper once setup is done, so work the note posted while starting has finished
     * before the test reads the screen.
     */
    private fun openNote(vararg details: NoteDetail): NoteActivity = noteScreen(*details).get().also { idle() }

    /**
     * Returns the controller rather than the activity, so a test can recreate the screen.
     * Permissions are granted before the activity is built, so the screen's permission checks
     * already find them granted.
     */
    private fun noteScreen(vararg details: NoteDetail): ActivityController<NoteActivity> {
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // The title "Trip" reappears in saved media paths, which the tests check as "Trip>".
        val note = Note(title = "Trip", noteDetail = arrayListOf(*details))
        val intent = Intent(app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTE, note)
        return Robolectric.buildActivity(NoteActivity::class.java, intent).setup()
    }

    /**
     * An empty text item (type 2). Tests open with two of these, so indexes 0 and 1 are taken and
     * the first added media item sits at index 2.
     */
    private fun text() = NoteDetail(type = 2, content = "")

    /**
     * Reads the private field by reflection. The returned object is the activity's own list, so
     * reading it again after an action shows the change.
     */
    @Suppress("UNCHECKED_CAST")
    private fun NoteActivity.items() = NoteActivity::class.java.getDeclaredField("noteDetailList")
        .apply { isAccessible = true }.get(this) as List<NoteDetail>

    /**
     * Stores a subscription end 86,400,000 ms (24 hours) ahead, formatted with the app's
     * dateFormat, so tests that call this reach the video and audio screens instead of
     * BuyPremiumActivity.
     */
    private fun paid() = PrefManager.setSubscribeDetail(
        Constants.dateFormat.format(Date(System.currentTimeMillis() + 86_400_000)), "test-order"
    )

    /** The started screen is run and its answer handed back to the note, as Android would. */
    private fun answer(note: Activity, started: Intent, resultCode: Int, data: Intent?) {
        // Delivers the result to the note's onActivityResult for the matching started intent, then
        // runs whatever the note posted in response.
        shadowOf(note).receiveResult(started, resultCode, data)
        idle()
    }

    /**
     * Builds the screen from the very intent the note started and lets act drive it. It then hands
     * back whatever result code and data the screen set, so the note gets the same answer a device
     * would give.
     */
    private fun <T : Activity> runForResult(note: Activity, cls: Class<T>, act: (T) -> Unit = {}) {
        // Reading nextStartedActivityForResult removes that entry from the shadow's queue, so each
        // call handles the next started screen.
        val started = shadowOf(note).nextStartedActivityForResult.intent
        assertEquals(cls.name, started.component?.className)
        val screen = Robolectric.buildActivity(cls, started).setup().get()
        idle()
        act(screen)
        answer(note, started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * Idles first so the dialog fragment is attached. single() fails if no ImagesDialog, or more
     * than one, is shown.
     */
    private fun chooseInImagesDialog(note: FragmentActivity, id: Int) {
        idle()
        val dialog = note.supportFragmentManager.fragments.filterIsInstance<ImagesDialog>().single()
        dialog.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Takes the last sheet fragment because an earlier sheet may still be in the fragment list
     * after an earlier call.
     */
    private fun sheet(note: NoteActivity, id: Int) {
        note.findViewById<View>(R.id.float_note).performClick()
        idle()
        val sheet = note.supportFragmentManager.fragments.filterIsInstance<AddNoteBottomSheetFragment>().last()
        sheet.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Copies the stub red-apple PNG into the cache under the given name, overwriting any file
     * already there, and returns that file.
     */
    private fun picture(name: String) = File(app.cacheDir, name).apply {
        File("stubs/com/pixabay/pictures/red-apple.png").copyTo(this, true)
    }

    /**
     * Follows the dialog's exoPlayer field, then that object's mediaPlayer field, to reach the
     * android MediaPlayer that ShadowMediaPlayer tracks.
     */
    private fun playerOf(note: FragmentActivity): MediaPlayer {
        val dialog = note.supportFragmentManager.fragments.filterIsInstance<VideoPlayerDialog>().single()
        val exo = VideoPlayerDialog::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(dialog)!!
        return exo.javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(exo) as MediaPlayer
    }

    /**
     * Registers media info for the path before the tap, because ShadowMediaPlayer can only prepare
     * a data source it has info for. It scrolls first so the row's view holder exists, then
     * asserts that the dialog's player is playing.
     */
    private fun playRow(note: NoteActivity, index: Int, button: Int, path: String) {
        // Duration 3000 ms with no preparation delay, so the player prepares at once when idle
        // runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val list = note.findViewById<RecyclerView>(R.id.rv_note_activity)
        list.scrollToPosition(index)
        idle()
        list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(button).performClick()
        idle()
        assertTrue(playerOf(note).isPlaying)
    }

    /**
     * Photo path: the gallery icon opens the images dialog, the camera option starts
     * ACTION_IMAGE_CAPTURE, and the crop screen runs before the image item is added.
     */
    @Test
    fun cameraPhotoIsCroppedAndSavedAsImageItem() {
        val note = openNote(text(), text())
        note.findViewById<View>(R.id.img_gallery_note).performClick()
        chooseInImagesDialog(note, R.id.tv_camera)
        val capture = shadowOf(note).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // the camera writes the photo into the FileProvider file it was given
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writing through the content resolver puts the bytes into the file the FileProvider Uri
        // points to, which is where the note expects the photo.
        app.contentResolver.openOutputStream(output)!!.use { picture("shot.png").inputStream().copyTo(it) }
        // The camera answer carries no data Intent; the note must rely on the output Uri it
        // passed.
        answer(note, capture, Activity.RESULT_OK, null)
        // The crop screen runs with no user action, and its own result is handed back.
        runForResult(note, CropImageActivity::class.java)

        val image = note.items().last()
        assertEquals(0, image.type)
        // imageUri holds a file Uri string, and its path is the saved copy on disk.
        val saved = File(Uri.parse(image.imageUri).path!!)
        // Worked value: for the title "Trip" the saved path contains "customImages/Trip>", and the
        // file must not be empty.
        assertTrue(saved.path.contains("customImages/Trip>") && saved.length() > 0)
    }

    @Test
    fun galleryPhotoIsCroppedAndOnlyOneImageIsFree() {
        val note = openNote(text(), text())
        // a picked file that is no picture can't be saved, so it adds no image
        note.findViewById<View>(R.id.img_gallery_note).performClick()
        chooseInImagesDialog(note, R.id.tv_gallery)
        // Only the .png name looks like a picture; the content is plain text and cannot be
        // decoded.
        val notAPicture = File(app.cacheDir, "notes.png").apply { writeText("no picture") }
        answer(note, shadowOf(note).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notAPicture)))
        // The crop screen still starts and answers, but the item types stay [2, 2], so nothing was
        // added.
        runForResult(note, CropImageActivity::class.java)
        assertEquals(listOf(2, 2), note.items().map { it.type })

        note.findViewById<View>(R.id.img_gallery_note).performClick()
        chooseInImagesDialog(note, R.id.tv_gallery)
        val pick = shadowOf(note).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        answer(note, pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture("picked.png"))))
        runForResult(note, CropImageActivity::class.java)
        assertEquals(0, note.items().last().type)

        // a free user has had the one free image: the next one asks for premium
        shadowOf(note).clearNextStartedActivities()
        note.findViewById<View>(R.id.img_gallery_note).performClick()
        idle()
        // Exactly one start is expected: the premium screen, with no images dialog or picker
        // started.
        assertEquals(listOf(BuyPremiumActivity::class.java.name), started(note))
    }

    @Test
    fun pictureSearchFindsTypedWordsPagesOnScrollAndReturnsPick() {
        val pictures = File(app.cacheDir, "search").apply { mkdirs() }
        // 25 indexes (10 to 34) times 2 names gives 25 red-apple and 25 blue-sky files.
        for (i in 10..34) for (name in listOf("blue-sky", "red-apple"))
            File("stubs/com/pixabay/pictures/$name.png").copyTo(File(pictures, "$name-$i.png"))
        // Port 0 lets the system choose a free port. The url is read from the started server.
        server = PictureSearchServer(pictures, "test-key", 0).start()
        PrefManager.storeInPref("pixabay_url", server!!.url)
        PrefManager.storeInPref("pixabay_key", "test-key")

        val note = openNote(text(), text())
        note.findViewById<View>(R.id.tv_picture_search).performClick()
        runForResult(note, PixabayActivity::class.java) { search ->
            val grid = search.findViewById<RecyclerView>(R.id.rv_picture)
            // The adapter's own list object, so each check reads its current contents.
            val hits = (grid.adapter as PixabayAdapter).pixabayPicturesList
            val noResult = search.findViewById<View>(R.id.tv_no_result_found)
            // The opening search, with no words typed, fills the first page of 20.
            waitFor(20_000) { hits.size == 20 }
            // words are asked for once typing pauses, from page 1 again
            fun type(words: String, done: () -> Boolean) {
                // Copied before typing, so the assertion below compares against the hits as they
                // were.
                val before = hits.toList()
                search.findViewById<EditText>(R.id.et_search_picture).setText(words)
                // Robolectric's clock may run some tens of ms ahead of idleFor: check well inside the pause
                idleFor(PixabayActivity.SEARCH_DELAY / 2)
                // Half the delay in, nothing new has been fetched and the hits are unchanged.
                assertEquals(before, hits)
                idleFor(PixabayActivity.SEARCH_DELAY)
                waitFor(20_000, done)
            }
            type("red") { hits.size == 20 }
            // Scrolling far past the end asks for page two. Red has 25 matches, so the list grows
            // from 20 to 25.
            grid.scrollBy(0, 10_000)
            waitFor(20_000) { hits.size == 25 }
            assertTrue(hits.all { it.webformatURL!!.contains("/red-apple-") })
            type("cat") { noResult.visibility == View.VISIBLE }
            // A word with no match empties the list and shows the no-result view.
            assertEquals(0, hits.size)
            type("sky") { hits.size == 20 && noResult.visibility == View.GONE }
            assertTrue(hits.all { it.webformatURL!!.contains("/blue-sky-") })
            grid.scrollToPosition(0)
            idle()
            grid.findViewHolderForAdapterPosition(0)!!.itemView
                .findViewById<View>(R.id.img_pixabay_picture).performClick()
        }
        // The hit at position 0 is expected to be blue-sky-10, stored as the server's own picture
        // url.
        assertEquals("${server!!.url}pictures/blue-sky-10.png", note.items().last().imageUri)
    }

    @Test
    fun pictureSearchRefusedByServiceShowsNoPictures() {
        // The server accepts only "right-key"; the app is given "wrong-key".
        server = PictureSearchServer(File("stubs/com/pixabay/pictures"), "right-key", 0).start()
        PrefManager.storeInPref("pixabay_url", server!!.url)
        PrefManager.storeInPref("pixabay_key", "wrong-key")
        // Opened on its own, without a note, since only the search result matters here.
        val search = Robolectric.buildActivity(PixabayActivity::class.java).setup().get()
        waitFor(20_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.error_in_api), ShadowToast.getTextOfLatestToast())
        assertEquals(0, search.findViewById<RecyclerView>(R.id.rv_picture).adapter!!.itemCount)
    }

    @Test
    fun pictureSearchOffersRetryWhileServiceIsDown() {
        // Starting and then stopping a server yields a url whose port nothing listens on; the url
        // is still readable after stop.
        val url = PictureSearchServer(port = 0).start().run { stop(); url }
        PrefManager.storeInPref("pixabay_url", url)
        val search = Robolectric.buildActivity(PixabayActivity::class.java).setup().get()
        waitFor(20_000) { search.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        // Reuses the port from the saved url, so the app's stored address reaches the new server.
        server = PictureSearchServer(port = Uri.parse(url).port).start()
        search.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor(20_000) { search.findViewById<RecyclerView>(R.id.rv_picture).adapter!!.itemCount == 4 }
    }

    @Test
    fun capturedVideoIsAddedAndPlays() {
        paid()
        val note = openNote(text(), text())
        sheet(note, R.id.img_video)
        chooseInImagesDialog(note, R.id.tv_camera)
        val capture = shadowOf(note).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
        // The answer carries no data Intent. The item is still expected, and its file must exist.
        answer(note, capture, Activity.RESULT_OK, null)
        val video = note.items().last()
        assertEquals(3, video.type)
        assertTrue(File(video.videoUri!!).exists())
        // Row 2, because the two text items sit at indexes 0 and 1.
        playRow(note, 2, R.id.img_play_video, video.videoUri!!)
    }

    @Test
    fun videoPlayingWhileTheScreenTurnsGoesOnInOnePlayerOnTheNewScreen() {
        val clip = File(app.cacheDir, "clip.mp4").apply { writeText("clip") }
        // Built without openNote so the controller is kept for recreate. The file's content does
        // not matter, because ShadowMediaPlayer uses the registered media info.
        val screen = noteScreen(text(), text(), NoteDetail(type = 3, videoUri = clip.path))
        idle()
        playRow(screen.get(), 2, R.id.img_play_video, clip.path)
        val first = playerOf(screen.get())
        screen.recreate()
        idle()
        // END is the state a MediaPlayer reaches after release, so the old player was released and
        // not left running.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(playerOf(screen.get()).isPlaying)
        val dialog = screen.get().supportFragmentManager.fragments.filterIsInstance<VideoPlayerDialog>().single()
        // The dialog's window context wraps the new activity, not the destroyed one.
        assertSame(screen.get(), (dialog.requireDialog().context as ContextWrapper).baseContext)
    }

    @Test
    fun pickedVideoOfTwentySecondsAtMostIsCopied() {
        paid()
        val note = openNote(text(), text())
        sheet(note, R.id.img_video)
        chooseInImagesDialog(note, R.id.tv_gallery)
        val pick = shadowOf(note).nextStartedActivityForResult.intent
        val long = Uri.fromFile(File(app.cacheDir, "long.mp4").apply { writeText("long") })
        val short = Uri.fromFile(File(app.cacheDir, "short.mp4").apply { writeText("short") })
        // Media info is keyed by the Uri data source, so the app's duration check reads these
        // values for the picked Uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, long), ShadowMediaPlayer.MediaInfo(21_000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, short), ShadowMediaPlayer.MediaInfo(20_999, 0))
        answer(note, pick, Activity.RESULT_OK, Intent().setData(long))
        // The refused pick leaves only the two text items.
        assertEquals(2, note.items().size)
        answer(note, pick, Activity.RESULT_OK, Intent().setData(short))
        // The file at the stored path holds the picked file's text.
        assertEquals("short", File(note.items().last().videoUri!!).readText())
    }

    @Test
    fun recordedAudioIsAddedAndPlays() {
        paid()
        val note = openNote(text(), text())
        sheet(note, R.id.img_audio)
        chooseInImagesDialog(note, R.id.tv_camera)
        runForResult(note, AudioRecordActivity::class.java) { recorder ->
            recorder.findViewById<View>(R.id.tv_record_voice).performClick()
            // Advances Robolectric's clock while recording, so the recorder screen's timer ticks.
            idleFor(3_100)
            recorder.findViewById<View>(R.id.tv_record_voice).performClick()
            // Stop, then done, which sets the screen's result that runForResult returns to the
            // note.
            recorder.findViewById<View>(R.id.base_toolbar_done).performClick()
        }
        val audio = note.items().last()
        assertEquals(4, audio.type)
        assertEquals("record", audio.audioType)
        assertEquals("00:02", audio.audioTime)
        assertTrue(audio.audioPath!!.contains("Trip>"))
        playRow(note, 2, R.id.img_play_audio, audio.audioPath!!)
    }

    /**
     * Passes the note name "Trip" the recorder screen is given by its caller.
     */
    private fun recordScreen() = Robolectric.buildActivity(AudioRecordActivity::class.java,
        Intent(app, AudioRecordActivity::class.java).putExtra("noteName", "Trip")).setup()

    @Test
    fun leavingWhileRecordingFreesTheMicrophoneAndStopsTheClock() {
        val screen = recordScreen()
        screen.get().findViewById<View>(R.id.tv_record_voice).performClick()
        idleFor(1_100)
        // Reads the screen's private recorder by reflection, so its MediaRecorder can be checked
        // after the screen is destroyed.
        val recorder = AudioRecordActivity::class.java.getDeclaredField("audioRecorder")
            .apply { isAccessible = true }.get(screen.get()) as AudioRecorder
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder.recorder).state)
        val time = screen.get().findViewById<TextView>(R.id.tv_record_time)
        // Lets any tick that was already due run first, then takes the shown time; 3,000 ms later
        // it must be unchanged.
        idleFor(1_100)
        val shown = time.text.toString()
        idleFor(3_000)
        assertEquals(shown, time.text.toString())
    }

    @Test
    @Config(shadows = [BusyMicrophone::class])
    fun aRecordingThatCannotStartGivesNoAudio() {
        val screen = recordScreen().get()
        screen.findViewById<View>(R.id.tv_record_voice).performClick()
        idleFor(2_100)
        screen.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertEquals("Please record audio first.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun noFileForTheRecordingClosesTheScreenWithNoAudio() {
        // the app's music folder can't hold files
        app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.apply { deleteRecursively(); writeText("") }
        // Opening the screen is enough, with no tap: it finishes at once with RESULT_CANCELED.
        val screen = recordScreen().get()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun pickedAudioOfTwentySecondsAtMostIsAdded() {
        paid()
        val note = openNote(text(), text())
        sheet(note, R.id.img_audio)
        chooseInImagesDialog(note, R.id.tv_gallery)
        val pick = shadowOf(note).nextStartedActivityForResult.intent
        val long = Uri.fromFile(File(app.cacheDir, "long.mp3").apply { writeText("long") })
        val short = Uri.fromFile(File(app.cacheDir, "short.mp3").apply { writeText("short") })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, long), ShadowMediaPlayer.MediaInfo(21_000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, short), ShadowMediaPlayer.MediaInfo(20_999, 0))
        answer(note, pick, Activity.RESULT_OK, Intent().setData(long))
        assertEquals(2, note.items().size)
        answer(note, pick, Activity.RESULT_OK, Intent().setData(short))
        assertEquals("pick" to short.toString(), note.items().last().let { it.audioType to it.audioPath })
    }

    @Test
    fun dictationIsAppendedToOpenText() {
        paid()
        val note = openNote(text(), NoteDetail(type = 2, content = "Dear diary, "))
        // the user taps the second text, which opens it in the editor, then the microphone
        val list = note.findViewById<RecyclerView>(R.id.rv_note_activity)
        // The transparent view over row 1 is what opens that text in the separate editor.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.view_transparent).performClick()
        idle()
        // Robolectric's WebView never takes focus (its stand-in engine refuses it): mark the opened
        // editor focused, as the tap would on a device
        val editor = note.findViewById<View>(R.id.separate_notes_editor)
        // Sets the bit in View's private flags by reflection; OR keeps the flags already set.
        View::class.java.getDeclaredField("mPrivateFlags").apply { isAccessible = true }.let {
            it.setInt(editor, it.getInt(editor) or 0x2 /* PFLAG_FOCUSED */)
        }
        note.findViewById<View>(R.id.img_mic_note).performClick()
        val speech = shadowOf(note).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.action)
        answer(note, speech, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("it rained")))
        // Worked value: "Dear diary, " + "it rained" gives "Dear diary, it rained", with no
        // separator added.
        assertEquals("Dear diary, it rained", note.items()[1].content)
    }

    @Test
    fun premiumMediaSendFreeUserToPremiumScreen() {
        val note = openNote(text(), text())
        shadowOf(note).clearNextStartedActivities()
        note.findViewById<View>(R.id.img_mic_note).performClick()
        sheet(note, R.id.img_video)
        sheet(note, R.id.img_audio)
        assertEquals(List(3) { BuyPremiumActivity::class.java.name }, started(note))
    }

    /**
     * Drains the queue: the sequence stops at the first null, and each entry becomes its component
     * class name.
     */
    private fun started(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
}
