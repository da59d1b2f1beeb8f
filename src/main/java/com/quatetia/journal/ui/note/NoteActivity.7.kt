package com.quatetia.journal.ui.note

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PurchasesUpdatedListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.color.ColorDialogAdapter
import com.quatetia.journal.utils.dialogFragment.ImagePdfDialogFragment
import com.quatetia.journal.utils.helper.PermissionHelper
import com.quatetia.journal.utils.listeners.BottomSheetListener
import com.quatetia.journal.utils.listeners.OnImagesDialogClickListener
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog
import com.quatetia.journal.utils.setMoodTopIcon
import com.quatetia.journal.utils.showKeyboard
import com.quatetia.journal.utils.showToast
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import timber.log.Timber

// Note editor screen; onActivityResult routes each request code to the code that adds the
// picked or captured item to the note list.
class NoteActivity : BaseActivity(), View.OnClickListener,
    ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener,
    PermissionHelper.PermissionCallback, EditDeleteSelectionDialog.OnSelectionClickListener,
    NotesEditor.OnNotesEditorListener, NoteTitleDialog.OnOKClickListener,
    View.OnLongClickListener, NoteListDialog.OnOKClickListener, BottomSheetListener,
    OnImagesDialogClickListener, DatePicker.OnDateTimePickerClickListener,
    ImagePdfDialogFragment.ItemClickListener, PurchasesUpdatedListener {

    /**
     * Index into noteDetailList of the entry that voice input writes into.
     */
    private var position = 0
    private var uri: Uri? = null
    private var videoUri: Uri? = null
    /**
     * Tag positions returned by the tag result; cleared and refilled on each result.
     */
    private val selectedTagsList = ArrayList<Int>()
    /**
     * Every result branch appends to or edits this list and then passes the whole list to the
     * adapter.
     */
    private var noteDetailList: ArrayList<NoteDetail> = arrayListOf()
    private lateinit var adapter: NoteDetailAdapter
    /**
     * Path whose file is deleted after a crop result.
     */
    private var currentPhotoPath: String = ""
    /**
     * Path added as the video entry when a capture result succeeds.
     */
    private var currentVideoPath: String = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {

            // A successful result sends the image at uri to the cropper, whose result returns
            // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            0 -> {
                if (resultCode == RESULT_OK) {
                    uri?.let {
                        CropImage.activity(it)
                            .start(this@NoteActivity);
                    }
                }
            }

            // The picked image's Uri goes to the cropper as well; a successful result without data
            // throws.
            1 -> {
                if (resultCode == RESULT_OK) {
                    CropImage.activity(data!!.data)
                        .start(this@NoteActivity);
                }
            }

            2 -> {
                if (resultCode == RESULT_OK) {
                    // The picture search view is made clickable again once a picture has been
                    // returned.
                    findViewById<TextView>(R.id.tv_picture_search).isClickable=true
                    val picLink = data!!.getStringExtra("pixabay_picture")
                    // The picture link from the result is stored directly as an image entry, with
                    // no cropping step.
                    noteDetailList.add(NoteDetail(typeInt = 0, cameraImageName = picLink))
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).scrollToPosition(noteDetailList.size)
                }
            }
            // Handled whatever the result code; getActivityResult gives null when no crop data
            // came back, and then nothing is added.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                if (result != null) {
                    val imageUri: Uri = result.uri
                    // The cropped image is saved as a new file named after the current toolbar
                    // title, and that returned value is stored as the image name.
                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 0,
                            cameraImageName = FilesHelper.createAndSaveCustomImageFromUri(
                                findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                                imageUri
                            ).toString()
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(adapter.itemCount)
                    // The file at currentPhotoPath is deleted only after the cropped image has
                    // been saved under the toolbar title.
                    val file = File(currentPhotoPath)
                    file.delete()

                }
            }
            101 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val sttResults = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS
                    )
                    val separateNotesEditor = findViewById<NotesEditor>(R.id.separate_notes_editor)
                    if (separateNotesEditor != null) {
                        // Appends the first recognition result, the most likely match, to the
                        // editor's existing HTML, or uses it alone when the editor has none; a
                        // result with no entries throws.
                        separateNotesEditor.html = if (separateNotesEditor.html != null) separateNotesEditor.html + sttResults!![0] else sttResults!![0]
                    }
                    findViewById<NotesEditor>(R.id.separate_notes_editor).focusEditor()
                    findViewById<NotesEditor>(R.id.separate_notes_editor).showKeyboard()
                    // Writes the edited HTML back into the entry at position, so position must
                    // index the note item that the voice input was started for.
                    noteDetailList[position].content=findViewById<NotesEditor>(R.id.separate_notes_editor).html
                }
            }
            220 -> {
                if (resultCode == RESULT_OK) {
                    val uriAudio: Uri? = data?.data
                    try {
                        // MediaPlayer.create returns null for a source it cannot open; the
                        // duration read then throws, the catch below swallows it, and nothing is
                        // added.
                        val mediaPlayer = MediaPlayer.create(this, uriAudio)
                        val duration = mediaPlayer.duration
                        mediaPlayer.release()

                        // Duration is in milliseconds and the division truncates, so 20999 ms
                        // gives 20 and is accepted, while 21000 ms gives 21 and is rejected.
                        if (duration / 1000 > 20) {
                            showToast("Length of audio should be 20 sec or less.")
                        } else {
                            // On API 29 and above the content Uri string is stored as the audio
                            // name; below that the Uri is resolved to a file path first.
                            if (Build.VERSION.SDK_INT > 28) {
                                noteDetailList.add(
                                    NoteDetail(
                                        typeInt = 4,
                                        externalAudioName = uriAudio.toString(),
                                        externalAudioTime = duration.toString(),
                                        externalAudioTag = "pick"
                                    )
                                )
                            } else {
                                noteDetailList.add(
                                    NoteDetail(
                                        typeInt = 4,
                                        externalAudioName = getAudioPath(
                                            uriAudio
                                        ),
                                        externalAudioTime = duration.toString(),
                                        externalAudioTag = "pick"
                                    )
                                )
                            }
                            adapter.updateAdapter(noteDetailList)
                            findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Adds the captured video from currentVideoPath, which must already point at the file
            // the capture wrote to.
            140 -> {
                if (resultCode == RESULT_OK) {
                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 3,
                            cameraVideoPath = currentVideoPath)
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(adapter.itemCount)
                }

            }
            150 -> {
                if (resultCode == RESULT_OK) {

                    videoUri = data?.data

                    try {
                        val mp = MediaPlayer.create(this, videoUri)
                        val duration = mp.duration
                        mp.release()
                        if (duration / 1000 > 20) {
                            showToast("Length of video should be 20 sec or less.")
                        } else {

                            // On API 29 and above the picked video is copied into a file from
                            // createVideoFile and that path is stored; older versions store the
                            // path resolved from the Uri.
                            if (Build.VERSION.SDK_INT > 28) {

                                // Copy the picked video into a new local file
                                var `is`: InputStream? = null
                                var os: OutputStream? = null
                                try {
                                    val descriptorLandingDirectory = createVideoFile()
                                    `is` = contentResolver.openInputStream(
                                        Uri.parse(
                                            videoUri.toString()
                                        )
                                    )
                                    os = FileOutputStream(descriptorLandingDirectory)
                                    `is`?.copyTo(os)
                                    noteDetailList.add(
                                        NoteDetail(
                                            typeInt = 3,
                                            cameraVideoPath =
                                            descriptorLandingDirectory.path
                                        )
                                    )
                                } catch (e: IOException) {
                                    // A failed copy adds nothing; the list is still refreshed below
                                } finally {
                                    // Both streams are closed here whether or not the copy
                                    // succeeded; either may still be null if opening failed.
                                    `is`?.close()
                                    os?.close()

                                }


                            } else {
                                noteDetailList.add(
                                    NoteDetail(
                                        typeInt = 3,
                                        cameraVideoPath = getPath(
                                            data?.data
                                        )
                                    )
                                )

                            }

                            adapter.updateAdapter(noteDetailList)
                            findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(adapter.itemCount)

                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        Timber.d("eeeeeeeeeeeeeeeeeeeee ${Unit}")
                    }


                }
            }
            170 -> {
                if (resultCode == RESULT_OK) {
                    val locationTitle = data?.getStringExtra("lat")
                    val locationDesc = data?.getStringExtra("latLong")
                    Log.e("res", "add $locationTitle")
                    Log.e("res", "latLong $locationDesc")
                    // Only the last entry with a location is removed before the new one is
                    // appended, so a note that held at most one keeps a single location entry, now
                    // at the end.
                    var checkList = noteDetailList.any { it.location != null }
                    if (checkList) {
                        Log.e("res", "status $checkList")
                        var indexTitle = -1;
                        for (item in noteDetailList) {
                            if (item.location != null)
                                indexTitle = noteDetailList.indexOf(item)
                        }
                        if (indexTitle != -1)
                            noteDetailList.remove(noteDetailList[indexTitle])
                    }
                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 6,
                            location = locationTitle, locationDesc =
                            locationDesc
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }
            180 -> {
                // Unlike the other branches this acts on any result code, as long as data came
                // back.
                if (data != null) {
                    val actName = data.getStringExtra("text")
                    val iconName = data.getStringExtra("textIcon")
                    // Same replace rule as for location: the last entry with an activity name is
                    // dropped, then the new activity is appended at the end.
                    var checkList = noteDetailList.any { it.activityName != null }
                    if (checkList) {
                        var indexTitle = -1;
                        for (item in noteDetailList) {
                            if (item.activityName != null) {
                                indexTitle = noteDetailList.indexOf(item)
                            }
                        }
                        if (indexTitle != -1) {
                            noteDetailList.remove(noteDetailList[indexTitle])
                        }
                    }

                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 5,
                            activityName = actName,
                            activityIcon = iconName
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }
            190 -> {
                if (resultCode == RESULT_OK) {
                    val mood: Mood? = data?.getParcelableExtra("mood")
                    // Same replace rule for mood: the last entry with a mood name is removed
                    // before the new mood is appended.
                    val checkList = noteDetailList.any { it.moodName != null }
                    if (checkList) {
                        var indexTitle = -1;
                        for (item in noteDetailList) {
                            if (item.moodName != null) {
                                indexTitle = noteDetailList.indexOf(item)

                            }
                        }
                        if (indexTitle != -1) {

                            noteDetailList.remove(noteDetailList[indexTitle])

                        }

                    }
                    Timber.d("typeName${mood?.typeName}")
                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 7,
                            moodName = mood?.moodName,
                            drawableIcon = mood?.moodIconName,
                            colorIcon = mood?.moodIconColor,
                            typeName = mood?.typeName,
                            moodPoint = mood?.moodPoint
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                    // Clears every compound drawable on the title before the new mood icon is set,
                    // so an icon from an earlier mood does not remain.
                    findViewById<TextView>(R.id.toolbar_note_title).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    findViewById<TextView>(R.id.toolbar_note_title).refreshDrawableState()
                    findViewById<TextView>(R.id.toolbar_note_title).setMoodTopIcon(mood?.moodIconName, android.R.color.white, 1)
                }
            }
            222 -> {
                if (resultCode == RESULT_OK) {
                    // Same replace rule for tags: the last entry with a tag string is removed
                    // before the new tag entry is appended.
                    val checkList = noteDetailList.any { it.tagString != null }
                    if (checkList) {
                        var indexTitle = -1;
                        for (item in noteDetailList) {
                            if (item.tagString != null) {
                                indexTitle = noteDetailList.indexOf(item)

                            }
                        }
                        if (indexTitle != -1) {

                            noteDetailList.remove(noteDetailList[indexTitle])

                        }

                    }
                    Timber.d("listSize" + "${noteDetailList.size}")
                    // Spaces become underscores and the text is lowercased, e.g. "Morning Walk"
                    // becomes "morning_walk"; a missing "tagString" extra throws here.
                    val selectedTag = data?.getStringExtra("tagString")!!.replace(" ","_",true).toLowerCase()
                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 8,
                            tagString = selectedTag
                        )
                    )

                    Timber.d("listSizeafter ${noteDetailList.size}")

                    selectedTagsList.clear()
                    // Replaces the kept tag positions with the ones returned in the result; a
                    // missing "selectedTagsPosList" extra throws.
                    selectedTagsList.addAll(data!!.getIntegerArrayListExtra("selectedTagsPosList")!!)
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(adapter.itemCount)



                }

            }

            // Recorded audio carries its own length from the result and is tagged "record", unlike
            // picked audio, which is tagged "pick" and measured here.
            210 -> {
                if (resultCode == RESULT_OK) {
                    val audioPath: String? = data?.getStringExtra("audio")
                    val time: String? = data?.getStringExtra("audio_time")

                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 4,
                            externalAudioName = audioPath,
                            externalAudioTime = time,
                            externalAudioTag = "record"
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }

            // This audio entry has a file name only, with no time or tag.
            230 -> {
                if (resultCode == RESULT_OK) {
                    val audioFile: String? = data?.extras?.getString("INTENT_AUDIO_FILE")

                    noteDetailList.add(
                        NoteDetail(
                            typeInt = 4,
                            externalAudioName = audioFile
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }

        }
        // The superclass receives every result after the note list has been updated, including
        // request codes not matched above.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
