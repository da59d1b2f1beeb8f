package com.quatetia.journal.ui.note

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PurchasesUpdatedListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.ui.note.location.AddLocationActivity
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.canvas.DrawView
import com.quatetia.journal.utils.canvas.PathHolder
import com.quatetia.journal.utils.color.ColorDialogAdapter
import com.quatetia.journal.utils.dialogFragment.ImagePdfDialogFragment
import com.quatetia.journal.utils.helper.PermissionHelper
import com.quatetia.journal.utils.listeners.BottomSheetListener
import com.quatetia.journal.utils.listeners.OnImagesDialogClickListener
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog
import com.quatetia.journal.utils.showKeyboard
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.makeGone
import com.quatetia.journal.viewModel.NotesViewModel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Request codes must stay distinct; REQUEST_IMAGE_CAPTURE and REQUEST_TAKE_GALLERY tell the camera
 * and gallery results apart.
 */
const val REQUEST_IMAGE_CAPTURE = 0
const val REQUEST_TAKE_GALLERY = 1
/**
 * Used both as a permission request code and as the result code of the location screen.
 */
const val LOCATION_PERMISSION = 170

class NoteActivity : BaseActivity(), View.OnClickListener, ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener, PermissionHelper.PermissionCallback,
    EditDeleteSelectionDialog.OnSelectionClickListener, NotesEditor.OnNotesEditorListener,
    NoteTitleDialog.OnOKClickListener, View.OnLongClickListener,
    NoteListDialog.OnOKClickListener, BottomSheetListener, OnImagesDialogClickListener, DatePicker.OnDateTimePickerClickListener,
    ImagePdfDialogFragment.ItemClickListener,PurchasesUpdatedListener {

    /**
     * NONE is used when saving, where a screenshot is taken without sharing it.
     */
    private enum class ShareType { IMAGE, PDF, NONE }

    private var isBackPressed = false
    private var isGallerySelection = false
    private var currentActiveCanvas: Int? = null
    private var currentPhotoPath = ""
    private var noteDetailList: ArrayList<NoteDetail> = ArrayList()
    private var longClickPosition: Int? = null
    private var writeExternalPermissionAlreadySet = false
    private lateinit var viewModel: NotesViewModel
    private var note: Note = Note()
    private lateinit var adapter: NoteDetailAdapter
    private var uri: Uri? = null
    private var isNoteUpdate = false
    private var position = 0
    private lateinit var fontData: FontData
    private var redoUndoEnable = false
    private var notesEditor: NotesEditor? = null
    private var isNotesEditorScreenshotTaken = false

    /**
     * Requires notesEditor and position to have been set by onTextItemClick; the captured image is
     * stored as the item's contentUri.
     */
    private fun saveNotesEditorScreenshot(activity: NoteActivity) {
        Timber.d("-------------------------------- screenshot else inner handler")
        val bitmap =
            activity.webViewScreenshot(activity.notesEditor!!)
        Timber.d("---------------------------------- screenshot bitmap $bitmap")
        val uri: Uri? = if (bitmap != null && activity.notesEditor != null) {
            activity.notesEditor!!.saveImage(
                bitmap,
                activity.findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                activity.noteDetailList[activity.position].contentUri
            )
        } else null
        Timber.d(
            "-------------------------------- screenshot uri $uri"
        )
        activity.noteDetailList[activity.position].contentUri = uri.toString()
        Timber.d(
            "-------------------------------- screenshot position ${activity.noteDetailList[activity.position].contentUri} --- ${activity.position}"
        )
    }

    private fun webViewScreenshot(webView: NotesEditor): Bitmap {

        // Measuring with UNSPECIFIED in both directions gives the editor its full content size,
        // not just the visible part, so the capture covers all the text.
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // The view must be laid out at the measured size before draw(), or the bitmap would only
        // get the old bounds.
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()
        val bitmap: Bitmap =
            Bitmap.createBitmap(webView.measuredWidth, webView.measuredHeight, Bitmap.Config.ARGB_8888)

        val canvas: Canvas = Canvas(bitmap)
        val paint: Paint = Paint()
        val iHeight: Int = bitmap.height
        canvas.drawBitmap(bitmap, 0.toFloat(), iHeight.toFloat(), paint)
        webView.draw(canvas)
        Timber.d("-------------------------------- screenshot start")
        isNotesEditorScreenshotTaken = true
        return bitmap
    }

    override fun onKeyboardOpen() {
        saveSeparateNotesEditorData()
    }

    override fun onLocationItemClicked(position: Int, noteDetail: NoteDetail) {
        Log.e("res", "loc " + noteDetail.location + " " + noteDetail.latLong)
        startActivity(
            Intent(this, AddLocationActivity::class.java)
                .putExtra("location", noteDetail.location)
                .putExtra("latlong", noteDetail.latLong)
        )
    }

    override fun onTextItemClick(position: Int, notesEditor: NotesEditor) {
        this.notesEditor = notesEditor

        Timber.d("---------------------------- position $position")
        this.position = position
        findViewById<NotesEditor>(R.id.separate_notes_editor).isSeparateNotesEditorVisible = true
        // ADJUST_RESIZE shrinks the window above the keyboard so the editor stays visible while
        // typing.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        removeBackgroundMain()
        findViewById<TextView>(R.id.tv_text).setBackgroundResource(R.drawable.ic_back)
        hideLayouts()
        findViewById<NotesEditor>(R.id.separate_notes_editor).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_container).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        findViewById<NotesEditor>(R.id.separate_notes_editor).setPadding(8,28,8,28)
        findViewById<NotesEditor>(R.id.separate_notes_editor).html = noteDetailList[position].content
        findViewById<NotesEditor>(R.id.separate_notes_editor).focusEditor()
        findViewById<NotesEditor>(R.id.separate_notes_editor).showKeyboard()

        // Fall back to the default font settings for a new or empty text item
        if (noteDetailList[position].fontFamily == null || noteDetailList[position].content.isEmpty() ) {
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontFamily(fontData.fontFamily)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(fontData.fontSize)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontColor(fontData.fontColor)
            // The defaults are stored on the item, so later opens take the else branch with
            // non-null font values.
            noteDetailList[position].fontFamily = fontData.fontFamily
            noteDetailList[position].fontSize = fontData.fontSize
            noteDetailList[position].fontColor = fontData.fontColor

        } else {
            // Relies on fontSize and fontColor being set whenever fontFamily is set, as in the
            // branch above.
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontFamily(noteDetailList[position].fontFamily!!)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(noteDetailList[position].fontSize!!)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontColor(noteDetailList[position].fontColor!!)

        }

        // The listener captures this position and copies the whole HTML into that item on every
        // change.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setOnTextChangeListener(object : NotesEditor.OnTextChangeListener {
            override fun onTextChange(text: String) {
                noteDetailList[position].content = findViewById<NotesEditor>(R.id.separate_notes_editor).html!!
                redoUndoEnable = true
            }

        })
    }

    override fun onCanvasImageItemClicked(position: Int) {
        showToast("Start drawing")
        this.position = position
        if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.GONE) {
            findViewById<HorizontalScrollView>(R.id.layout_draw).show()
            removeBackgroundMain()
            findViewById<TextView>(R.id.tv_pen).setBackgroundResource(R.drawable.ic_back)
            hideLayouts()
            removeBackgroundPen()
            findViewById<TextView>(R.id.tv_pen_pen).setBackgroundResource(R.drawable.ic_back)
            findViewById<CardView>(R.id.cv_draw_view).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.rv_note_activity).makeGone()
        val pathList: ArrayList<PathHolder> = arrayListOf()
        // The view gets its own list; the PathHolder objects inside stay shared with the item.
        pathList.addAll(noteDetailList[position].pathList as ArrayList<PathHolder>)
        Timber.d(" EDIT : History size${pathList.size},  position $position")
        // With no stored strokes the view keeps its current list.
        if (pathList.size != 0) {
            findViewById<DrawView>(R.id.draw_view).pathList = pathList
        }
        findViewById<DrawView>(R.id.draw_view).drawType = 2
        findViewById<TextView>(R.id.tv_shape_save).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0)
        findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0)
        // Remembers which item the canvas is editing until it is saved.
        currentActiveCanvas = position

    }

    override fun onLongClickItem(position: Int) {
        EditDeleteSelectionDialog(4, this).show(
            supportFragmentManager,
            "edit_delete_selection"
        )
        // Read when the delete is confirmed in onAlertPositiveClick.
        longClickPosition = position
    }

    override fun onDeleteClick() {
        alert("", getString(R.string.confirm_delete))
    }

    override fun onAlertPositiveClick() {
        super.onAlertPositiveClick()
        // One confirmation dialog serves both leaving the screen and deleting an item;
        // isBackPressed tells them apart.
        if (isBackPressed) {
            saveDataInDataBase()
        } else {
            // The file is removed while the entry still exists, since the entry is what locates
            // it.
            FilesHelper.deleteLocalFile(noteDetailList[longClickPosition!!])
            noteDetailList.removeAt(longClickPosition!!)
            adapter.notifyDataSetChanged()
            showToast(getString(R.string.item_deleted))
            // Cleared so a later confirmation cannot reuse a stale position.
            longClickPosition = null
        }
    }

    private fun saveDataInDataBase() {
        setDataInNote()
        // Saving is refused while the canvas is open, because strokes are only copied into the
        // item when the canvas is saved.
        if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.VISIBLE) {
            showToast("Please save the canvas on tap of tick icon before exit")
        } else {

            // A single empty text item gets a blank screenshot as the note preview.
            if (noteDetailList.size == 1 && noteDetailList[0].content.isEmpty()) {
                note.screenShot = getEmptyScreenshot()
            }
            // A single item with no text and no attached file has nothing to capture, so the note
            // is saved at once without the delayed screenshot.
            if (noteDetailList.size == 1 && noteDetailList[0].content.isEmpty() &&
                noteDetailList[0].contentUri.isNullOrEmpty()
            ) {
                note.noteDetail = noteDetailList
                if (isNoteUpdate) {
                    viewModel.updateNote(note)
                } else {
                    viewModel.addNote(note)
                }
                finish()
            } else {
                showLoading()
                // Flush the open editor into noteDetailList before the screenshot is taken from
                // it.
                saveSeparateNotesEditorData()
                // The screenshot is posted 20 ms later so the flushed content can be applied
                // first.
                Handler().postDelayed({
                    takeScreenShot(ShareType.NONE)
                }, 20)
                findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(0)
                Toast.makeText(this, "Saving your data", Toast.LENGTH_LONG).show()
                // The note is written after a fixed 5000 ms, giving the screenshot time to finish;
                // nothing here waits on its completion.
                Handler().postDelayed({
                    hideLoading()
                    note.noteDetail = noteDetailList
                    if (isNoteUpdate) {
                        viewModel.updateNote(note)
                    } else {
                        viewModel.addNote(note)
                    }
                    finish()
                },5000)

            }
        }
    }

    override fun onAlertNegativeClick() {
        super.onAlertNegativeClick()
        if (isBackPressed) {
            finish()
        }
    }

    override fun permissionGranted() {
        // Runs only once the write permission step has been reached; isGallerySelection picks
        // gallery or camera.
        if (writeExternalPermissionAlreadySet) {
            if (isGallerySelection) selectImageInAlbum()
            else dispatchTakePictureIntent()
        }
    }


    private fun selectImageInAlbum() {
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        i.type = "image/*"
        startActivityForResult(i, REQUEST_TAKE_GALLERY)
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Create the File where the photo should go
        val photoFile: File? = try {
            createImageFile()
        } catch (ex: IOException) {
            null
        }
        // Continue only if the File was successfully created
        photoFile?.also {
            // The authority must match the FileProvider declared for this package. The uri is kept
            // because the camera writes to EXTRA_OUTPUT and returns no image data.
            uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                it
            )
            takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT, uri
            )
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            110 -> {
                openBottomSheet()
            }
            LOCATION_PERMISSION -> {
                val intent = Intent(this, AddLocationActivity::class.java)
                // The overload taking an options Bundle exists only from API 16.
                if (Build.VERSION.SDK_INT >= 16) {
                    startActivityForResult(intent, LOCATION_PERMISSION, null)
                } else {
                    startActivityForResult(intent, LOCATION_PERMISSION)
                }
            }
        }
    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // May be null when external storage is unavailable; createTempFile then uses the default
        // temp directory.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Save a file: path for use with ACTION_VIEW intents
            currentPhotoPath = absolutePath
        }
    }

}
