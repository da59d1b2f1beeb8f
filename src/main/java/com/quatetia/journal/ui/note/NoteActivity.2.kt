package com.quatetia.journal.ui.note

import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PurchasesUpdatedListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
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

class NoteActivity : BaseActivity(), View.OnClickListener,
    ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener, PermissionHelper.PermissionCallback, EditDeleteSelectionDialog.OnSelectionClickListener,
    NotesEditor.OnNotesEditorListener, NoteTitleDialog.OnOKClickListener,
    View.OnLongClickListener, NoteListDialog.OnOKClickListener, BottomSheetListener,
    OnImagesDialogClickListener, DatePicker.OnDateTimePickerClickListener,
    ImagePdfDialogFragment.ItemClickListener, PurchasesUpdatedListener {

    private lateinit var fontData: FontData
    /**
     * Null until the separate editor's first text change sets it to true.
     */
    private var isSeparateNotesEditorFocus: Boolean? = null
    private var position = 0
    /**
     * Set to true by the first edit in the separate editor.
     */
    private var redoUndoEnable = false
    private var note: Note = Note()
    private var fontFamily: String = "Serif"
    private lateinit var adapter: NoteDetailAdapter
    /**
     * Holds the entries shown in the list. Entry 0 is also the text block used by the separate
     * editor.
     */
    private var noteDetailList = ArrayList<NoteDetail>()


    //SET DATA ON RECYCLER VIEW FROM NOTE'S NoteDetail LIST
    private fun populateRecyclerView() {
        // A note with no detail list opens with one empty text block (type 2), so the screen
        // always has at least one entry to edit.
        if (note.noteDetail == null) {
            noteDetailList.add(NoteDetail(type = 2))
            adapter.updateAdapter(noteDetailList)

        } else {
            // This appends to noteDetailList and never clears it, so a second call on the same
            // note adds every entry again.
            for (i in 0 until note.noteDetail!!.size) {
                // Detail types: 0 image, 1 canvas, 2 text, 3 video, 4 audio, 5 activity, 6 map, 7 mood, 8 tag
                when (note.noteDetail!![i].type) {

                    2 -> {
                        val content = note.noteDetail!![i].content
                        val fontFamily = note.noteDetail!![i].fontFamily
                        val fontSize = note.noteDetail!![i].fontSize
                        val fontColor = note.noteDetail!![i].fontColor
                        val notedetailContentUri = note.noteDetail!![i].contentUri
                        noteDetailList.add(
                            NoteDetail(
                                type = 2,
                                content = content,
                                fontSize = fontSize,
                                fontColor = fontColor,
                                fontFamily = fontFamily,
                                contentUri = notedetailContentUri,
                            )
                        )
                        // The adapter is refreshed after every single append rather than once
                        // after the loop.
                        adapter.updateAdapter(noteDetailList)

                    }
                    0 -> {
                        val imageUri = note.noteDetail!![i].imageUri
                        noteDetailList.add(
                            NoteDetail(
                                type = 0,
                                imageUri = imageUri,
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }

                    3 -> {
                        val videoUri = note.noteDetail!![i].videoUri
                        noteDetailList.add(
                            NoteDetail(
                                type = 3,
                                videoUri = videoUri,
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }
                    4 -> {

                        val audioPath = note.noteDetail!![i].audioPath
                        val audioTime = note.noteDetail!![i].audioTime
                        val audioType = note.noteDetail!![i].audioType
                        noteDetailList.add(
                            NoteDetail(
                                type = 4,
                                audioPath = audioPath,
                                audioTime = audioTime,
                                audioType = audioType
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }

                    1 -> {
                        val canvasImageUri = note.noteDetail!![i].canvasImageUri
                        val canvaspath = note.noteDetail!![i].pathList
                        noteDetailList.add(
                            NoteDetail(
                                type = 1,
                                canvasImageUri = canvasImageUri,
                                pathList = canvaspath
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }

                    5 -> {
                        val title = note.noteDetail!![i].activityName
                        val image = note.noteDetail!![i].activityIcon
                        noteDetailList.add(
                            NoteDetail(
                                type = 5,
                                activityName = title,
                                activityIcon = image
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }


                    6 -> {
                        val location = note.noteDetail!![i].location
                        val latlong = note.noteDetail!![i].latLong
                        noteDetailList.add(
                            NoteDetail(
                                type = 6,
                                location = location,
                                latLong = latlong
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }


                    7 -> {
                        val moodName = note.noteDetail!![i].moodName
                        val iconName = note.noteDetail!![i].moodIconName
                        val iconColor = note.noteDetail!![i].moodIconColor
                        val moodType = note.noteDetail!![i].moodTypeName
                        val moodPoint = note.noteDetail!![i].moodPoint
                        noteDetailList.add(
                            NoteDetail(
                                type = 7,
                                moodName = moodName,
                                moodIconName = iconName,
                                moodIconColor = iconColor,
                                moodTypeName = moodType,
                                moodPoint = moodPoint
                            )
                        )
                        adapter.updateAdapter(noteDetailList)
                        // This runs for each mood entry, so with several moods the toolbar shows
                        // the icon of the last one in the list.
                        val toolbarTitle = findViewById<TextView>(R.id.toolbar_note_title)
                        toolbarTitle.setMoodTopIcon(
                            note.noteDetail!![i].moodIconName,
                            android.R.color.white,
                            1
                        )
                    }
                    8 -> {
                        noteDetailList.add(NoteDetail(
                            type = 8,
                            tagString = note.noteDetail!![i].tagString
                            )
                        )
                        adapter.updateAdapter(noteDetailList)
                    }

                }
            }
        }
    }

    /**
     * Precondition: noteDetailList holds at least one entry, because entry 0 is read directly.
     */
    private fun showSeparateNotesEditorAtFirstTime() {

        // The window resizes when the keyboard opens, so the editor is not hidden behind it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        findViewById<NotesEditor>(R.id.separate_notes_editor).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.GONE
        findViewById<NotesEditor>(R.id.separate_notes_editor).setPadding(8, 28, 8, 28)
        // A starting size of 24; both branches below replace it.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(24)
        // The saved HTML of the first entry is loaded before its font is applied.
        findViewById<NotesEditor>(R.id.separate_notes_editor).html = noteDetailList[0].content
        // The saved font is used only when a family is stored and the content is not empty. In
        // that case content, fontSize and fontColor must be non-null, or the !! operators throw.
        if (noteDetailList[0].fontFamily != null && noteDetailList[0].content!!.isNotEmpty()) {
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontFamily(noteDetailList[0].fontFamily)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(noteDetailList[0].fontSize!!)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontColor(noteDetailList[0].fontColor!!)

        } else {
            // Otherwise the fontData defaults are applied and written back into the list, so they
            // are stored with the entry. fontData must already be initialised here.
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontFamily(fontData.fontFamily)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(fontData.fontSize)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontColor(fontData.fontColor)
            noteDetailList[position].fontFamily = fontData.fontFamily
            noteDetailList[position].fontSize = fontData.fontSize
            noteDetailList[position].fontColor = fontData.fontColor
        }
        // On every text change, entry 0 takes the editor's current HTML, undo and redo are
        // switched on, and the editor is marked as having focus.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setOnTextChangeListener {
            redoUndoEnable = true
            noteDetailList[0].content = findViewById<NotesEditor>(R.id.separate_notes_editor).html
            isSeparateNotesEditorFocus = true
        }
    }

}
