/*
 * Moves journal data between the device and the user's Firebase Realtime Database and Storage, all
 * under a path keyed by the logged-in user id. Uploads write each note as a JSON string, push its
 * linked canvas-cover, web-view-cover, custom-image, audio and video files to Storage, and record
 * those file names in lists under syncData. Downloads read the same tree back, match file names to
 * the selected note titles, and save the files into app-specific picture, music and movie folders.
 * Quotes, the trial flag and purchase records each have their own node. The singleton remembers
 * which screen started the current job in activityContextNotes or activityContextSyncQuotes, and
 * showLoadingAndRestrictTouch relies on that, so each public entry point stores its activity
 * before showing loading.
 */
package com.quatetia.journal.data.firebase

import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.PurchaseHolder
import com.quatetia.journal.ui.selectionNotes.BackupNotesModel
import com.quatetia.journal.ui.selectionNotes.NotesSelectionListActivity
import com.quatetia.journal.ui.selectionNotes.SelectableNoteModel
import com.quatetia.journal.ui.syncQuotes.SyncQuotesActivity
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.NotesViewModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * As a singleton, every field below is process-wide state shared by all screens; a second job
 * started before the first one finishes overwrites the stored activity and the cached snapshots.
 */
object FirebaseHelper {

    /**
     * Set true when a job starts and false when it ends, either through
     * showLoadingAndRestrictTouch or directly in the delayed finish blocks of the note upload; it
     * is public, so other code can read it to tell whether a transfer is running.
     */
    var isProcessing = false
    /**
     * Screen that receives loading, touch and result callbacks for note jobs; the quote methods
     * set it to null, which switches showLoadingAndRestrictTouch over to
     * activityContextSyncQuotes.
     */
    private var activityContextNotes: NotesSelectionListActivity? = null
    /**
     * Screen for quote jobs; it is used only while activityContextNotes is null, and nothing here
     * clears it.
     */
    private var activityContextSyncQuotes: SyncQuotesActivity? = null
    private val databaseRef: DatabaseReference = Firebase.database.reference
    /**
     * These children of syncData are cached by getNotesFromFirebase before the download methods
     * read them; because they are lateinit, reading any of them before that first fetch throws.
     */
    private lateinit var notes: DataSnapshot
    private lateinit var canvasCoverImages: DataSnapshot
    private lateinit var webViewCoverImages: DataSnapshot
    private lateinit var customImages: DataSnapshot
    private lateinit var audioFiles: DataSnapshot
    private lateinit var videoFiles: DataSnapshot
    /**
     * The application context is used for toasts and folder paths, so neither depends on which
     * activity is stored.
     */
    private val context = BaseApp.context
    private val storageRef = FirebaseStorage.getInstance().reference
    /**
     * The folder paths are computed once, when the object is first used; the downloads create
     * subfolders under them as needed.
     */
    private val rootImagesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
    private val rootAudioDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString()
    private val rootVideoDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString()

    // sync & Upload notes .......................................................................
    fun uploadNotesToFirebase(
        selectedNotes: ArrayList<Note>,
        activityContext: NotesSelectionListActivity,
        isBackup: Boolean
    ) {
        // Stored first, because showLoadingAndRestrictTouch and the final back press both read
        // activityContextNotes.
        activityContextNotes = activityContext
        showLoadingAndRestrictTouch(true)
        context.showToast("Uploading Data...")
        val userRef: DatabaseReference
        // A backup goes under backupData in a new child named by the current time to the minute,
        // so each run forms its own restore point unless two runs fall in the same minute. A sync
        // goes under syncData/notesData, where a note replaces any older one with the same key.
        // The media file names below always go to syncData, whichever mode is used.
        if (isBackup) {
            val date =
                SimpleDateFormat("EEE yyyy-MM-dd 'at' hh:mm a", Locale.US).format(Date())

            userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("backupData")
                .child(date)
            // backup version
        } else {
            userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("syncData")
                .child("notesData") // sync version.
        }
        // Each note is stamped with an upload time to the second and stored as a JSON string
        // rather than as structured children, so readers parse it back with Gson from
        // value.toString().
        for (note in selectedNotes) {
            note.uploadedDate =
                SimpleDateFormat("EEE yyyy-MM-dd hh:mm:ss a", Locale.US).format(Date())
            val noteJson = Gson().toJson(note)
            // The note title, escaped by keyOf, is the child key, so notes that share a title
            // overwrite each other. A null title throws here.
            userRef.child(keyOf(note.title!!)).setValue(noteJson)
                .addOnCompleteListener {
                    if (!it.isSuccessful) context.showToast("Error uploading Note!")
                }
        }
        // The five media uploads start without waiting for the note writes to finish; only
        // uploadVideoFiles ends the job, closing the screen either after a delay or after the
        // video names are saved.
        uploadWebViewCoverImagesToFirebase(selectedNotes)
        uploadCanvasCoverImagesToFirebase(selectedNotes)
        uploadCustomImagesToFirebase(selectedNotes)
        uploadAudioFiles(selectedNotes)
        uploadVideoFiles(selectedNotes)
    }

    /**
     * Uploads each canvas-cover file of the selected notes to a per-user Storage folder under its
     * own file name. Successful names are collected, and once their count equals the file count
     * the whole list is written by uploadCanvasCoverTitles. A single failed upload keeps the count
     * from ever matching, so that batch's names are not written. A null file list does nothing.
     */
    private fun uploadCanvasCoverImagesToFirebase(selectedNotes: ArrayList<Note>) {
        val canvasCoverImageFiles = FilesHelper.getCanvasCoverImageFiles(selectedNotes)
        val canvasCoverImagesSize = canvasCoverImageFiles?.size
        val canvasCoverImagesTitlesList = arrayListOf<String>()

        canvasCoverImageFiles?.forEach { file ->
            val imageRef = storageRef.child("JournalCanvasImages/${PrefManager.getLoggedInUserId()}/${file.name}")
            imageRef.putFile(Uri.fromFile(file))
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        canvasCoverImagesTitlesList.add(file.name)
                        // Example: with three files the size is 3, and the names are written only
                        // when the third success arrives, in whatever order the uploads finish.
                        if (canvasCoverImagesSize == canvasCoverImagesTitlesList.size) {
                            uploadCanvasCoverTitles(canvasCoverImagesTitlesList)
                        }
                    }
                }
        }
    }

    /**
     * Each name becomes a pair whose key is escaped by keyOf and whose value is the raw file name,
     * and the downloads later read that raw value. Example: 'a.png' is stored with key 'a%2Epng'
     * and value 'a.png'.
     */
    private fun uploadCanvasCoverTitles(canvasCoverTitlesList: ArrayList<String>) {
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId())
            .child("syncData").child("canvasCoverImages")
        // updateChildren adds this batch's file names, keyed by name, beside those stored before.
        userRef.updateChildren(canvasCoverTitlesList.associateBy { keyOf(it) })
            .addOnCompleteListener { info ->
                if (!info.isSuccessful) {
                    Timber.d(info.exception)
                }
            }
    }

    /**
     * Uses the same collect-then-write pattern as the canvas covers, this time for custom images,
     * and the names go to syncData/customImages.
     */
    private fun uploadCustomImagesToFirebase(selectedNotes: ArrayList<Note>) {
        val customImageFiles = FilesHelper.getCustomImagesFiles(selectedNotes)
        val customImagesSize = customImageFiles?.size
        val customImagesTitlesList = arrayListOf<String>()

        customImageFiles?.forEach { file ->
            val imageRef = storageRef.child("JournalCustomImages/${PrefManager.getLoggedInUserId()}/${file.name}")
            imageRef.putFile(Uri.fromFile(file)).addOnCompleteListener {
                if (it.isSuccessful) {
                    customImagesTitlesList.add(file.name)
                    if (customImagesSize == customImagesTitlesList.size) {
                        uploadCustomImageTitles(customImagesTitlesList)
                    }
                }
            }
        }
    }

    private fun uploadCustomImageTitles(customImagesTitleList: ArrayList<String>) {
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId())
            .child("syncData").child("customImages")
        userRef.updateChildren(customImagesTitleList.associateBy { keyOf(it) })
            .addOnCompleteListener { info ->
                if (!info.isSuccessful) {
                    Timber.d(info.exception)
                }
            }
    }

    /**
     * Uses the same collect-then-write pattern for web-view cover images, and the names go to
     * syncData/webViewCoverImages.
     */
    private fun uploadWebViewCoverImagesToFirebase(selectedNotes: ArrayList<Note>) {
        val webViewImageFiles = FilesHelper.getWebViewCoverImageFiles(selectedNotes)
        val webViewImagesSize = webViewImageFiles?.size
        val webViewImagesTitlesList = arrayListOf<String>()

        webViewImageFiles?.forEach { file ->
            val imageRef = storageRef.child("JournalWebViewImages/${PrefManager.getLoggedInUserId()}/${file.name}")
            imageRef.putFile(Uri.fromFile(file)).addOnCompleteListener {
                if (it.isSuccessful) {
                    webViewImagesTitlesList.add(file.name)
                    if (webViewImagesSize == webViewImagesTitlesList.size) {
                        uploadWebViewTitlesToFirebase(webViewImagesTitlesList)
                    }
                }
            }
        }
    }

    private fun uploadWebViewTitlesToFirebase(webViewImagesTitlesList: ArrayList<String>) {
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId())
            .child("syncData").child("webViewCoverImages")
        userRef.updateChildren(webViewImagesTitlesList.associateBy { keyOf(it) })
            .addOnCompleteListener { info ->
                if (!info.isSuccessful) {
                    Timber.d(info.exception)
                }
            }
    }

    /**
     * Uses the same collect-then-write pattern for audio files, and the names go to
     * syncData/audioFiles.
     */
    private fun uploadAudioFiles(selectedNotes: ArrayList<Note>) {
        val audioFiles = FilesHelper.getAudioFiles(selectedNotes)
        val audioFilesSize = audioFiles?.size
        val audioFilesTitlesList = arrayListOf<String>()

        audioFiles?.forEach { file ->
            val audioRef = storageRef.child("JournalAudioFiles/${PrefManager.getLoggedInUserId()}/${file.name}")
            audioRef.putFile(Uri.fromFile(file)).addOnCompleteListener {
                if (it.isSuccessful) {
                    audioFilesTitlesList.add(file.name)
                    if (audioFilesSize == audioFilesTitlesList.size) {
                        uploadAudioFilesTitlesToFirebase(audioFilesTitlesList)
                    }
                }
            }
        }
    }

    private fun uploadAudioFilesTitlesToFirebase(titlesList: ArrayList<String>) {
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("syncData")
            .child("audioFiles")
        userRef.updateChildren(titlesList.associateBy { keyOf(it) })
            .addOnCompleteListener { info ->
                if (!info.isSuccessful) {
                    Timber.d(info.exception)
                }
            }
    }

    /**
     * Uploads video files like the other media, but also ends the whole upload job. With no video
     * files, whether the list is null or empty, the job finishes after two seconds; otherwise it
     * finishes in uploadVideoFilesTitlesToFirebase once every video has uploaded.
     */
    private fun uploadVideoFiles(selectedNotes: ArrayList<Note>) {
        val videoFiles = FilesHelper.getVideoFiles(selectedNotes)
        val videoFilesSize = videoFiles?.size
        val videoFileTitlesList = arrayListOf<String>()

        if (videoFiles != null) {
            if (videoFiles.size == 0) {
                // The finish runs after two seconds without waiting for the note writes or the
                // other media uploads, which go on in the background. It clears isProcessing
                // directly instead of calling showLoadingAndRestrictTouch, then leaves the screen
                // through onBackPressed.
                Handler().postDelayed({
                    isProcessing = false
                    context.showToast("Uploading Finished")
                    activityContextNotes!!.onBackPressed() // submit action
                }, 2000)
            }
        } else {
            Handler().postDelayed({
                isProcessing = false
                context.showToast("Uploading Finished")
                activityContextNotes!!.onBackPressed() // submit action
            }, 2000)
        }

        videoFiles?.forEach { file ->
            val videoRef = storageRef.child("JournalVideoFiles/${PrefManager.getLoggedInUserId()}/${file.name}")
            videoRef.putFile(Uri.fromFile(file)).addOnCompleteListener {
                if (it.isSuccessful) {
                    videoFileTitlesList.add(file.name)
                    if (videoFilesSize == videoFileTitlesList.size) {
                        uploadVideoFilesTitlesToFirebase(videoFileTitlesList)
                    }
                } else {
                    // A failed video upload hides loading and restores touch, but the screen stays
                    // open. The video names are not written, because the success count can no
                    // longer reach the total.
                    showLoadingAndRestrictTouch(false)
                }
            }
        }
    }

    /**
     * Writes the video names. On success it closes the screen after two seconds; on failure it
     * unlocks the screen and keeps it open.
     */
    private fun uploadVideoFilesTitlesToFirebase(titlesList: ArrayList<String>) {
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("syncData")
            .child("videoFiles")
        userRef.updateChildren(titlesList.associateBy { keyOf(it) })
            .addOnCompleteListener { info ->
                if (info.isSuccessful) {
                    Handler().postDelayed({
                        isProcessing = false
                        context.showToast("Uploading Finished")
                        activityContextNotes!!.onBackPressed()   // submit action
                    }, 2000)

                } else {
                    context.showToast("Failed adding list of video Titles")
                    Timber.d(info.exception)
                    showLoadingAndRestrictTouch(false)
                    context.showToast("Uploading Finished")
                }
            }
    }


    // fetch & Download Notes.......................................................................
    fun getBackupPointsFromFirebase(activityContext: NotesSelectionListActivity) {
        // Reads every restore point under backupData once. Each child becomes a BackupNotesModel
        // holding its key, the time string it was saved under, and the notes parsed from its JSON
        // children, and the list goes to the activity. An empty node still calls
        // onBackupsDownload, with an empty list.
        activityContextNotes = activityContext
        showLoadingAndRestrictTouch(true)
        context.showToast("Fetching Restore Points")
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("backupData")
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val backupsList = arrayListOf<BackupNotesModel>()  // objects.
                val totalChildrenCount = snapshot.childrenCount
                if (totalChildrenCount == 0L) {
                    context.showToast("No Restore Points Found!")
                } else {
                    for (backups in snapshot.children) {
                        val date = backups.key.toString()
                        val notesList = backups.children

                        val notes = arrayListOf<Note>()
                        for (note in notesList) {
                            // Each stored value is the JSON string written by
                            // uploadNotesToFirebase, so toString hands it to Gson unchanged.
                            val myNote = Gson().fromJson(note.value.toString(), Note::class.java)
                            notes.add(myNote)
                        }
                        val restoreOptions = BackupNotesModel(date, notes)
                        backupsList.add(restoreOptions)
                    }
                    context.showToast("Backup points loaded.")
                }
                showLoadingAndRestrictTouch(false)
                activityContext.onBackupsDownload(backupsList)
            }

            // On a read error the activity gets no result callback; only the loading state is
            // cleared.
            override fun onCancelled(error: DatabaseError) {
                context.showToast("Error Loading backups")
                Timber.d(error.message)
                showLoadingAndRestrictTouch(false)
            }
        })
    }

    // get only notes data of user. no downloading of images, audio, videos or canvasCovers. can be used to display only.
    fun getNotesOnlyFromFirebase(activityContext: NotesSelectionListActivity) {
        // Lists the synced notes for selection, each wrapped as unselected, and downloads no
        // files.
        val selectableNotes = arrayListOf<SelectableNoteModel>()
        activityContextNotes = activityContext
        showLoadingAndRestrictTouch(true)
        context.showToast("Fetching Synced Notes...")
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("syncData")
            .child("notesData")
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                var counter = 0L
                val totalChildrenCount = snapshot.childrenCount
                if (totalChildrenCount == 0L) {
                    activityContext.onNotesDownloaded(selectableNotes)  // informs the activity that the list is empty
                    showLoadingAndRestrictTouch(false)
                    return
                }
                for (noteSnapshot in snapshot.children) {
                    val note = Gson().fromJson(noteSnapshot.value.toString(), Note::class.java)
                    selectableNotes.add(SelectableNoteModel(note, false))
                    counter += 1  //  counter = counter + 1
                    // The counter reaches the total only on the last child, so the list is
                    // delivered exactly once, after the loop has filled it; with 4 children, for
                    // example, the callback fires on the fourth pass.
                    if (counter == totalChildrenCount) {
                        showLoadingAndRestrictTouch(false)
                        activityContext.onNotesDownloaded(selectableNotes)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                context.showToast("Error Getting Notes")
                Timber.d(error.message)
                showLoadingAndRestrictTouch(false)
            }
        })
    }

    // get all the notes this user has on firebase
    fun getAllSyncedNotes(activityContext: NotesSelectionListActivity) {
        // Unlike getNotesOnlyFromFirebase, this shows no toasts, delivers plain notes, and sends
        // an empty list through the same callback when nothing is stored.
        activityContextNotes = activityContext
        showLoadingAndRestrictTouch(true)

        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("syncData")
            .child("notesData")
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val notes = arrayListOf<Note>()
                for (noteSnapshot in snapshot.children) {
                    val myNote = Gson().fromJson(noteSnapshot.value.toString(), Note::class.java)
                    notes.add(myNote)
                }
                showLoadingAndRestrictTouch(false)
                activityContext.onSyncedNotesDownload(notes)
            }

            override fun onCancelled(error: DatabaseError) {
                Timber.d(">>>>> getAllSyncedNotes exception: ${error.message}")
                showLoadingAndRestrictTouch(false)
            }
        })
    }

    // download notes means notes, coverImages and files...............................
    fun getNotesFromFirebase(
        selectedNotes: ArrayList<String>,
        activityContext: NotesSelectionListActivity,
        getOnlyNotesData: Boolean
    ) {
        // Fetches the whole syncData node in one read, caches its children in the lateinit fields,
        // and then starts the per-kind downloads, each filtered by the given note titles.
        activityContextNotes = activityContext
        showLoadingAndRestrictTouch(true)
        context.showToast("Downloading Data")
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId())
            .child("syncData")
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                notes = dataSnapshot.child("notesData")
                // The empty-notes stop applies only when getOnlyNotesData is false; when it is
                // true the method goes on to download files even if no notes are stored.
                if (!getOnlyNotesData && notes.childrenCount == 0L) {
                    context.showToast("No Data to Download.")
                    showLoadingAndRestrictTouch(false)
                    return
                }
                canvasCoverImages = dataSnapshot.child("canvasCoverImages")
                webViewCoverImages = dataSnapshot.child("webViewCoverImages")
                customImages = dataSnapshot.child("customImages")
                audioFiles = dataSnapshot.child("audioFiles")
                videoFiles = dataSnapshot.child("videoFiles")

                // Note records reach the local database only when getOnlyNotesData is false, while
                // the file downloads run in both cases; the video step is the one that ends the
                // job and closes the screen.
                if (!getOnlyNotesData) handleNotesData(selectedNotes)
                downloadCanvasCoverFilesFromFirebaseStorage(selectedNotes)
                downloadWebViewFilesFromFirebaseStorage(selectedNotes)
                downloadCustomImageFilesFromFirebaseStorage(selectedNotes)
                downloadAudioFilesFromFirebaseStorage(selectedNotes)
                downloadVideoFilesFromFirebaseStorage(selectedNotes)
            }

            override fun onCancelled(dbError: DatabaseError) {
                Timber.d("Cant get notes ------------ ${dbError.message}")
                showLoadingAndRestrictTouch(false)
            }
        })
    }

    private fun handleNotesData(selectedNotes: ArrayList<String>) {
        // The view model comes from the stored notes activity, so this must run while that
        // activity is alive; each matching note is passed to addNote.
        val viewModel = ViewModelProvider(activityContextNotes!!).get(NotesViewModel::class.java)

        val notesSnapshots = notes.children
        for (noteSnapshot in notesSnapshots) {
            // Keys were escaped by keyOf on upload, so Uri.decode turns them back into titles
            // before matching; for example, key 'My%2Enote' decodes to 'My.note'.
            val noteSnapshotTitle = Uri.decode(noteSnapshot.key)
            val isNotePresent =  // check if note is there or not, if yes download it, otherwise ignore.
                selectedNotes.any { selectedNoteTitle -> selectedNoteTitle == noteSnapshotTitle }

            if (isNotePresent) {
                val note = Gson().fromJson(noteSnapshot.value.toString(), Note::class.java)
                viewModel.addNote(note)
            }
        }
    }

    /**
     * For each stored canvas-cover name, the part before its last '>' is compared with the
     * selected titles. On a match, the file is fetched from Storage into saved_media/canvasCovers
     * under its stored name.
     */
    private fun downloadCanvasCoverFilesFromFirebaseStorage(selectedNotes: ArrayList<String>) {

        for (canvasCoverSnapShot in canvasCoverImages.children) {
            val canvasCoverName =  // part before the last '>' is the note title
                canvasCoverSnapShot.value.toString().substring(
                    0, canvasCoverSnapShot.value.toString()
                        .lastIndexOf('>')
                )
            // Example: the value 'Trip>cover1.png' gives 'Trip', so that file downloads only if
            // 'Trip' is selected. A value with no '>' makes lastIndexOf return -1, and substring
            // then throws.
            val isNoteCoverPresent = selectedNotes.any { selectedNoteTitle -> selectedNoteTitle == canvasCoverName }

            if (isNoteCoverPresent) {
                val fileRef = storageRef.child(
                    "JournalCanvasImages//${PrefManager.getLoggedInUserId()}/${canvasCoverSnapShot.value.toString()}"
                )
                val localFile = File("$rootImagesDir/saved_media/canvasCovers")
                // mkdirs creates the whole path, including any missing parents, on the first
                // download.
                if (!localFile.exists()) localFile.mkdirs()
                val mFile = File(localFile, canvasCoverSnapShot.value.toString())

                // A failure is only logged: the loop goes on and nothing is reported to the user.
                fileRef.getFile(mFile).addOnCompleteListener {
                    if (!it.isSuccessful) {
                        Timber.d(it.exception)
                    }
                }
            }
        }
    }

    /**
     * Applies the same title match and download to custom images, saving them into
     * saved_media/customImages.
     */
    private fun downloadCustomImageFilesFromFirebaseStorage(selectedNotes: ArrayList<String>) {
        for (customImagesSnapShot in customImages.children) {
            val fileName = customImagesSnapShot.value.toString().substring(
                0, customImagesSnapShot.value.toString().lastIndexOf('>')
            )

            val isCustomImagePresent =
                selectedNotes.any { selectedNoteTitle -> selectedNoteTitle == fileName }

            if (isCustomImagePresent) {
                val storageFileRef = storageRef.child(
                    "JournalCustomImages//${PrefManager.getLoggedInUserId()}/${customImagesSnapShot.value.toString()}"
                )
                val folder = File("$rootImagesDir/saved_media/customImages")
                if (!folder.exists()) folder.mkdirs()
                val singleFile = File(folder, customImagesSnapShot.value.toString())
                storageFileRef.getFile(singleFile).addOnCompleteListener {
                    if (!it.isSuccessful) {
                        Timber.d(it.exception)
                    }
                }
            }
        }
    }

    /**
     * Applies the same title match and download to web-view covers, saving them into
     * saved_media/webViewCovers.
     */
    private fun downloadWebViewFilesFromFirebaseStorage(selectedNotes: ArrayList<String>) {
        for (webViewSnapShot in webViewCoverImages.children) {
            val fileName = webViewSnapShot.value.toString().substring(
                0, webViewSnapShot.value.toString().lastIndexOf('>')
            )

            val isWebViewCoverPresent =
                selectedNotes.any { selectedNoteTitle -> selectedNoteTitle == fileName }

            if (isWebViewCoverPresent) {
                val fileRef = storageRef.child(
                    "JournalWebViewImages//${PrefManager.getLoggedInUserId()}/${webViewSnapShot.value}"
                )
                val folder = File("$rootImagesDir/saved_media/webViewCovers")
                if (!folder.exists()) folder.mkdirs()
                val singleFile = File(folder, webViewSnapShot.value.toString())
                fileRef.getFile(singleFile).addOnCompleteListener {
                    if (!it.isSuccessful) {
                        Timber.d(it.exception)
                    }
                }
            }
        }
    }

    /**
     * Applies the same title match and download to audio files, saving them directly in the music
     * folder.
     */
    private fun downloadAudioFilesFromFirebaseStorage(selectedNotes: ArrayList<String>) {
        for (audioFileSnapshot in audioFiles.children) {
            val fileName = audioFileSnapshot.value.toString().substring(
                0, audioFileSnapshot.value.toString().lastIndexOf('>')
            )
            val isAudioFilePresent =
                selectedNotes.any { selectedNoteTitle -> selectedNoteTitle == fileName }

            if (isAudioFilePresent) {
                val audioFileRef = storageRef.child(
                    "JournalAudioFiles//${PrefManager.getLoggedInUserId()}//${audioFileSnapshot.value}"
                )
                val folder = File(rootAudioDir)
                if (!folder.exists()) folder.mkdirs()
                val singleFile = File(folder, audioFileSnapshot.value.toString())

                audioFileRef.getFile(singleFile).addOnCompleteListener {
                    if (!it.isSuccessful) Timber.d("<<<<<<<<<<<< audioException ${it.exception?.message}")
                }
            }
        }
    }

    /**
     * First collects the names of the matching videos, then downloads them and counts completions,
     * success and failure alike. When the count reaches the number selected, it clears loading,
     * announces completion and closes the screen; downloads of the other kinds are not awaited.
     */
    private fun downloadVideoFilesFromFirebaseStorage(selectedNotes: ArrayList<String>) {
        var counter = 0L
        val selectedVideosTitleList = arrayListOf<String>()
        for (videoSnapshot in videoFiles.children) {  // all videos of this user on firebase.
            val fileName = videoSnapshot.value.toString().substring(
                0, videoSnapshot.value.toString().lastIndexOf('>')
            )

            val isVideoPresent = selectedNotes.any { selectedNote -> selectedNote == fileName }

            if (isVideoPresent) selectedVideosTitleList.add(videoSnapshot.value.toString())
        }

        // With no matching videos the job ends at once, while the other downloads may still be
        // running.
        if (selectedVideosTitleList.size == 0) {
            showLoadingAndRestrictTouch(false)
            context.showToast("Download Complete")
            activityContextNotes!!.onBackPressed()
        } else {
            for (fileName in selectedVideosTitleList) {
                val videoRef = storageRef.child("JournalVideoFiles//${PrefManager.getLoggedInUserId()}/$fileName")

                val folder = File(rootVideoDir)
                if (!folder.exists()) folder.mkdirs()
                val singleFile = File(folder, fileName)
                videoRef.getFile(singleFile).addOnCompleteListener {
                    if (!it.isSuccessful) {
                        // A failed video download sets isClickAble on the activity but still
                        // counts, so the screen still closes after the last completion.
                        activityContextNotes!!.isClickAble = true
                        Timber.d(it.exception)
                    }
                    counter++
                    // to close the dialog once all the files download.
                    if (counter == selectedVideosTitleList.size.toLong()) {
                        showLoadingAndRestrictTouch(false)
                        context.showToast("Download Complete")
                        activityContextNotes!!.onBackPressed()
                    }
                }
            }
        }
    }


    // sync your fav quotes with firebase, and fetch quotes..............................................................
    fun getSyncedQuotes(activityContext: SyncQuotesActivity) {
        // Reads every stored quote once, parses each JSON value into a QuoteEntity, and hands the
        // list to the quotes screen.
        context.showToast("Downloading Quotes")
        activityContextSyncQuotes = activityContext
        // Clearing the notes activity makes showLoadingAndRestrictTouch act on the quotes screen
        // for this job.
        activityContextNotes = null
        showLoadingAndRestrictTouch(true)
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("quotes")
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val totalQuotes = dataSnapshot.childrenCount
                if (totalQuotes == 0L) {
                    showLoadingAndRestrictTouch(false)
                    context.showToast("No Quotes found!")
                    return
                }
                val quotesList = arrayListOf<QuoteEntity>()
                for (singleQuote in dataSnapshot.children) {
                    val quoteModel = Gson().fromJson(singleQuote.value.toString(), QuoteEntity::class.java)
                    quotesList.add(quoteModel)
                }
                activityContextSyncQuotes!!.onSyncedQuotesDownload(quotesList)
            }

            override fun onCancelled(dbError: DatabaseError) {
                activityContextSyncQuotes!!.showToast("Error getting Quotes!")
                showLoadingAndRestrictTouch(false)
            }
        })
    }

    // sync fav quotes.
    fun syncFavQuotes(activityContext: SyncQuotesActivity, quoteList: ArrayList<QuoteEntity>) {
        // An empty list returns before any state or loading changes, so no stored activity is
        // replaced.
        if (quoteList.size == 0) {
            activityContext.showToast("No Quotes to Sync")
            return
        }
        context.showToast("Uploading Quotes")
        this.activityContextSyncQuotes = activityContext
        activityContextNotes = null
        showLoadingAndRestrictTouch(true)
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("quotes")
        val quoteListSize = quoteList.size
        var counter = 0
        quoteList.forEach { quoteEntity ->
            val quoteData = Gson().toJson(quoteEntity)
            // The key is the quote text with every character other than ASCII letters and digits
            // removed; for example, 'Be kind!' becomes 'Bekind'. Quotes that differ only in spaces
            // or punctuation therefore share a key, and one write replaces the other.
            userRef.child(quoteEntity.quote.replace("[^a-zA-Z0-9]".toRegex(), ""))
                .setValue(quoteData)
                .addOnCompleteListener {
                    if (!it.isSuccessful) {
                        context.showToast("Error uploading Quote!")
                    }
                    // Completions are counted whether or not they succeeded, so the finish runs
                    // once, after the last write reports; for three quotes, that is the third
                    // callback.
                    counter++
                    if (counter == quoteListSize) { // make sure last one goes or not
                        context.showToast("Uploading Finished.")
                        showLoadingAndRestrictTouch(false)
                        activityContextSyncQuotes!!.onBackPressed()
                    }
                }
        }
    }


    // get purchases and in-app purchase feature ......................................................................................................................................
    fun putTrialAcquired(acquired: Boolean) { // root path is "users" node
        // Stores the flag as a plain boolean under the user's trialAcquired node; a failure only
        // logs and shows a toast.
        databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("trialAcquired")
            .setValue(acquired).addOnCompleteListener {
                if (!it.isSuccessful) {
                    Timber.d(">>>>>>>>>>>>>> FAILED UPLOADING BOOLEAN IS TRIAL ACQUIRED")
                    context.showToast("ERROR!")
                }
            }
    }

    /**
     * The result is copied into PrefManager rather than returned, and the method returns before
     * the read completes.
     */
    fun getTrialAcquired() {
        var isTrialAcquired = false
        databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("trialAcquired")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing node leaves the default false; a stored value that isn't a boolean
                    // makes the cast throw.
                    if (snapshot.value != null) isTrialAcquired = snapshot.value as Boolean
                    PrefManager.putTrialAcquired(isTrialAcquired)
                }

                override fun onCancelled(error: DatabaseError) {
                    Timber.d(">>>>>>>>>>>>>> FAILED GETTING BOOLEAN IS TRIAL ACQUIRED")
                    context.showToast("ERROR!")
                }
            })
    }

    /**
     * Builds a PurchaseHolder for each child of purchases, using the child key as the purchase id,
     * sorts the list by start date from oldest to newest, and passes it to the listener.
     */
    fun getPurchases(dataListener: FirebaseDataListener) {
        val userRef = databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("purchases")
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val purchases = arrayListOf<PurchaseHolder>()
                for (snap in snapshot.children) {
                    val purchaseId = snap.key.toString()
                    // value.toString() on an absent child yields the text 'null', which the sort
                    // below checks for.
                    val orderId = snap.child("orderId").value.toString()
                    val startDate = snap.child("startDate").value.toString()
                    val endDate = snap.child("endDate").value.toString()
                    val purchaseItem = PurchaseHolder(purchaseId, orderId, startDate, endDate)
                    purchases.add(purchaseItem)
                }
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                // Start dates are parsed as year-month-day hours:minutes:seconds on a 24-hour
                // clock. A pair where either date is 'null' compares as equal, and a date in
                // another format makes parse throw.
                purchases.sortWith { firstItem, secondItem ->
                    if (firstItem?.startDate != null && secondItem?.startDate != null) {
                        if (firstItem.startDate == "null" || secondItem.startDate == "null") return@sortWith 0
                        dateFormat.parse(firstItem.startDate)
                            .compareTo(dateFormat.parse(secondItem.startDate))
                    } else 0
                }
                purchases.forEach {
                    Timber.d("ppppppppppp $it")
                }
                dataListener.onGetPurchases(purchases)
            }

            // On a read error the listener is never called.
            override fun onCancelled(error: DatabaseError) {
                context.showToast("ERROR!")
                Timber.d(">>>>>>>>>>>>>>> UNABLE TO GET PURCHASES")
            }
        })
    }

    /**
     * Removes the user's whole purchases node at once.
     */
    fun clearUserPurchases() {
        databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("purchases")
            .removeValue().addOnCompleteListener {
                if (!it.isSuccessful) Timber.d("ddddddd Deletion failed line 873")
            }
    }

    /**
     * Removes one purchase by its key, the same key that getPurchases reports as purchaseId.
     */
    fun deleteUserPurchase(id: String) {
        databaseRef.child("users").child(PrefManager.getLoggedInUserId()).child("purchases").child(id)
            .removeValue().addOnCompleteListener {
                if (!it.isSuccessful) Timber.d("ddddddd Deletion failed line 873")
            }
    }

    // utility...........................................................................
    /** A database key can't hold '.', '#', '$', '[', ']' or '/', so a title or file name is escaped as in a Uri. */
    private fun keyOf(name: String) = Uri.encode(name).replace(".", "%2E")

    /**
     * Shows or lifts the loading state on whichever screen is stored: it shows or hides the
     * loader, sets or clears FLAG_NOT_TOUCHABLE so the window takes no touch events while work
     * runs, and sets isProcessing to match.
     */
    private fun showLoadingAndRestrictTouch(isUploadingOrDownloading: Boolean) {
        // Notes-screen work takes priority: the quotes branch runs only while activityContextNotes
        // is null, which the quote calls set before they show loading.
        if (activityContextNotes == null) { // sync quotes
            if (isUploadingOrDownloading) {
                isProcessing = true
                // If both activities are null this throws, so a quotes screen must be stored
                // before any call reaches this branch.
                activityContextSyncQuotes!!.showLoading()
                activityContextSyncQuotes!!.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                isProcessing = false
                activityContextSyncQuotes!!.hideLoading()
                activityContextSyncQuotes!!.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            }
        } else {
            if (isUploadingOrDownloading) {  // starting Syncing, Touch Restricted.
                isProcessing = true
                activityContextNotes!!.showLoading()
                activityContextNotes!!.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else { // finished Syncing, Touch - Restore.
                isProcessing = false
                activityContextNotes!!.hideLoading()
                activityContextNotes!!.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            }
        }
    }
}
