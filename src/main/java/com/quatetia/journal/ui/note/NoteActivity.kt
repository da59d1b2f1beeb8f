package com.quatetia.journal.ui.note

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.color.ColorDialogAdapter
import com.quatetia.journal.utils.dialogFragment.ImagePdfDialogFragment
import com.quatetia.journal.utils.drawable
import com.quatetia.journal.utils.helper.PermissionHelper
import com.quatetia.journal.utils.listeners.BottomSheetListener
import com.quatetia.journal.utils.listeners.OnImagesDialogClickListener
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.NotesViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import timber.log.Timber
import android.view.WindowManager
import com.quatetia.journal.utils.setMoodTopIcon
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.speech.RecognizerIntent
import android.widget.HorizontalScrollView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.mood.MoodListActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.canvas.DrawView
import com.quatetia.journal.utils.canvas.PathHolder
import com.quatetia.journal.utils.pixabay.PixabayActivity
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.hideKeyboard
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.showKeyboard
import java.util.ArrayList
import java.util.Locale
import android.graphics.Color
import androidx.recyclerview.widget.GridLayoutManager
import com.quatetia.journal.utils.color.GridSpacingItemDecoration
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.view.isVisible
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.ui.note.location.AddLocationActivity
import com.quatetia.journal.utils.makeGone
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import android.media.MediaPlayer
import com.quatetia.journal.data.dataBase.entity.Mood
import com.theartofdev.edmodo.cropper.CropImage
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import android.Manifest
import android.database.Cursor
import com.quatetia.journal.ui.note.audio.AudioRecordActivity
import com.quatetia.journal.ui.note.tag.TagActivity
import java.util.Calendar
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import androidx.core.app.ShareCompat
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.quatetia.journal.ui.activity.EditActivity
import com.quatetia.journal.utils.ImagesDialog
import com.quatetia.journal.utils.openActivityForResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_ACTIVITY
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_AUDIO
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_CANVAS
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_IMAGE
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_LOCATION
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_MOOD
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_TAG
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_TEXT
import com.quatetia.journal.ui.note.NoteDetailAdapter.Companion.TYPE_VIDEO

/**
 * Request code for the camera capture started by dispatchTakePictureIntent; onActivityResult sends
 * an OK result on to the image cropper using the file uri held in the uri field.
 */
const val REQUEST_IMAGE_CAPTURE = 0
/**
 * Request code for the gallery pick started by selectImageInAlbum; the picked content uri is
 * likewise sent to the cropper rather than stored directly.
 */
const val REQUEST_TAKE_GALLERY = 1
/**
 * Serves both as the permission request code in onLocationClick and as the activity request code
 * for AddLocationActivity, so onRequestPermissionsResult and onActivityResult both branch on this
 * same value, 170.
 */
const val LOCATION_PERMISSION = 170

/**
 * Implements the listener interfaces of the dialogs, the adapter and the add-item bottom sheet, so
 * all of them call straight back into this activity and share its fields, chiefly noteDetailList,
 * position and currentActiveCanvas.
 */
class NoteActivity : BaseActivity(), View.OnClickListener,
    ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener,
    PermissionHelper.PermissionCallback,
    EditDeleteSelectionDialog.OnSelectionClickListener,
    NotesEditor.OnNotesEditorListener,
    NoteTitleDialog.OnOKClickListener,
    View.OnLongClickListener,
    NoteListDialog.OnOKClickListener,
    BottomSheetListener,
    OnImagesDialogClickListener, DatePicker.OnDateTimePickerClickListener,
    ImagePdfDialogFragment.ItemClickListener, PurchasesUpdatedListener {
    /**
     * Becomes true when a queried subscription purchase has the order id kept in
     * PrefManager.subOrderId; the premium gates for gallery, speech, video, audio, location,
     * activity and images read it, and nothing in this class sets it back to false.
     */
    private var purchaseOrderIdFind = false
    /**
     * Set by setupBillingClient once the subscription details load; dispatchTouchEvent scans
     * purchases only while it is true and clears it on the first non-empty purchase list, so the
     * order-id scan runs at most once per successful setup.
     */
    private var isBillingSetup = false
    /**
     * Built and connected in setupBillingClient, which onCreate calls before the user can touch
     * anything, so dispatchTouchEvent can use it on the first touch.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Latest subscription list from queryPurchasesAsync; it stays null until the first touch-down
     * query answers, and every gate treats null the same as an empty list through isNullOrEmpty or
     * ?.isNotEmpty() == true.
     */
    private var purchasesResult: List<Purchase>? = null
    private var skuList: MutableList<SkuDetails>? = null

    /**
     * Index into noteDetailList of the item that font changes are written to.
     * Index into noteDetailList of the entry that voice input writes into.
     */
    private var position = 0
    /**
     * Tells the color picker callback whether a chosen color is for the pen, for shape outlines,
     * or for shape fill.
     * Null means no drawing operation is active.
     */
    private var currentOperation: Operation? = null
    private val activityScope = CoroutineScope(Dispatchers.IO)
    /**
     * Obtained from ViewModelProvider in onCreate; used for the duplicate-title check in onOkClick
     * and for addNote or updateNote when saving.
     */
    private lateinit var viewModel: NotesViewModel
    /**
     * Read after camera permission is granted: true picks from the gallery, false opens the
     * camera.
     */
    // this is flag to check the images are coming from gallery or bitmap
    private var isGallerySelection: Boolean = false
    /**
     * Passed to ImagesDialog and read by onCameraClick and onGalleryClick: true sends the choice
     * to the picture flow, false lets the dialog type choose video (1) or audio (2).
     */
    private var isImageSelection: Boolean = false
    /**
     * True only when the intent carried a Note, so saving calls updateNote for an existing note
     * and addNote for a new one.
     */
    private var isNoteUpdate: Boolean = false
    /**
     * Index of the item long-pressed in the list; the delete branch of onAlertPositiveClick
     * removes that index and then resets this to null.
     */
    private var longClickPosition: Int? = null
    /**
     * Gate for adding a text item: webViewScreenshot and the delayed saves in
     * saveSeparateNotesEditorData set it, and the text-add handlers read it and then clear it.
     */
    private var isNotesEditorScreenshotTaken: Boolean = false
    /**
     * Default font family, size and color from PrefManager, applied to a text item that has no
     * font of its own or no content yet.
     */
    private lateinit var fontData: FontData
    /**
     * Last family picked in the font family sheet; setTextFontFamily also copies it into the item
     * at position.
     */
    private var fontFamily = "Serif"


    /**
     * Holds the entries shown in the list. Entry 0 is also the text block used by the separate
     * editor.
     * The items of the note, shown in the RecyclerView through adapter. New canvases are added as
     * type 1 and new text areas as type 2. The gallery check counts type 0 entries.
     * Every result branch appends to or edits this list and then passes the whole list to the
     * adapter.
     */
    private var noteDetailList = ArrayList<NoteDetail>() // array to hold note details like text and image
    /**
     * The note being edited; replaced by the intent's Note when one is passed, given title and
     * dates by setDataInNote, and handed to the view model with noteDetailList as its details.
     */
    private var note: Note = Note()


    /**
     * Created in onCreate with an empty list before populateRecyclerView, which calls
     * updateAdapter and so needs it to exist already.
     */
    private lateinit var adapter: NoteDetailAdapter // note detail adapter to hold notes detail
    /**
     * The three sheets are toggled by the openClose methods below and collapsed by taps outside
     * them in dispatchTouchEvent; the two font sheets also collapse each other so only one of them
     * shows.
     */
    private lateinit var colorSelectionSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var fontFamilySheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var fontSizeSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    /**
     * Built in setUpColorSelectionSheet from Constants.colorList; its item taps arrive in
     * onColorItemClick.
     */
    private var colorDialogAdapter: ColorDialogAdapter? = null
    /**
     * Null until the separate editor's first text change sets it to true.
     * Set to true when voice input is started from the focused separate editor.
     */
    private var isSeparateNotesEditorFocus: Boolean? = null

    /**
     * Absolute path of the temp file made by createImageFile; the crop result handler deletes this
     * file once the cropped copy is saved.
     */
    private var currentPhotoPath = ""
    /**
     * Path of the file made by createVideoFile; a successful video capture stores this path, not a
     * returned uri, in the new item.
     */
    private var currentVideoPath = ""
    /**
     * FileProvider uri handed to the camera as EXTRA_OUTPUT for both photos and videos; the photo
     * result crops from it, so each new capture overwrites the earlier value.
     */
    private var uri: Uri? = null
    /**
     * Content uri of the last picked video, used to read its duration and, on API 29 and later, to
     * copy it into a local file.
     */
    private var videoUri: Uri? = null
    /**
     * True while the title dialog is up; onOkClick's observer checks it so that later emissions of
     * the notes list, after a title was accepted, neither reopen the dialog nor show the duplicate
     * toast.
     */
    private var isDialogOpen = false
    /**
     * Makes the shared alert callbacks mean "save changes?" rather than "delete this item?";
     * onBackPressed is what sets it.
     */
    private var isBackPressed = false
    /**
     * Set to true by the first edit in the separate editor.
     * Undo and redo are sent to the separate editor only while this is true.
     */
    private var redoUndoEnable = false
    /**
     * Positions chosen in TagActivity, sent back to it as "selectedTags" on the next launch.
     */
    private val selectedTagsList = ArrayList<Int>()

    /**
     * Label set by onLongClick before the list dialog opens: "Activity" for the forward arrow,
     * "Location" for the back arrow.
     */
    private var longPressItem = ""
    /**
     * The in-row editor of the text item last tapped, passed in by the adapter;
     * saveSeparateNotesEditorData copies the item's text and fonts into it, and while it is null
     * that method takes the short-delay screenshot branch.
     */
    private var notesEditor: NotesEditor? = null
    /**
     * Index into noteDetailList of the canvas open in the DrawView, or null when none is open. While
     * it is set, the text, picture, gallery and font actions only show a toast. Both save paths
     * set it back to null.
     */
    private var currentActiveCanvas: Int? = null
    /**
     * Lazy, so the helper is first created by the getCameraPermission call in onCreate; this
     * activity is both its host and its PermissionCallback.
     */
    private val permissionHelper: PermissionHelper by lazy {
        PermissionHelper.getInstance(this, this)
    }
    /**
     * Boolean copy of note.favourite (1 or 0); setNoteData and setNoteFavourite keep the two in
     * step along with the heart icon.
     */
    private var isFavourite = false
    /**
     * permissionGranted opens the gallery or camera only when this is true, so a grant of the
     * camera permission requested in onCreate opens nothing; the picture actions set it just
     * before asking again.
     */
    private var writeExternalPermissionAlreadySet = false
    /**
     * Order matters here: billing must exist before touches arrive, the adapter must exist before
     * populateRecyclerView, and the bottom-sheet behaviors must be bound before any handler
     * toggles them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets WebViews draw their whole document instead of only the visible part, which the note
        // screenshots depend on; the platform expects this call before any WebView is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw()
        }
        viewModel = ViewModelProvider(this).get(NotesViewModel::class.java)

        // getIntentData reads the same extra again and also decides whether to ask for a title.
        if (intent.extras != null) {
            if (intent.hasExtra(EXTRA_NOTE))
                note = intent.getParcelableExtra(EXTRA_NOTE)!!
        }
        setupBillingClient()
        hideBottomNavigation()
        listeners()
        // Shows the stored title, or opens the title dialog for a new note.
        getIntentData()
        // Registers this activity with the separate editor as its key and IME listener.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setKeyImeChangeListener(this)
        fontData = PrefManager.getTextFormat()
        adapter = NoteDetailAdapter(ArrayList(), this, this)
        findViewById<RecyclerView>(R.id.rv_note_activity).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_note_activity).layoutManager = LinearLayoutManager(this)
        colorSelectionSheetBehavior =
            BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomsheet_color_selection))
        fontFamilySheetBehavior =
            BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomsheet_font_family))
        fontSizeSheetBehavior =
            BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomsheet_font_size))
        // Fills noteDetailList; a note whose details are null starts with one empty text item.
        populateRecyclerView()
        findViewById<TextView>(R.id.tv_text).setBackgroundResource(R.drawable.ic_share)
        setUpColorSelectionSheet()
        setListeners()
        // Asks for camera permission at start; if the grant reaches permissionGranted it launches
        // nothing yet, because writeExternalPermissionAlreadySet is still false.
        permissionHelper.getCameraPermission()
        // A note with a single item, such as a new one, opens straight in the full-screen editor
        // for item 0 instead of the list.
        if (noteDetailList.size == 1) {
            showSeparateNotesEditorAtFirstTime()
        }

    }

    /**
     * With no extras at all neither branch below runs, so no title dialog opens and the note keeps
     * its defaults.
     */
    private fun getIntentData() {
        if (intent.extras != null) {
            intent.extras!!.apply {

                // The run block runs only when EXTRA_NOTE is absent, so only a new note is asked
                // for a title.
                getParcelable<Note?>(
                    EXTRA_NOTE
                )?.apply {
                    note = this
                    setNoteData(this)
                    isNoteUpdate = true
                    Timber.d("noteData$noteDetail")
                } ?: run {
                    openTitleDialog()
                }


                // A created date passed by the caller replaces the note's createdDate, including
                // one just loaded from EXTRA_NOTE.
                getString(
                    EXTRA_NOTE_ADD_DATE
                )?.apply {
                    note.createdDate = this
                }
            }
        }


    }

    /**
     * Marks the dialog open before showing it, so the notes observer in onOkClick knows a title is
     * still being asked for.
     */
    private fun openTitleDialog() {
        isDialogOpen = true
        NoteTitleDialog(0, this)
            .show(
                supportFragmentManager,
                getString(R.string.tag_new_note)
            )
    }

    /**
     * Observes every stored note and compares titles with exact, case-sensitive equality: with
     * "Trip" stored, entering "Trip" shows a toast and reopens the dialog, while "trip" is
     * accepted and shown as the title. Each OK tap adds another observer, which runs again
     * whenever the notes list changes.
     */
    override fun onOkClick(name: String, dialogType: Int) {
        viewModel.getAllNotes().observe(this) { notes ->
            val isContain = notes.any { it.title.equals(name) }
            if (isContain) {
                if (isDialogOpen) {
                    showToast(this, getString(R.string.same_title_not_added))
                    openTitleDialog()
                }
            } else {
                isDialogOpen = false
                findViewById<TextView>(R.id.toolbar_note_title).text = name
            }
        }
    }

    /**
     * Cancelling the dialog finishes the activity without saving anything.
     */
    override fun onCancelClick() {
        finish()
    }

    /**
     * Shows the stored title and mirrors favourite == 1 into isFavourite and the red heart; any
     * other value is stored as 0.
     */
    private fun setNoteData(note: Note?) {
        findViewById<TextView>(R.id.toolbar_note_title).text = note?.title
        if (note?.favourite == 1) {
            isFavourite = true
            this.note.favourite = 1
            findViewById<AppCompatImageView>(R.id.img_note_fav)
                .setImageDrawable(drawable(this, R.drawable.ic_favorite_red))
        } else
            this.note.favourite = 0
    }

    /**
     * Turns the picture search button back on when the screen returns, since its tap handler
     * disables it to block a second launch of PixabayActivity.
     */
    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.tv_picture_search).isClickable = true
    }

    /**
     * Wires the toolbar and bottom-bar image views to onClick; setListeners wires the text buttons
     * of the pen, shape and picture rows.
     */
    private fun listeners() {
        findViewById<AppCompatImageView>(R.id.img_note_back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_note_fav).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_note_share).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_note_done).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.float_note).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_mic_note).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_previous_note).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_next_note).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_edit_note).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_font_note).setOnClickListener(this)

        findViewById<AppCompatImageView>(R.id.img_gallery_note).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_done_draw).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_add_drawing).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_pencil_draw).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_highlighter).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_erase_draw).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_line).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_circle).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_rectangle).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_brush).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_color_selection).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.float_search_note).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_add).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_bold).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_italic).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_under_line).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_tt).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_aa).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_done).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_text_color).setOnClickListener(this)
        findViewById<TextView>(R.id.toolbar_note_title).setOnClickListener(this)


    }



    //SET DATA ON RECYCLER VIEW FROM NOTE'S NoteDetail LIST
    private fun populateRecyclerView() {
        // A note with no detail list starts with one empty text item; otherwise each stored item
        // is rebuilt as a new NoteDetail carrying only the fields its type uses, and an item of
        // any other type is dropped.
        if (note.noteDetail == null) {
            noteDetailList.add(NoteDetail(type = TYPE_TEXT))
            adapter.updateAdapter(noteDetailList)

        } else {
            for (i in 0 until note.noteDetail!!.size) {
                // Detail types: 0 image, 1 canvas, 2 text, 3 video, 4 audio, 5 activity, 6 map, 7 mood, 8 tag
                when (note.noteDetail!![i].type) {

                    // A text item keeps its HTML content, its font settings and contentUri, the
                    // saved screenshot of that text.
                    TYPE_TEXT -> {
                        val content = note.noteDetail!![i].content
                        val fontFamily = note.noteDetail!![i].fontFamily
                        val fontSize = note.noteDetail!![i].fontSize
                        val fontColor = note.noteDetail!![i].fontColor
                        val notedetailContentUri = note.noteDetail!![i].contentUri
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_TEXT,
                                content = content,
                                fontSize = fontSize,
                                fontColor = fontColor,
                                fontFamily = fontFamily,
                                contentUri = notedetailContentUri,
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }
                    // Images keep only imageUri; video items below keep only videoUri.
                    TYPE_IMAGE -> {
                        val imageUri = note.noteDetail!![i].imageUri
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_IMAGE,
                                imageUri = imageUri,
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }

                    TYPE_VIDEO -> {
                        val videoUri = note.noteDetail!![i].videoUri
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_VIDEO,
                                videoUri = videoUri,
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }
                    // audioType is "pick" or "record" depending on how the clip was added in
                    // onActivityResult; the 230 result leaves it unset.
                    TYPE_AUDIO -> {

                        val audioPath = note.noteDetail!![i].audioPath
                        val audioTime = note.noteDetail!![i].audioTime
                        val audioType = note.noteDetail!![i].audioType
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_AUDIO,
                                audioPath = audioPath,
                                audioTime = audioTime,
                                audioType = audioType
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }

                    // The stroke list is kept next to the rendered image so
                    // onCanvasImageItemClicked can reload the strokes for more drawing.
                    TYPE_CANVAS -> {
                        val canvasImageUri = note.noteDetail!![i].canvasImageUri
                        val canvaspath = note.noteDetail!![i].pathList
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_CANVAS,
                                canvasImageUri = canvasImageUri,
                                pathList = canvaspath
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }

                    // Activity and location items keep their names, icon and coordinates as
                    // stored.
                    TYPE_ACTIVITY -> {
                        val title = note.noteDetail!![i].activityName
                        val image = note.noteDetail!![i].activityIcon
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_ACTIVITY,
                                activityName = title,
                                activityIcon = image
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }


                    TYPE_LOCATION -> {
                        val location = note.noteDetail!![i].location
                        val latlong = note.noteDetail!![i].latLong
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_LOCATION,
                                location = location,
                                latLong = latlong
                            )
                        )
                        adapter.updateAdapter(noteDetailList)

                    }


                    // A stored mood also puts its icon on the toolbar title, as choosing a mood
                    // does in onActivityResult.
                    TYPE_MOOD -> {
                        val moodName = note.noteDetail!![i].moodName
                        val iconName = note.noteDetail!![i].moodIconName
                        val iconColor = note.noteDetail!![i].moodIconColor
                        val moodType = note.noteDetail!![i].moodTypeName
                        val moodPoint = note.noteDetail!![i].moodPoint
                        noteDetailList.add(
                            NoteDetail(
                                type = TYPE_MOOD,
                                moodName = moodName,
                                moodIconName = iconName,
                                moodIconColor = iconColor,
                                moodTypeName = moodType,
                                moodPoint = moodPoint
                            )
                        )
                        adapter.updateAdapter(noteDetailList)
                        val toolbarTitle = findViewById<TextView>(R.id.toolbar_note_title)
                        toolbarTitle.setMoodTopIcon(
                            note.noteDetail!![i].moodIconName,
                            android.R.color.white,
                            1
                        )
                    }
                    // Tags are kept as the single normalized string built when the tag was chosen.
                    TYPE_TAG -> {
                        noteDetailList.add(NoteDetail(
                            type = TYPE_TAG,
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
     * Used only for a note with exactly one item: shows the separate editor full screen with item
     * 0's HTML, resizes the window for the keyboard, and picks fonts. An item with a saved family
     * and non-empty content keeps its own family, size and color; otherwise the defaults from
     * fontData are applied and written into the item so they get saved.
     */
    private fun showSeparateNotesEditorAtFirstTime() {

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        findViewById<NotesEditor>(R.id.separate_notes_editor).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.GONE
        // Padding values are raw pixels, as View.setPadding takes them.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setPadding(8, 28, 8, 28)
        // 24 is only a starting size; both branches below replace it.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(24)
        findViewById<NotesEditor>(R.id.separate_notes_editor).html = noteDetailList[0].content
        if (noteDetailList[0].fontFamily != null && noteDetailList[0].content!!.isNotEmpty()) {
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontFamily(noteDetailList[0].fontFamily)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(noteDetailList[0].fontSize!!)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontColor(noteDetailList[0].fontColor!!)

        } else {
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontFamily(fontData.fontFamily)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(fontData.fontSize)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontColor(fontData.fontColor)
            // position is still 0 here because no row has been tapped yet, so these writes reach
            // the same item 0 shown in the editor.
            noteDetailList[position].fontFamily = fontData.fontFamily
            noteDetailList[position].fontSize = fontData.fontSize
            noteDetailList[position].fontColor = fontData.fontColor
        }
        // Each edit copies the editor's HTML into item 0 and turns on undo and redo for the
        // editor.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setOnTextChangeListener {
            redoUndoEnable = true
            noteDetailList[0].content = findViewById<NotesEditor>(R.id.separate_notes_editor).html
            isSeparateNotesEditorFocus = true
        }
    }



    /**
     * Single click dispatcher for every view wired in listeners and setListeners; most cases first
     * clear the highlight of their group and then highlight the tapped view.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // Text tool: only highlights itself and closes the tool rows; refused while a canvas
            // is open.
            R.id.tv_text -> {
                //checking if current element selected is not of canvas
                if (currentActiveCanvas == null) {
                    //removing background of previous image selected
                    removeBackgroundMain()

                    //setting background to this image view
                    findViewById<TextView>(R.id.tv_text).setBackgroundResource(R.drawable.ic_back)

                    hideLayouts() //hiding all opened layout
                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            // Opens or closes the color sheet and marks the next chosen color as a stroke color
            // for DrawView.
            R.id.img_color_selection, R.id.tv_pen_color -> {
                //removing background of prevously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_color_selection)
                    .setBackgroundResource(R.drawable.img_circle_bg)

                // The sheet toggles, so tapping again while it is open collapses it; false means
                // the keyboard is not reopened on collapse.
                openCloseColorSelectionBottomSheet(false)

                //this flag is set to know which operation is choosen either to set color to draw
                // view or fill color view

                currentOperation = Operation.DRAW
            }
            // Undo goes to the editor only when it is focused and has been edited since the last
            // save, and to the canvas only while one is open; the two tests are independent, so
            // both can run on one tap.
            R.id.tv_undo -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_undo).setBackgroundResource(R.drawable.ic_back)

                if ((findViewById<NotesEditor>(R.id.separate_notes_editor) != null) && findViewById<NotesEditor>(
                        R.id.separate_notes_editor
                    ).hasFocus() && redoUndoEnable
                )
                    findViewById<NotesEditor>(R.id.separate_notes_editor).undo()

                //if a canvas is active than perform undo operation on it
                if (currentActiveCanvas != null)
                    findViewById<DrawView>(R.id.draw_view).undo()
            }
            // Redo follows the same two independent tests as tv_undo.
            R.id.tv_redo -> {

                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_redo).setBackgroundResource(R.drawable.shape_text_view_bg)

                if ((findViewById<NotesEditor>(R.id.separate_notes_editor) != null) && findViewById<NotesEditor>(
                        R.id.separate_notes_editor
                    ).hasFocus() && redoUndoEnable
                )
                    findViewById<NotesEditor>(R.id.separate_notes_editor).redo()

                //if a canvas is active than perform redo operation on it
                if (currentActiveCanvas != null)
                    findViewById<DrawView>(R.id.draw_view).redo()
            }
            // The bottom-bar back arrow acts as undo for the focused editor or the open canvas,
            // and closes the text format row.
            R.id.img_previous_note -> {
                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                //removing background of previously selected image view
                removeBackgroundPen()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_previous_note).setBackgroundResource(R.drawable.img_circle_bg_grey)

                if ((findViewById<NotesEditor>(R.id.separate_notes_editor) != null) && findViewById<NotesEditor>(
                        R.id.separate_notes_editor
                    ).hasFocus() && redoUndoEnable
                )
                    findViewById<NotesEditor>(R.id.separate_notes_editor).undo()

                if (currentActiveCanvas != null)
                    findViewById<DrawView>(R.id.draw_view).undo()
            }
            // The bottom-bar forward arrow acts as redo, mirroring img_previous_note.
            R.id.img_next_note -> {
                //removing background of previously selected image view
                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                removeBackgroundPen()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_next_note).setBackgroundResource(R.drawable.img_circle_bg_grey)

                if ((findViewById<NotesEditor>(R.id.separate_notes_editor) != null) && findViewById<NotesEditor>(
                        R.id.separate_notes_editor
                    ).hasFocus() && redoUndoEnable
                )
                    findViewById<NotesEditor>(R.id.separate_notes_editor).redo()

                if (currentActiveCanvas != null)
                    findViewById<DrawView>(R.id.draw_view).redo()

            }
            // Bottom-bar image views and row text buttons with matching roles share one case, so
            // both highlight the image view and set the same DrawView mode, here the marker.
            R.id.img_highlighter, R.id.tv_pen_marker -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_highlighter).setBackgroundResource(R.drawable.img_circle_bg)

                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.MARKER)

            }

            // Opens the shape row with the ellipse preselected; if the full-screen editor is up,
            // its text is saved first.
            R.id.tv_shape -> {
                //removing background of previous image selected
                removeBackgroundMain()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_shape).setBackgroundResource(R.drawable.ic_back)

                hideLayouts()//hiding all opened layout

                findViewById<View>(R.id.layout_shape_type).visibility = View.VISIBLE //set layout visible

                removeBackgroundShapes()//removing background of shapes


                //And setting background to circle string etc to assume default value is selected
                findViewById<TextView>(R.id.tv_shape_circle).setBackgroundResource(R.drawable.ic_back)


                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.ELLIPSE)


                if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE)
                    saveSeparateNotesEditorData()



            }
            // Opens the pen row in pen mode; like tv_shape it saves the full-screen editor first
            // when it is visible.
            R.id.tv_pen -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_pen).setBackgroundResource(R.drawable.ic_back)

                //hiding all opened layout
                hideLayouts()

                //removing background from image views present in pen layout
                removeBackgroundPen()

                // Resets the save button's left icon to ic_favorite_grey; the save and new-canvas
                // handlers set it to ic_back.
                findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_favorite_grey, 0,
                    0, 0
                )
                findViewById<TextView>(R.id.tv_pen_pen).setBackgroundResource(R.drawable.ic_share)


                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.PEN)

                //if edittext is visible than grab all values written by user
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                    Timber.d("-------------------------------- call inside")
                    saveSeparateNotesEditorData()
                }
                Timber.d("-------------------------------- call outside")
            }
            // Shows the camera, gallery and search buttons and saves the editor's text; refused
            // while a canvas is open.
            R.id.tv_picture -> {
                if (currentActiveCanvas == null) {
                    hideLayouts()

                    //removing background of previously selected image view
                    removeBackgroundMain()

                    //setting background to this image view
                    findViewById<TextView>(R.id.tv_picture).setBackgroundResource(R.drawable.ic_back)

                    findViewById<View>(R.id.layout_picture_type).visibility = View.VISIBLE

                    //grabbing all values written by user
                    saveSeparateNotesEditorData()

                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            // Voice input works only with the separate editor focused; the recognized text returns
            // under REQUEST_CODE_SPEECH_INPUT and is appended to it.
            R.id.tv_mic -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
                    isSeparateNotesEditorFocus = true
                    //removing background of previously selected image view
                    removeBackgroundMain()

                    //setting background to this image view
                    findViewById<TextView>(R.id.tv_mic).setBackgroundResource(R.drawable.ic_back)

                    //making sure that at least voice input is available in current mobile this
                    //will prevent app getting crashed.

                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

                    intent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )

                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Need to speak")
                    // A device with no speech recognizer throws ActivityNotFoundException, which
                    // becomes a toast instead of a crash.
                    try {
                        startActivityForResult(intent, REQUEST_CODE_SPEECH_INPUT)
                    } catch (e: ActivityNotFoundException) {
                        showToast(getString(R.string.sorry_device_not_supported))
                    }

                } else {
                    showToast("Please select textarea to add text")
                }
            }
            // Saving an open canvas: copies DrawView's strokes into the item, renders the drawing
            // to a file through saveImage with the item's earlier image uri, stores the new uri,
            // refreshes the list and swaps the drawing card back for the list.
            R.id.tv_pen_save, R.id.tv_shape_save -> {
                if (currentActiveCanvas != null) {
                    showToast("Drawing saved successfully")

                    //removing background of previously selected image view
                    removeBackgroundPen()
                    //setting background to this image view
                    findViewById<TextView>(R.id.tv_pen_save).setBackgroundResource(R.drawable.ic_back)
                    //setting image on the left side
                    findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_back, 0,
                        0, 0
                    )

                    //setting image to the path java object
                    val pathList = ArrayList<PathHolder>()
                    // Strokes are copied into a new list, so later changes to DrawView's own list
                    // object do not alter the stored one.
                    pathList.addAll(findViewById<DrawView>(R.id.draw_view).pathsList)
                    noteDetailList.get(currentActiveCanvas as Int).pathList = pathList
                    findViewById<DrawView>(R.id.draw_view).clearHistoryPaths()

                    //saving image via draw view class and getting its url
                    val url =
                        findViewById<DrawView>(R.id.draw_view).saveImage(
                            findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                            noteDetailList.get(currentActiveCanvas as Int).canvasImageUri
                        )
                    noteDetailList.get(currentActiveCanvas as Int).canvasImageUri = url.toString()


                    adapter.updateAdapter(noteDetailList)

                    //hiding canvas drawing view
                    if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.VISIBLE) {
                        findViewById<RecyclerView>(R.id.rv_note_activity).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.cv_draw_view).visibility = View.GONE
                    }

                    // Clearing the index re-enables the text, picture, gallery and font actions,
                    // which refuse to run while it is set.
                    currentActiveCanvas = null
                }
            }
            // Adds and opens a new canvas after three checks in order: fewer than ten canvases, no
            // canvas already open, and the last item not a canvas. For example, with [text,
            // canvas] the third check fails and a toast appears; with [text, image] a canvas is
            // added at index 2 and opened.
            R.id.img_edit_note -> {
                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                // checkLimitItem(TYPE_CANVAS) returning true means the canvas limit is reached.
                // TYPE_IMAGE is passed for the picture actions.
                if (!checkLimitItem(TYPE_CANVAS)) {
                    //checking if current element selected is not of canvas
                    if (currentActiveCanvas == null) {

                        if (noteDetailList.get(noteDetailList.size - 1).type != TYPE_CANVAS) {

                            //removing background of previously selected image view
                            removeBackgroundPen()

                            //setting background to this image view
                            findViewById<AppCompatImageView>(R.id.img_edit_note)
                                .setBackgroundResource(R.drawable.img_circle_bg_grey)


                            findViewById<AppCompatImageView>(R.id.img_edit_note).hideKeyboard()

                            // Wipes strokes left in the shared DrawView from an earlier canvas
                            // before the new one starts.
                            findViewById<DrawView>(R.id.draw_view).clear()

                            noteDetailList.add(NoteDetail(type = TYPE_CANVAS))

                            adapter.updateAdapter(noteDetailList)
                            // The new canvas is the last item, so its index is size - 1; the save
                            // handlers write back to this index.
                            currentActiveCanvas = noteDetailList.size - 1

                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                                currentActiveCanvas as Int
                            )

                            findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.PEN)

                            // The list is hidden while drawing; the card is only swapped in when
                            // it is not already showing.
                            if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.GONE) {
                                findViewById<HorizontalScrollView>(R.id.layout_draw).show()
                                findViewById<CardView>(R.id.cv_draw_view).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.rv_note_activity).visibility =
                                    View.GONE
                                showToast("Start drawing")
                            }
                        } else {

                            Toast.makeText(
                                this,
                                "Can't add two consecutive canvas",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    } else {
                        Toast.makeText(
                            this, "Please save current drawing first", Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    showToast(getString(R.string.limit_ten_canvas))
                }
            }


            // Saves the canvas the same way tv_pen_save does, and also hides layout_draw. The
            // previous image URI here is read from noteDetailList.
            R.id.img_done_draw -> {
                if (currentActiveCanvas != null) {
                    showToast("Drawing saved successfully")

                    //making sure rv is visible
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE

                    removeBackgroundPen()

                    //setting image to the path java object
                    val pathList = ArrayList<PathHolder>()
                    pathList.addAll(findViewById<DrawView>(R.id.draw_view).pathsList)
                    noteDetailList.get(currentActiveCanvas as Int).pathList = pathList
                    findViewById<DrawView>(R.id.draw_view).clearHistoryPaths()

                    //saving image via draw view class and getting its url
                    val url =
                        findViewById<DrawView>(R.id.draw_view).saveImage(
                            findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                            noteDetailList.get(currentActiveCanvas as Int).canvasImageUri
                        )
                    noteDetailList.get(currentActiveCanvas as Int).canvasImageUri = url.toString()

                    adapter.updateAdapter(noteDetailList)

                    if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.VISIBLE) {
                        findViewById<HorizontalScrollView>(R.id.layout_draw).hide()
                        findViewById<RecyclerView>(R.id.rv_note_activity).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.cv_draw_view).visibility = View.GONE
                    }

                    currentActiveCanvas = null
                }
            }
            // Pen mode, from either the bottom bar or the pen row.
            R.id.img_pencil_draw, R.id.tv_pen_pen -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_pencil_draw).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.PEN)

            }
            // Eraser mode, again shared by the bottom bar and the pen row.
            R.id.img_erase_draw, R.id.tv_pen_eraser -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_erase_draw).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.ERASER)

            }
            // Shape modes: line here, ellipse and rectangle below, each reachable from the bottom
            // bar or the shape row.
            R.id.img_line, R.id.tv_shape_line -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_line).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.LINE)

            }
            R.id.img_circle, R.id.tv_shape_circle -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_circle).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.ELLIPSE)
            }
            R.id.img_rectangle, R.id.tv_shape_square -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_rectangle).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.RECTANGLE)
            }
            // Shape-row eraser: clears the drawing-tool highlights but sets no highlight of its
            // own.
            R.id.tv_shape_eraser -> {
                //eraser of the shapes layout
                removeBackgroundMain()
                findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.ERASER)
            }
            // Same checks and steps as img_edit_note, but the canvas starts in ellipse mode and
            // layout_draw is not shown.
            R.id.tv_shape_newCanvas -> {
                if (!checkLimitItem(TYPE_CANVAS)) {
                    if (currentActiveCanvas == null) {
                        //removing background of previously selected image view
                        removeBackgroundShapes()

                        //setting background to this image view

                        findViewById<TextView>(R.id.tv_shape_newCanvas).setBackgroundResource(R.drawable.ic_back)
                        //older save button has to be changed

                        findViewById<TextView>(R.id.tv_shape_save).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_back, 0, 0, 0
                        )
                        findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_back, 0, 0, 0
                        )

                        if (noteDetailList.get(noteDetailList.size - 1).type != TYPE_CANVAS) {

                            findViewById<DrawView>(R.id.draw_view).clear()

                            noteDetailList.add(NoteDetail(type = TYPE_CANVAS))

                            adapter.updateAdapter(noteDetailList)
                            currentActiveCanvas = noteDetailList.size - 1

                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                                currentActiveCanvas as Int
                            )

                            findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.ELLIPSE)

                            if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.GONE) {
                                findViewById<CardView>(R.id.cv_draw_view).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.rv_note_activity).visibility =
                                    View.GONE
                                showToast("Start drawing")
                            }
                        } else {
                            Toast.makeText(
                                this,
                                "Can't add two consecutive canvas",
                                Toast.LENGTH_LONG
                            ).show()
                        }


                    } else {
                        Toast.makeText(
                            this, "Please save current drawing first", Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    showToast(getString(R.string.limit_ten_canvas))
                }

            }
            // Same as the shape-row version, but the canvas starts in pen mode.
            R.id.tv_pen_newCanvas -> {
                if (!checkLimitItem(TYPE_CANVAS)) {
                    if (currentActiveCanvas == null) {
                        //removing background of previously selected image view
                        removeBackgroundPen()

                        //setting background to this image view

                        findViewById<TextView>(R.id.tv_pen_newCanvas).setBackgroundResource(R.drawable.ic_back)
                        //older save button has to be changed

                        findViewById<TextView>(R.id.tv_shape_save).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_back, 0, 0, 0
                        )
                        findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_back, 0, 0, 0
                        )

                        if (noteDetailList.get(noteDetailList.size - 1).type != TYPE_CANVAS) {

                            findViewById<DrawView>(R.id.draw_view).clear()

                            noteDetailList.add(NoteDetail(type = TYPE_CANVAS))

                            adapter.updateAdapter(noteDetailList)
                            currentActiveCanvas = noteDetailList.size - 1

                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                                currentActiveCanvas as Int
                            )

                            findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.PEN)

                            if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.GONE) {
                                findViewById<CardView>(R.id.cv_draw_view).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.rv_note_activity).visibility =
                                    View.GONE
                                showToast("Start drawing")
                            }
                        } else {
                            Toast.makeText(
                                this,
                                "Can't add two consecutive canvas",
                                Toast.LENGTH_LONG
                            ).show()
                        }


                    } else {
                        Toast.makeText(
                            this, "Please save current drawing first", Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    showToast(getString(R.string.limit_ten_canvas))
                }

            }
            // Turns off shape filling in DrawView.
            R.id.tv_shape_no_fill -> {
                //removing background of previouslt selected image view
                removeBackgroundShapes()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_shape_no_fill).setBackgroundResource(R.drawable.ic_back)

                findViewById<DrawView>(R.id.draw_view).disableFillColor()


            }
            // Color sheet for shape fill; onColorItemClick sends the chosen color to setFillColor.
            R.id.tv_shape_fill_color -> {
                //removing background of previousltly selected image view
                removeBackgroundShapes()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_shape_fill_color).setBackgroundResource(R.drawable.ic_back)
                openCloseColorSelectionBottomSheet(false)
                //also setting flag to know that current operation choosen by user is Fill color
                currentOperation = Operation.FILL_COLOR

            }
            // Color sheet for shape outlines; COLOR is handled like DRAW in onColorItemClick.
            R.id.tv_shape_color -> {
                //removing background of previously selected image view
                removeBackgroundShapes()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_shape_color).setBackgroundResource(R.drawable.ic_back)
                openCloseColorSelectionBottomSheet(false)
                //also setting flag to know that current operation choosen by user is Color
                currentOperation = Operation.COLOR

            }

            R.id.img_text_add -> {
                if (currentActiveCanvas == null) {
                    removeBackgroundText()

                    Timber.d("-------------------------------- bool $isNotesEditorScreenshotTaken")
                    // Two text items may not be adjacent, so a tap when the last item is already
                    // text only shows a toast.
                    if (noteDetailList.get(noteDetailList.size - 1).type != TYPE_TEXT) {
                        // When the flag is false, no item is added now. A loading view is shown
                        // and addNoteDetailAndScrollToEnd runs after 5000 ms instead.
                        if (isNotesEditorScreenshotTaken) {
                            noteDetailList.add(NoteDetail(type = TYPE_TEXT))
                            if (findViewById<HorizontalScrollView>(R.id.layout_texts_type).visibility == View.VISIBLE) {
                                removeBackgroundPen()
                                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                                findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                                adapter.updateAdapter(noteDetailList)
                                findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                            } else {
                                adapter.updateAdapter(noteDetailList)
                            }
                            // Scrolls to index size, one past the last item, to reach the end of
                            // the list.
                            findViewById<RecyclerView>(R.id.rv_note_activity).scrollToPosition(
                                noteDetailList.size
                            )
                        } else {
                            showLoading()
                            Handler().postDelayed({
                                addNoteDetailAndScrollToEnd()
                            }, 5000)
                        }
                    } else {
                        showToast("Can't add two consecutive textarea")
                    }
                    // Cleared whether or not an item was added, so the next add needs a fresh
                    // editor screenshot.
                    this.isNotesEditorScreenshotTaken = false
                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            // Bold toggle: the italic and underline buttons lose their highlight, and this one
            // flips between selectedGrey and transparent by comparing its ColorDrawable color;
            // then the editor applies bold and the keyboard comes back.
            R.id.img_text_bold -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor) != null) {
                    if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {

                        findViewById<AppCompatImageView>(R.id.img_text_italic).setBackgroundColor(0)
                        findViewById<AppCompatImageView>(R.id.img_text_under_line).setBackgroundColor(0)

                        findViewById<AppCompatImageView>(R.id.img_text_bold).let { img ->
                            when ((img.background as ColorDrawable).color) {
                                ContextCompat.getColor(this, R.color.selectedGrey) -> {
                                    img.setBackgroundColor(0)
                                }
                                else -> {
                                    img.setBackgroundColor(
                                        ContextCompat.getColor(
                                            this,
                                            R.color.selectedGrey
                                        )
                                    )
                                }
                            }
                        }

                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.setBold()
                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.showKeyboard()
                    } else {
                        showToast("Plese select Text Area!")
                    }
                }
            }
            // Italic toggle, same pattern as bold.
            R.id.img_text_italic -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor) != null) {
                    if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {

                        findViewById<AppCompatImageView>(R.id.img_text_under_line).setBackgroundColor(0)
                        findViewById<AppCompatImageView>(R.id.img_text_bold).setBackgroundColor(0)

                        findViewById<AppCompatImageView>(R.id.img_text_italic).let { img ->
                            when ((img.background as ColorDrawable).color) {
                                ContextCompat.getColor(this, R.color.selectedGrey) -> {
                                    img.setBackgroundColor(0)
                                }
                                else -> {
                                    img.setBackgroundColor(
                                        ContextCompat.getColor(
                                            this,
                                            R.color.selectedGrey
                                        )
                                    )
                                }
                            }
                        }

                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.setItalic()
                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.showKeyboard()
                    } else {
                        showToast("Plese select Text Area!")
                    }
                }
            }
            // Underline toggle, same pattern as bold.
            R.id.img_text_under_line -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor) != null) {
                    if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {

                        findViewById<AppCompatImageView>(R.id.img_text_italic).setBackgroundColor(0)
                        findViewById<AppCompatImageView>(R.id.img_text_bold).setBackgroundColor(0)

                        findViewById<AppCompatImageView>(R.id.img_text_under_line).let { img ->
                            when ((img.background as ColorDrawable).color) {
                                ContextCompat.getColor(this, R.color.selectedGrey) -> {
                                    img.setBackgroundColor(0)
                                }
                                else -> {
                                    img.setBackgroundColor(
                                        ContextCompat.getColor(
                                            this,
                                            R.color.selectedGrey
                                        )
                                    )
                                }
                            }
                        }
                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.setUnderline()
                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.showKeyboard()
                    } else {
                        showToast("Plese select Text Area!")
                    }
                }
            }

            // Text color: the keyboard is hidden first and the sheet opens 500 ms later; true
            // makes a later collapse reopen the keyboard.
            R.id.tv_text_color, R.id.img_text_color -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
                    removeBackgroundText()

                    findViewById<TextView>(R.id.tv_text_color).hideKeyboard()
                    findViewById<TextView>(R.id.tv_text_color).setBackgroundResource(R.drawable.ic_back)

                    Handler().postDelayed({
                        openCloseColorSelectionBottomSheet(true)
                    }, 500)
                } else {
                    showToast("Please select textarea")
                }
            }
            // Font size sheet for the focused editor; the option listeners are attached each time
            // hideFontSizeSheetAndApply runs.
            R.id.tv_text_Tt, R.id.img_text_tt -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
                    findViewById<TextView>(R.id.tv_text_Tt).hideKeyboard()

                    // hideFontSizeSheetAndApply runs 500 ms after the keyboard hide request.
                    Handler().postDelayed({
                        hideFontSizeSheetAndApply()
                    }, 500)


                } else {
                    showToast("Please select textarea")
                }
            }
            // Text-row version of img_text_add, with a smooth scroll to the new item instead of a
            // jump and without closing the format row.
            R.id.tv_add_textarea -> {
                removeBackgroundText()
                findViewById<TextView>(R.id.tv_add_textarea).setBackgroundResource(R.drawable.ic_back)

                Timber.d("-------------------------------- bool $isNotesEditorScreenshotTaken")
                if (noteDetailList.get(noteDetailList.size - 1).type != TYPE_TEXT) {
                    // Same rule as img_text_add: the item is added only when the flag is set,
                    // otherwise addNoteDetailAndScroll runs after 5000 ms under a loading view.
                    if(isNotesEditorScreenshotTaken){
                        noteDetailList.add(NoteDetail(type = TYPE_TEXT))
                        adapter.updateAdapter(noteDetailList)
                        findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                            noteDetailList.size -1
                        )
                    }else{
                        showLoading()
                        Handler().postDelayed({
                            addNoteDetailAndScroll()
                        }, 5000)

                    }

                }else{
                    showToast("Can't add two consecutive textarea")
                }
                this.isNotesEditorScreenshotTaken = false
            }

            // Gallery picture: sets both flags, then asks for camera permission; when
            // permissionGranted is called it reads them and calls selectImageInAlbum.
            R.id.tv_picture_select ->{
                //checking number of images current in note
                if (!checkLimitItem(TYPE_IMAGE)) {
                    removeBackgroundPicture()
                    findViewById<TextView>(R.id.tv_picture_select).setBackgroundResource(R.drawable.ic_back)
                    writeExternalPermissionAlreadySet = true
                    isGallerySelection = true
                    permissionHelper.getCameraPermission()
                }else{
                    showToast(getString(R.string.limit_ten_images))
                }
            }
            // Camera picture: same route, but isGallerySelection false leads permissionGranted to
            // dispatchTakePictureIntent.
            R.id.tv_picture_camera ->{
                //checking number of images current in note
                if (!checkLimitItem(TYPE_IMAGE)) {
                    removeBackgroundPicture()
                    findViewById<TextView>(R.id.tv_picture_camera).setBackgroundResource(R.drawable.ic_back)
                    writeExternalPermissionAlreadySet = true
                    isGallerySelection = false
                    permissionHelper.getCameraPermission()
                }else{
                    showToast(getString(R.string.limit_ten_images))
                }

            }
            // The button is disabled before the limit check and turned back on in onResume or when
            // a search result arrives, so one tap launches one search; request code 2 brings the
            // result back.
            R.id.tv_picture_search -> {
                findViewById<TextView>(R.id.tv_picture_search).isClickable = false
                //checking number of images current in note
                if (!checkLimitItem(TYPE_IMAGE)) {
                    removeBackgroundPicture()
                    findViewById<TextView>(R.id.tv_picture_search).setBackgroundResource(R.drawable.ic_back)
                    startActivityForResult(Intent(this, PixabayActivity::class.java), 2)
                } else {
                    showToast(getString(R.string.limit_ten_images))
                }
            }
            // Opens the mood list for result 190; both branches do the same, the check only
            // choosing the startActivityForResult overload with options, available from API 16.
            R.id.float_search_note -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    val intent = Intent(this, MoodListActivity::class.java)
                    startActivityForResult(intent, 190, null)
                } else {
                    val intent = Intent(this, MoodListActivity::class.java)
                    startActivityForResult(intent, 190)
                }
                findViewById<TextView>(R.id.toolbar_note_title).preventTwoClick()
            }

            // Shows the text format row; refused while a canvas is open.
            R.id.img_font_note ->{
                if (currentActiveCanvas == null) {
                    findViewById<HorizontalScrollView>(R.id.layout_texts_type).show()
                    removeBackgroundPen()
                    //setting background to this image view
                    findViewById<AppCompatImageView>(R.id.img_font_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            // Closes the text toolbar and the separate editor, rebinds the list from noteDetailList,
            // and shows it again.
            R.id.img_text_done -> {
                if (findViewById<HorizontalScrollView>(R.id.layout_texts_type).visibility == View.VISIBLE){
                    removeBackgroundPen()
                    findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                    findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                }
            }
            // Hides the keyboard, then 500 ms later closes the editor and shows the refreshed
            // list.
            R.id.tv_text_Aa, R.id.img_text_aa -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
                    findViewById<TextView>(R.id.tv_text_Aa).hideKeyboard()
                    findViewById<TextView>(R.id.tv_text_Aa).setBackgroundResource(R.drawable.ic_back)
                    Handler().postDelayed({
                        findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                        adapter.updateAdapter(noteDetailList)
                        findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    }, 500)
                } else {
                    showToast("Please select textarea")
                }
            }

            // Saves the editor and closes the format row before opening the add menu, so the list
            // behind the menu is current.
            R.id.float_note -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                    saveSeparateNotesEditorData()
                }
                if (findViewById<HorizontalScrollView>(R.id.layout_texts_type).visibility == View.VISIBLE){
                    removeBackgroundPen()
                    findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                    findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                }
                // Opens the add-item sheet once the permission request in onFloatAddClick allows
                // it.
                onFloatAddClick()
                findViewById<FloatingActionButton>(R.id.float_note).preventTwoClick()
            }
            R.id.img_note_back -> {
                onBackPressed()
            }
            // Premium gate for pictures. The picker opens when there are no purchases and a stored
            // purchase time that compareDate does not reject, when a purchase matched the order
            // id, when purchases without a match pass the same stored-time test, or, failing all
            // these, when the note has no image yet. For example, no purchases, an empty stored
            // time and one image already present open BuyPremiumActivity.
            R.id.img_gallery_note -> {
                if (currentActiveCanvas == null) {
                    if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                        saveSeparateNotesEditorData()
                    }
                    updatePurchasesInPref()
                    //opening the image picker or the premium screen depending on purchases
                    run selection@{
                        if (purchasesResult.isNullOrEmpty()) {
                            // !! on the stored time means PrefManager must hold a non-null string
                            // here, possibly empty.
                            if (PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() && !Constants.compareDate(PrefManager.getDefaultPurchaseTime())) {
                                isImageSelection = true
                                openImageDialog(0)
                                findViewById<AppCompatImageView>(R.id.img_gallery_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
                                return@selection
                            }
                        }
                        if (purchasesResult?.isNotEmpty() != true || !purchaseOrderIdFind) {
                            if (purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind) {
                                if (PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() && !Constants.compareDate(PrefManager.getDefaultPurchaseTime())) {
                                    isImageSelection = true
                                    openImageDialog(0)
                                    findViewById<AppCompatImageView>(R.id.img_gallery_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
                                    return@selection
                                }
                            }
                            // Free use allows one image: type 0 items are counted, so 0 opens the
                            // picker and 1 or more opens BuyPremiumActivity.
                            var check = 0
                            noteDetailList.forEach { noteDetail ->
                                if (noteDetail.type == 0) {
                                    check++
                                }
                            }
                            if (check >= 1) {
                                openActivity(BuyPremiumActivity::class.java)
                            } else {
                                isImageSelection = true
                                openImageDialog(0)
                                findViewById<AppCompatImageView>(R.id.img_gallery_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
                            }
                        } else {
                            isImageSelection = true
                            openImageDialog(0)
                            findViewById<AppCompatImageView>(R.id.img_gallery_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
                        }
                    }
                    findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                    removeBackgroundPen()
                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            // Saves without the back-press alert.
            R.id.tv_note_done -> {
                saveData()
            }
            // Speech input from the bottom bar; textToSpeech applies the premium gate first.
            R.id.img_mic_note -> {
                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                textToSpeech()
            }
            R.id.img_note_fav -> {
                setNoteFavourite()
            }

            // All three views open the same image or PDF dialog; this activity, passed as its
            // listener, implements onImageClick and onPdfClick.
            R.id.toolbar_note_title, R.id.img_note_share, R.id.tv_share -> {
                // The toolbar title opens ImagePdfDialogFragment, with this activity as its
                // listener.
                ImagePdfDialogFragment(this, this).show(
                    supportFragmentManager,
                    getString(R.string.tag_new_note)
                )
            }


            R.id.note_more -> {
                showToast(getString(R.string.coming_soon))
            }
        }
    }


    // Appends an empty item of type 2 and scrolls smoothly to it
    private fun addNoteDetailAndScroll() {
        // hideLoading ends the loading view shown by tv_add_textarea while it waited.
        noteDetailList.add(NoteDetail(type = TYPE_TEXT))
        adapter.updateAdapter(noteDetailList)
        findViewById<RecyclerView>(R.id.rv_note_activity)
            .smoothScrollToPosition(noteDetailList.size - 1)
        hideLoading()
    }

    // Appends an empty item of type 2, closes the separate text editor if it is open, and jumps to the end
    private fun addNoteDetailAndScrollToEnd() {
        // Only when the format row is open does this close the editor and refresh the adapter;
        // otherwise the item is appended without an adapter update in this method.
        noteDetailList.add(NoteDetail(type = TYPE_TEXT))
        if (findViewById<HorizontalScrollView>(R.id.layout_texts_type).visibility == View.VISIBLE) {
            removeBackgroundPen()
            findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
            findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
            adapter.updateAdapter(noteDetailList)
            findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
        }
        findViewById<RecyclerView>(R.id.rv_note_activity)
            .scrollToPosition(noteDetailList.size)
        hideLoading()
    }

    /**
     * The sheet toggles, so this expands it when it is collapsed.
     */
    private fun hideColorSelectionSheet() {
        openCloseColorSelectionBottomSheet(false)
    }

    /**
     * Toggles the size sheet, then attaches the click listeners of the four size options again.
     */
    private fun hideFontSizeSheetAndApply() {
        openCloseFontSizeBottomSheet(false)
        setTextFontSize()
    }

    /**
     * Toggles the family sheet and attaches the family options' click listeners.
     */
    private fun hideFontFamilySheetAndApply() {
        openCloseFontFamilyBottomSheet(false)
        setTextFontFamily()
    }

    /**
     * Long presses on the arrow buttons set a label and open the list dialog; returning true
     * consumes the press so no click follows.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.img_next_note -> {
                longPressItem = "Activity"

                openDeleteDialog()
                return true
            }
            R.id.img_previous_note -> {
                longPressItem = "Location"

                openDeleteDialog()
                return true
            }
        }
        return false
    }

    /**
     * Dialog type 1, with this activity as its OK listener.
     */
    private fun openDeleteDialog() {
        NoteListDialog(1, this)
            .show(supportFragmentManager, getString(R.string.tag_new_note))
    }

    /**
     * Text buttons of the tool rows, all sent to onClick.
     */
    private fun setListeners() {
        findViewById<TextView>(R.id.tv_redo).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_undo).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pen).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_picture).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_mic).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_text).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pen_newCanvas).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pen_pen).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pen_eraser).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pen_marker).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pen_color).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pen_save).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_no_fill).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_fill_color).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_save).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_color).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_circle).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_eraser).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_square).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_line).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shape_newCanvas).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_picture_camera).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_picture_search).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_picture_select).setOnClickListener(this)
    }

    /**
     * Clears the highlight of the drawing tool icons so only the newly tapped one shows selected.
     */
    private fun removeBackgroundMain() {
        findViewById<AppCompatImageView>(R.id.img_add_drawing)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_pencil_draw)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_highlighter)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_erase_draw)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_line)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_circle)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_rectangle)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_brush)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_color_selection)
            .setBackgroundResource(0)
    }

    /**
     * Clears the highlight of the bottom-bar icons.
     */
    private fun removeBackgroundPen() {
        findViewById<AppCompatImageView>(R.id.img_edit_note)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_font_note)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_gallery_note)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_next_note)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_previous_note)
            .setBackgroundResource(0)
        findViewById<AppCompatImageView>(R.id.img_mic_note)
            .setBackgroundResource(0)
    }

    /**
     * Uses a transparent color, not resource 0, so these backgrounds stay ColorDrawables, which
     * the bold, italic and underline toggles cast to read the current color.
     */
    private fun removeBackgroundText() {
        findViewById<AppCompatImageView>(R.id.img_text_bold)
            .setBackgroundColor(0)
        findViewById<AppCompatImageView>(R.id.img_text_italic)
            .setBackgroundColor(0)
        findViewById<AppCompatImageView>(R.id.img_text_under_line)
            .setBackgroundColor(0)
    }

    /**
     * Clears the camera, search and gallery highlights of the picture row.
     */
    private fun removeBackgroundPicture() {
        findViewById<TextView>(R.id.tv_picture_camera)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_picture_search)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_picture_select)
            .setBackgroundResource(0)
    }

    private fun removeBackgroundShapes() {
        findViewById<TextView>(R.id.tv_shape_no_fill)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_circle)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_color)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_eraser)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_fill_color)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_line)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_newCanvas)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_save)
            .setBackgroundResource(0)
        findViewById<TextView>(R.id.tv_shape_square)
            .setBackgroundResource(0)
    }

    /**
     * Hides all four tool rows; callers then show the one they need.
     */
    private fun hideLayouts() {
        findViewById<View>(R.id.layout_pen_type).visibility = View.GONE
        findViewById<View>(R.id.layout_text_type).visibility = View.GONE
        findViewById<View>(R.id.layout_picture_type).visibility = View.GONE
        findViewById<View>(R.id.layout_shape_type).visibility = View.GONE
    }

    // True when exactly ten items of the given type are in the list
    private fun checkLimitItem(type: Int): Boolean {
        // Items with a null type are never counted; any other type counts only on an exact match.
        var count = 0
        noteDetailList.forEach { note ->
            if (note.type != null && note.type == type) {
                count++
            }
        }
        return if (count == 10) {
            true
        } else false
    }

    /**
     * Five colors per row in a vertical grid, with GridSpacingItemDecoration adding the gaps.
     */
    private fun setUpColorSelectionSheet() {
        colorDialogAdapter = ColorDialogAdapter(this, Constants.colorList)
        findViewById<RecyclerView>(R.id.rv_color_sheet).adapter = colorDialogAdapter
        findViewById<RecyclerView>(R.id.rv_color_sheet).layoutManager =
            GridLayoutManager(this, 5, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_color_sheet).addItemDecoration(
            GridSpacingItemDecoration(6,5,false))

    }

    /**
     * Toggles the color sheet, reopening the keyboard on collapse only when the editor is showing,
     * then turns the chosen color resource into a fully opaque color for the editor and, by
     * currentOperation, for DrawView.
     */
    override fun onColorItemClick(color: Int, position: Int) {
        if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
            openCloseColorSelectionBottomSheet(true)
        } else {
            openCloseColorSelectionBottomSheet(false)
        }

        // Drops the alpha channel and rebuilds the colour as #RRGGBB
        val selectColor = Color.parseColor(
            "#" + Integer.toHexString(ContextCompat.getColor(this, color) and 0xffffff).padStart(6, '0')
        )

        // The mask keeps the low 24 bits: 0x80FF0000 gives ff0000, so "#ff0000" parses as opaque
        // red; padStart keeps leading zeros, so 0xFF0000FF gives "0000ff". The editor's text color
        // is set whatever the operation, and a null operation leaves DrawView alone.
        findViewById<NotesEditor>(R.id.separate_notes_editor)?.setTextColor(selectColor)
            when(currentOperation) {
                Operation.COLOR, Operation.DRAW -> {
                    findViewById<DrawView>(R.id.draw_view).setColor(selectColor)
                }
                Operation.FILL_COLOR -> {
                    findViewById<DrawView>(R.id.draw_view).setFillColor(selectColor)
                } else -> {

            }
        }

    }

    /**
     * Each family option toggles the sheet, tells the editor, remembers the name in fontFamily and
     * stores it on the item at position.
     */
    private fun setTextFontFamily() {
        findViewById<AppCompatTextView>(R.id.tv_sans_serif).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.serif))
            fontFamily = getString(R.string.serif)

            noteDetailList[position].fontFamily = fontFamily

        }
        findViewById<AppCompatTextView>(R.id.tv_monospace).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.monospace))

            fontFamily = getString(R.string.monospace)

            noteDetailList[position].fontFamily = fontFamily

        }
        findViewById<AppCompatTextView>(R.id.tv_cursive).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.cursive))

            fontFamily = getString(R.string.cursive)
            noteDetailList[position].fontFamily = fontFamily

        }

        findViewById<AppCompatTextView>(R.id.tv_roboto).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.roboto))

            fontFamily = getString(R.string.roboto)
            noteDetailList[position].fontFamily = fontFamily

        }

        findViewById<AppCompatTextView>(R.id.tv_casual).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.casual))

            fontFamily = getString(R.string.casual)
            noteDetailList[position].fontFamily = fontFamily

        }
    }



    /** Open / Close Color Selection Bottom Sheet */
    private fun openCloseColorSelectionBottomSheet(isShowKeyboard: Boolean) {
        // Expanded becomes collapsed and any other state becomes expanded; the keyboard is shown
        // only on collapse and only when asked.
        if (colorSelectionSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            colorSelectionSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            colorSelectionSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            if (isShowKeyboard) {
                findViewById<NotesEditor>(R.id.separate_notes_editor)
                    ?.showKeyboard()
            }
        }
    }

    /** Open / Close Font Family Selection Bottom Sheet */
    private fun openCloseFontFamilyBottomSheet(isShowKeyboard: Boolean) {

        // The size sheet is collapsed first so the two font sheets never show together.
        fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        if (fontFamilySheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            if (isShowKeyboard) {
                findViewById<NotesEditor>(R.id.separate_notes_editor)
                    ?.showKeyboard()
            }
        }
    }


    /** Open / Close Font Size Selection Bottom Sheet */
    private fun openCloseFontSizeBottomSheet(isShowKeyboard: Boolean) {

        fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        if (fontSizeSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            if (isShowKeyboard) {
                findViewById<NotesEditor>(R.id.separate_notes_editor)
                    ?.showKeyboard()
            }
        }
    }

    /** Set Text Font Sizes */
    private fun setTextFontSize() {
        // The four options map to editor sizes 4, 5, 6 and 7; each tap also toggles the sheet and
        // reopens the keyboard on collapse.
        findViewById<AppCompatTextView>(R.id.tv_small).setOnClickListener {
            openCloseFontSizeBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontSize(4)
        }

        findViewById<AppCompatTextView>(R.id.tv_normal).setOnClickListener {
            openCloseFontSizeBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontSize(5)
        }

        findViewById<AppCompatTextView>(R.id.tv_large).setOnClickListener {
            openCloseFontSizeBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontSize(6)
        }

        findViewById<AppCompatTextView>(R.id.tv_huge).setOnClickListener {
            openCloseFontSizeBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontSize(7)
        }
    }

    /**
     * Does not call super, so the screen stays until an alert button is pressed: the positive
     * button saves through saveDataInDataBase, the negative one finishes without saving.
     */
    override fun onBackPressed() {
        if (findViewById<NotesEditor>(R.id.separate_notes_editor).isVisible) {
            saveSeparateNotesEditorData()
        }
        isBackPressed = true
        alert("", getString(R.string.want_to_save_changes))

    }

    /**
     * On each touch-down, refreshes subscription purchases and collapses an expanded sheet when
     * the touch lands outside it; the event is always passed on, so the tapped view still receives
     * it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The callback only stores the list unless isBillingSetup is true and the list is
            // non-empty; then it scans once for the order id kept in PrefManager.subOrderId.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
            { _, purchasesList ->
                purchasesResult = purchasesList
                if (isBillingSetup) {
                    if (purchasesList.isNotEmpty()) {
                        isBillingSetup = false
                        for (purchase in purchasesResult!!) {
                            if (purchase.orderId == PrefManager.subOrderId) {
                                purchaseOrderIdFind = true
                                if (purchase.orderId == PrefManager.subOrderId) {

                                    val lastProductId =
                                        purchase.skus.last()
                                    // The last product id of the matched purchase picks the period
                                    // added to the stored purchase time: 7 days for "sub_wekly",
                                    // 30 for "sub_monthlly", 365 for "sub_yearly", and an empty
                                    // date for anything else; the result is stored with the order
                                    // id.
                                    val purchaseDate: String = when (lastProductId) {
                                        "sub_wekly" -> {
                                            Constants.compareAndCalculateDate(
                                                PrefManager.defaultPurchaseTime, 7
                                            )!!
                                        }
                                        "sub_monthlly" -> {
                                            Constants.compareAndCalculateDate(
                                                PrefManager.defaultPurchaseTime, 30
                                            )!!
                                        }
                                        "sub_yearly" -> {
                                            Constants.compareAndCalculateDate(
                                                PrefManager.defaultPurchaseTime, 365
                                            )!!
                                        }
                                        else -> ""
                                    }
                                    val finalPurchaseDate = purchaseDate
                                    purchase.orderId?.let {
                                        PrefManager.setSubscribeDetail(
                                            finalPurchaseDate, it
                                        )
                                    }


                                }
                            }
                        }
                    }
                }
            }
            // Only the first expanded sheet in the order family, size, color is checked; a touch
            // inside its visible rectangle leaves it open.
            if (fontFamilySheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                //get hit rectangle
                val outRect = Rect()
                findViewById<ConstraintLayout>(R.id.bottomsheet_font_family).getGlobalVisibleRect(
                    outRect
                )
                if (!outRect.contains(
                        event.rawX.toInt(),
                        event.rawY.toInt()
                    )
                ) fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else if (fontSizeSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                //get hit rectangle
                val outRect = Rect()
                findViewById<ConstraintLayout>(R.id.bottomsheet_font_size).getGlobalVisibleRect(
                    outRect
                )
                if (!outRect.contains(
                        event.rawX.toInt(),
                        event.rawY.toInt()
                    )
                ) fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else if (colorSelectionSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                //get hit rectangle
                val outRect = Rect()
                findViewById<ConstraintLayout>(R.id.bottomsheet_color_selection).getGlobalVisibleRect(
                    outRect
                )
                if (!outRect.contains(
                        event.rawX.toInt(),
                        event.rawY.toInt()
                    )
                ) colorSelectionSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /** Save Separate Notes Editor Data
     *  - Take Screenshot of whole note. */
    private fun saveSeparateNotesEditorData() {
        // Runs only while the editor is visible: disables undo, hides the keyboard, copies the
        // item's text and fonts into the row editor, swaps back to the list, then schedules a
        // screenshot of the separate editor that stores its uri in the item's contentUri and sets
        // isNotesEditorScreenshotTaken.
        if (findViewById<NotesEditor>(R.id.separate_notes_editor).isVisible) {

            redoUndoEnable = false
            findViewById<NotesEditor>(R.id.separate_notes_editor).isSeparateNotesEditorVisible = false
            // ADJUST_NOTHING replaces the ADJUST_RESIZE set when the editor opened.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            findViewById<RecyclerView>(R.id.rv_note_activity).hideKeyboard()


            // position selects the item; the null-safe calls skip these steps while no row has
            // been tapped.
            notesEditor?.html = (noteDetailList[position].content)
            notesEditor?.setEditorFontFamily(noteDetailList[position].fontFamily)
            noteDetailList[position].fontSize?.let { notesEditor?.setEditorFontSize(it) }
            noteDetailList[position].fontColor?.let { notesEditor?.setEditorFontColor(it) }

            findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
            findViewById<NotesEditor>(R.id.separate_notes_editor).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_container).setBackgroundColor(
                ContextCompat.getColor(this, R.color.lightColorAccent)
            )
            Timber.d("-------------------------------- entry")
            // A null row editor means no row has been tapped yet, as when
            // showSeparateNotesEditorAtFirstTime opened the editor; that branch waits 500 ms, the
            // other 5000 ms and also copies the HTML into the item again.
            if (notesEditor == null) {
                Timber.d("-------------------------------- screenshot else handler")
                // The bitmap is saved through the separate editor's saveImage under the note
                // title, with the item's earlier contentUri passed in and then replaced by the
                // returned value.
                Handler().postDelayed({
                    var uri: Uri? = null
                    val bitmap = findViewById<NotesEditor>(R.id.separate_notes_editor)
                        ?.let { webViewScreenshot(it) }
                    if (bitmap != null) {
                        uri = findViewById<NotesEditor>(R.id.separate_notes_editor)
                            .saveImage(
                                bitmap,
                                findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                                noteDetailList[position].contentUri
                            )
                    }


                    Timber.d("-------------------------------- screenshot uri $uri")
                    noteDetailList[position].contentUri = uri.toString()
                    Timber.d("-------------------------------- screenshot position ${noteDetailList[position].contentUri} --- $position")
                    isNotesEditorScreenshotTaken = true
                }, 500)
            } else {
                Timber.d("-------------------------------- screenshot else handler")
                Handler().postDelayed({
                    findViewById<NotesEditor>(R.id.separate_notes_editor).let {
                        val bitmap = webViewScreenshot(it)

                        if (bitmap != null) {

                            val uri = findViewById<NotesEditor>(R.id.separate_notes_editor)
                                .saveImage(
                                    bitmap,
                                    findViewById<AppCompatTextView>(R.id.toolbar_note_title).text.toString(),
                                    noteDetailList[position].contentUri
                                )
                            Timber.d("-------------------------------- screenshot ${uri}")
                            Timber.d("-------------------------------- screenshot ${noteDetailList[position].contentUri}")
                            noteDetailList[position].contentUri = uri.toString()
                            noteDetailList[position].content =
                                findViewById<NotesEditor>(R.id.separate_notes_editor).html
                            Timber.d("-------------------------------- screenshot ${noteDetailList[position].contentUri}")
                            Timber.d("-------------------------------- screenshot position ${noteDetailList[position].content}")
                            isNotesEditorScreenshotTaken = true
                        }

                    }
                }, 5000)
            }
        }
    }


    /**
     * Screenshots the row editor and stores the result in the item at position; notesEditor must
     * be set, since it is read with !!.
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

    /**
     * Measures the editor with no size limits so it takes its full content size, lays it out at
     * that size, draws it into an ARGB_8888 bitmap of the same size and sets
     * isNotesEditorScreenshotTaken.
     */
    private fun webViewScreenshot(webView: NotesEditor): Bitmap {

        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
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

    /**
     * Opening the keyboard also saves and screenshots the editor through
     * saveSeparateNotesEditorData.
     */
    override fun onKeyboardOpen() {
        saveSeparateNotesEditorData()
    }

    /**
     * Opens AddLocationActivity with the item's place and coordinates; it is started without a
     * request code, so the item is not changed here.
     */
    override fun onLocationItemClicked(position: Int, noteDetail: NoteDetail) {
        Log.e("res", "loc " + noteDetail.location + " " + noteDetail.latLong)
        startActivity(
            Intent(this, AddLocationActivity::class.java)
                .putExtra("location", noteDetail.location)
                .putExtra("latlong", noteDetail.latLong)
        )
    }

    /**
     * Called when a text row is tapped: records the row editor and index, then opens the separate
     * editor full screen with that item's HTML, focus and keyboard, and either the item's fonts or
     * the defaults.
     */
    override fun onTextItemClick(position: Int, notesEditor: NotesEditor) {
        this.notesEditor = notesEditor

        Timber.d("---------------------------- position $position")
        this.position = position
        findViewById<NotesEditor>(R.id.separate_notes_editor).isSeparateNotesEditorVisible = true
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
            noteDetailList[position].fontFamily = fontData.fontFamily
            noteDetailList[position].fontSize = fontData.fontSize
            noteDetailList[position].fontColor = fontData.fontColor

        } else {
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontFamily(noteDetailList[position].fontFamily!!)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontSize(noteDetailList[position].fontSize!!)
            findViewById<NotesEditor>(R.id.separate_notes_editor).setEditorFontColor(noteDetailList[position].fontColor!!)

        }

        // Replaces the listener set in showSeparateNotesEditorAtFirstTime. The callback uses the
        // parameter position, not the field, so edits keep going to the tapped item even if the
        // field changes later.
        findViewById<NotesEditor>(R.id.separate_notes_editor).setOnTextChangeListener(object : NotesEditor.OnTextChangeListener {
            override fun onTextChange(text: String) {
                noteDetailList[position].content = findViewById<NotesEditor>(R.id.separate_notes_editor).html!!
                redoUndoEnable = true
            }

        })
    }

    /**
     * Reopens a saved canvas: shows the drawing card, loads the stored strokes into DrawView, and
     * records the index in currentActiveCanvas so a save writes back to the same item.
     */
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
        pathList.addAll(noteDetailList[position].pathList as ArrayList<PathHolder>)
        Timber.d(" EDIT : History size${pathList.size},  position $position")
        // An empty stroke list skips setPathList, so DrawView keeps whatever it currently holds.
        if (pathList.size != 0) {
            findViewById<DrawView>(R.id.draw_view).setPathList(pathList)
        }
        findViewById<DrawView>(R.id.draw_view).setDrawType(DrawView.PEN)
        findViewById<TextView>(R.id.tv_shape_save).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0)
        findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0)
        currentActiveCanvas = position

    }

    /**
     * The index is stored right after the dialog is shown; a delete choice from it reaches
     * onDeleteClick and then the confirm alert.
     */
    override fun onLongClickItem(position: Int) {
        EditDeleteSelectionDialog(4, this).show(
            supportFragmentManager,
            "edit_delete_selection"
        )
        longClickPosition = position
    }

    /**
     * Asks through the shared alert; its positive button deletes only while isBackPressed is
     * false.
     */
    override fun onDeleteClick() {
        alert("", getString(R.string.confirm_delete))
    }

    /**
     * The same alert serves the exit prompt and the delete prompt; isBackPressed tells them apart.
     */
    override fun onAlertPositiveClick() {
        super.onAlertPositiveClick()
        if (isBackPressed) {
            saveDataInDataBase()
        } else {
            // The item's local file is removed before the item itself, and the adapter is told the
            // whole data set changed.
            FilesHelper.deleteLocalFile(noteDetailList[longClickPosition!!])
            noteDetailList.removeAt(longClickPosition!!)
            adapter.notifyDataSetChanged()
            showToast(getString(R.string.item_deleted))
            longClickPosition = null
        }
    }

    /**
     * Stores title and dates, refuses while a canvas is open, then either saves at once or saves
     * the editor, renders the list to an image after 20 ms, and stores the note and finishes after
     * 5000 ms.
     */
    private fun saveDataInDataBase() {
        setDataInNote()
        // setDataInNote has already run, so title and dates are set even when the open canvas
        // blocks the save.
        if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.VISIBLE) {
            showToast("Please save the canvas on tap of tick icon before exit")
        } else {

            // A note with one empty text item gets a plain white image as its screenshot instead
            // of a render of the list.
            if (noteDetailList.size == 1 && noteDetailList[0].content.isEmpty()) {
                note.screenShot = getEmptyScreenshot()
            }
            // Only a single text item with empty content and no contentUri is stored at once; once
            // a screenshot has set contentUri, the delayed path runs even with empty content.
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
                // takeScreenShot runs 20 ms later, after saveSeparateNotesEditorData has shown the
                // list; its NONE mode stores the image path in note.screenShot.
                showLoading()
                saveSeparateNotesEditorData()
                Handler().postDelayed({
                    takeScreenShot(ShareType.NONE)
                }, 20)
                findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(0)
                Toast.makeText(this, "Saving your data", Toast.LENGTH_LONG).show()
                // The save is posted after the editor's screenshot with the same 5000 ms, so when
                // both are pending the screenshot runs first and its contentUri is part of what
                // gets stored.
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

    /**
     * After a back press the negative button leaves without saving; for the delete prompt it does
     * nothing beyond the base class.
     */
    override fun onAlertNegativeClick() {
        super.onAlertNegativeClick()
        if (isBackPressed) {
            finish()
        }
    }

    /**
     * Launches only for the picture actions, which set writeExternalPermissionAlreadySet;
     * isGallerySelection chooses album or camera.
     */
    override fun permissionGranted() {
        if (writeExternalPermissionAlreadySet) {
            if (isGallerySelection) selectImageInAlbum()
            else dispatchTakePictureIntent()
        }
    }


    /**
     * The result comes back as REQUEST_TAKE_GALLERY and goes to the cropper.
     */
    private fun selectImageInAlbum() {
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        i.type = "image/*"
        startActivityForResult(i, REQUEST_TAKE_GALLERY)
    }

    /**
     * If the temp file cannot be created, the IOException is caught and no camera starts.
     */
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
            // The authority is the package name plus ".fileprovider", the same one generatePdf and
            // dispatchTakeVideoIntent use.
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

    /**
     * Code 100 goes to the helper, whose callback is this activity; 110 comes from onFloatAddClick
     * and opens the add-item sheet; 170 comes from onLocationClick and opens AddLocationActivity
     * for a location result.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_CAMERA_PERMISSION -> permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
            110 -> {
                openBottomSheet()
            }
            LOCATION_PERMISSION -> {
                val intent = Intent(this, AddLocationActivity::class.java)
                if (Build.VERSION.SDK_INT >= 16) {
                    startActivityForResult(intent, LOCATION_PERMISSION, null)
                } else {
                    startActivityForResult(intent, LOCATION_PERMISSION)
                }
            }
        }
    }

    /**
     * Names the file JPEG_ plus a yyyyMMdd_HHmmss stamp, an underscore, the random digits
     * createTempFile adds, and .jpg, in the app's external Pictures folder; a null folder makes
     * createTempFile use the default temp directory.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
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


// Note editor screen; onActivityResult routes each request code to the code that adds the
// picked or captured item to the note list.

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {

            // Camera results crop the file behind uri; a cancelled capture adds nothing.
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == RESULT_OK) {
                    uri?.let {
                        CropImage.activity(it)
                            .start(this@NoteActivity);
                    }
                }
            }

            // The picked content uri goes to the cropper; the crop result below adds the item.
            REQUEST_TAKE_GALLERY -> {
                if (resultCode == RESULT_OK) {
                    CropImage.activity(data!!.data)
                        .start(this@NoteActivity);
                }
            }

            // Result from PixabayActivity: the returned "pixabay_picture" string is stored as the
            // image uri, and the search button is turned back on.
            2 -> {
                if (resultCode == RESULT_OK) {
                    findViewById<TextView>(R.id.tv_picture_search).isClickable=true
                    val picLink = data!!.getStringExtra("pixabay_picture")
                    noteDetailList.add(NoteDetail(type = TYPE_IMAGE, imageUri = picLink))
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).scrollToPosition(noteDetailList.size)
                }
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                if (result != null) {
                    val imageUri: Uri = result.uri
                    // The cropped image is saved as a new file named after the current toolbar
                    // title, and that returned value is stored as the image name; an image that
                    // could not be saved adds no item.
                    FilesHelper.createAndSaveCustomImageFromUri(
                        findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                        imageUri
                    )?.let { savedUri ->
                        noteDetailList.add(NoteDetail(type = TYPE_IMAGE, imageUri = savedUri.toString()))
                    }
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(adapter.itemCount)
                    // Removes the camera temp file named by currentPhotoPath; the cropped copy
                    // saved above is kept.
                    val file = File(currentPhotoPath)
                    file.delete()

                }
            }
            // The first recognition result is appended straight after the editor's HTML with no
            // space, so "Hello" plus "world" gives "Helloworld"; the result is then copied into
            // the item at position.
            REQUEST_CODE_SPEECH_INPUT -> {
                if (resultCode == RESULT_OK && data != null) {
                    val sttResults = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS
                    )
                    val separateNotesEditor = findViewById<NotesEditor>(R.id.separate_notes_editor)
                    if (separateNotesEditor != null) {
                        separateNotesEditor.html = if (separateNotesEditor.html != null) separateNotesEditor.html + sttResults!![0] else sttResults!![0]
                    }
                    findViewById<NotesEditor>(R.id.separate_notes_editor).focusEditor()
                    findViewById<NotesEditor>(R.id.separate_notes_editor).showKeyboard()
                    noteDetailList[position].content=findViewById<NotesEditor>(R.id.separate_notes_editor).html
                }
            }
            // Clips longer than 20 whole seconds are refused. duration is in milliseconds and
            // divided as integers, so 20999 ms counts as 20 and is accepted while 21000 ms counts
            // as 21 and is refused.
            REQUEST_CODE_PICK_AUDIO -> {
                if (resultCode == RESULT_OK) {
                    val uriAudio: Uri? = data?.data
                    try {
                        // For a uri MediaPlayer cannot open, create returns null, the next line
                        // throws, and the catch adds nothing.
                        val mediaPlayer = MediaPlayer.create(this, uriAudio)
                        val duration = mediaPlayer.duration
                        mediaPlayer.release()

                        if (duration / 1000 > 20) {
                            showToast("Length of audio should be 20 sec or less.")
                        } else {
                            // On API 29 and later the uri string is stored; earlier versions store
                            // the file path read from MediaStore.
                            if (Build.VERSION.SDK_INT > 28) {
                                noteDetailList.add(
                                    NoteDetail(
                                        type = TYPE_AUDIO,
                                        audioPath = uriAudio.toString(),
                                        audioTime = duration.toString(),
                                        audioType = "pick"
                                    )
                                )
                            } else {
                                noteDetailList.add(
                                    NoteDetail(
                                        type = TYPE_AUDIO,
                                        audioPath = getAudioPath(
                                            uriAudio
                                        ),
                                        audioTime = duration.toString(),
                                        audioType = "pick"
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
            // Stores the path of the file given to the camera in dispatchTakeVideoIntent.
            REQUEST_CODE_CAPTURE_VIDEO -> {
                if (resultCode == RESULT_OK) {
                    noteDetailList.add(
                        NoteDetail(
                            type = TYPE_VIDEO,
                            videoUri = currentVideoPath)
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(adapter.itemCount)
                }

            }
            // Same 20-second rule as audio. On API 29 and later the picked video is copied into a
            // new file from createVideoFile and that file's path is stored; earlier versions store
            // the MediaStore path.
            REQUEST_CODE_PICK_VIDEO -> {
                if (resultCode == RESULT_OK) {

                    videoUri = data?.data

                    try {
                        val mp = MediaPlayer.create(this, videoUri)
                        val duration = mp.duration
                        mp.release()
                        if (duration / 1000 > 20) {
                            showToast("Length of video should be 20 sec or less.")
                        } else {

                            if (Build.VERSION.SDK_INT > 28) {

                                // Copy the picked video into a new local file
                                var `is`: InputStream? = null
                                var os: OutputStream? = null
                                try {
                                    val videoFile = createVideoFile()
                                    `is` = contentResolver.openInputStream(
                                        Uri.parse(
                                            videoUri.toString()
                                        )
                                    )
                                    os = FileOutputStream(videoFile)
                                    `is`?.copyTo(os)
                                    noteDetailList.add(
                                        NoteDetail(
                                            type = TYPE_VIDEO,
                                            videoUri =
                                            videoFile.path
                                        )
                                    )
                                } catch (e: IOException) {
                                    // A failed copy adds nothing; the list is still refreshed below
                                } finally {
                                    // Both streams are closed in finally whether or not the copy
                                    // worked.
                                    `is`?.close()
                                    os?.close()

                                }


                            } else {
                                noteDetailList.add(
                                    NoteDetail(
                                        type = TYPE_VIDEO,
                                        videoUri = getPath(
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
            // Only one location item is kept: the last item with a location is removed and the new
            // one is appended at the end, so [text, location, image] becomes [text, image,
            // newLocation].
            LOCATION_PERMISSION -> {
                if (resultCode == RESULT_OK) {
                    val locationTitle = data?.getStringExtra("lat")
                    val locationDesc = data?.getStringExtra("latLong")
                    Log.e("res", "add $locationTitle")
                    Log.e("res", "latLong $locationDesc")
                    // The same remove-then-append rule follows for activity, mood and tag items,
                    // keyed on activityName, moodName and tagString.
                    var hasLocation = noteDetailList.any { it.location != null }
                    if (hasLocation) {
                        Log.e("res", "status $hasLocation")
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
                            type = TYPE_LOCATION,
                            location = locationTitle, latLong =
                            locationDesc
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }
            // Runs whenever data is returned, whatever the resultCode.
            REQUEST_CODE_PICK_ACTIVITY -> {
                if (data != null) {
                    val actName = data.getStringExtra("text")
                    val iconName = data.getStringExtra("textIcon")
                    var hasActivity = noteDetailList.any { it.activityName != null }
                    if (hasActivity) {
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
                            type = TYPE_ACTIVITY,
                            activityName = actName,
                            activityIcon = iconName
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }
            // After the mood item is replaced, the toolbar title's old drawables are cleared and
            // the new mood icon is set.
            190 -> {
                if (resultCode == RESULT_OK) {
                    val mood: Mood? = data?.getParcelableExtra(MoodListActivity.EXTRA_MOOD)
                    val hasMood = noteDetailList.any { it.moodName != null }
                    if (hasMood) {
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
                            type = TYPE_MOOD,
                            moodName = mood?.moodName,
                            moodIconName = mood?.moodIconName,
                            moodIconColor = mood?.moodIconColor,
                            moodTypeName = mood?.typeName,
                            moodPoint = mood?.moodPoint
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                    findViewById<TextView>(R.id.toolbar_note_title).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    findViewById<TextView>(R.id.toolbar_note_title).refreshDrawableState()
                    findViewById<TextView>(R.id.toolbar_note_title).setMoodTopIcon(mood?.moodIconName, android.R.color.white, 1)
                }
            }
            // Spaces in the returned tag string become underscores and the result is lowercased,
            // so "Road Trip" becomes "road_trip".
            222 -> {
                if (resultCode == RESULT_OK) {
                    val hasTag = noteDetailList.any { it.tagString != null }
                    if (hasTag) {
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
                    val selectedTag = data?.getStringExtra("tagString")!!.replace(" ","_",true).toLowerCase()
                    noteDetailList.add(
                        NoteDetail(
                            type = TYPE_TAG,
                            tagString = selectedTag
                        )
                    )

                    Timber.d("listSizeafter ${noteDetailList.size}")

                    // The chosen tag positions replace the old ones for the next TagActivity
                    // launch.
                    selectedTagsList.clear()
                    selectedTagsList.addAll(data!!.getIntegerArrayListExtra("selectedTagsPosList")!!)
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(adapter.itemCount)



                }

            }

            // A recorded clip keeps the path and time returned by AudioRecordActivity, with
            // audioType "record".
            REQUEST_CODE_RECORD_AUDIO -> {
                if (resultCode == RESULT_OK) {
                    val audioPath: String? = data?.getStringExtra(AudioRecordActivity.EXTRA_RECORD_AUDIO)
                    val time: String? = data?.getStringExtra(AudioRecordActivity.EXTRA_RECORD_AUDIO_TIME)

                    noteDetailList.add(
                        NoteDetail(
                            type = TYPE_AUDIO,
                            audioPath = audioPath,
                            audioTime = time,
                            audioType = "record"
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }

            // This result stores only the file path, leaving time and type unset.
            230 -> {
                if (resultCode == RESULT_OK) {
                    val audioFile: String? = data?.extras?.getString("INTENT_AUDIO_FILE")

                    noteDetailList.add(
                        NoteDetail(
                            type = TYPE_AUDIO,
                            audioPath = audioFile
                        )
                    )
                    adapter.updateAdapter(noteDetailList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(noteDetailList.size)
                }
            }

        }
        // super runs after every case, so its handling follows the list changes.
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Returns the DATA column of the first row for the uri, or null without a cursor; managedQuery
     * ties the cursor to the activity's lifecycle. Used for video picks before API 29.
     */
    private fun getPath(uri: Uri?): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = managedQuery(uri, projection, null, null, null)
        if (cursor != null) {

            val columnIndex: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        } else

            return null
    }

    /**
     * Audio counterpart of getPath, reading the audio DATA column.
     */
    private fun getAudioPath(uri: Uri?): String? {
        val projection = arrayOf(MediaStore.Audio.Media.DATA)
        val cursor: Cursor? = managedQuery(uri, projection, null, null, null)
        if (cursor != null) {

            val columnIndex: Int =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        } else
            return null
    }



    /**
     * Renders the whole note list into a JPEG and acts on it by shareType. The list is measured at
     * its current width with unlimited height, so the bitmap covers its full measured height,
     * filled with shareImageBackGrey beneath the drawing.
     */
    private fun takeScreenShot(shareType: ShareType = ShareType.NONE) {
        val rvNoteActivity = findViewById<RecyclerView>(R.id.rv_note_activity)
        rvNoteActivity.measure(
            View.MeasureSpec.makeMeasureSpec(
                rvNoteActivity.width,
                View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );

        val height = rvNoteActivity.measuredHeight;

        //To get the correct size of the list item we need to first measure the view and then calculate its size
        val bitmap = Bitmap.createBitmap(rvNoteActivity.width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(ContextCompat.getColor(this, R.color.shareImageBackGrey))
        rvNoteActivity.draw(canvas)

        //To store the image in the app's external pictures folder
        val imageName = findViewById<TextView>(R.id.toolbar_note_title).text.toString() + "  .jpg"
        // The file name is the title plus two spaces and ".jpg" in saved_media, so "Trip" gives
        // "Trip  .jpg", and a later render for a note with the same title overwrites it.
        val root = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
        val myDir = File("$root/saved_media")
        myDir.mkdirs()
        val file = File(myDir, imageName)
        if (!myDir.exists()) {
            myDir.mkdirs()
        }

        //To get app fileProvider Path
        var uri: Uri?
        try {
            val out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            // From Android N on, file uris may not be shared, so a FileProvider content uri is
            // built; earlier versions use a file uri.
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this,
                    "com.quatetia.journal.fileprovider",
                    file
                )
            } else
                Uri.fromFile(file)
        } catch (e: IOException) {
            Timber.d(e)
            showToast(this, "Failed")
            uri = null
        }
        // Turns off the share mode set by onImageClick and onPdfClick, even when writing the file
        // failed.
        adapter.shareContent(false)
        if (uri == null) {
            showToast(this, "ERROR!")
        } else {
            when (shareType) {
                ShareType.IMAGE -> {
                    shareFile(uri)
                }
                ShareType.NONE -> {
                    saveScreenShotForNote(file.absolutePath)
                }
                ShareType.PDF -> {
                    generatePdf(file.absolutePath)

                }
            }
        }
    }


    /**
     * The path is saved with the note when saveDataInDataBase's delayed save runs.
     */
    private fun saveScreenShotForNote(path: String) {
        note.screenShot = path
    }

    /**
     * Requests camera, storage, location and audio permissions under code 110; if all are already
     * granted the sheet opens now, otherwise onRequestPermissionsResult opens it.
     */
    private fun onFloatAddClick() {
        if (permissionHelper.checkRequestPermissions(
                this, arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECORD_AUDIO
                ), 110
            )
        ) {
            openBottomSheet()
        }
    }

    /**
     * The sheet receives this activity, which implements BottomSheetListener, and the current
     * themeType.
     */
    private fun openBottomSheet() {
        val addNoteBottomSheetFragment = AddNoteBottomSheetFragment(this, themeType)
        addNoteBottomSheetFragment.show(supportFragmentManager, addNoteBottomSheetFragment.tag)
    }

    /**
     * Toggles the favourite flag, note.favourite (0 or 1) and the heart icon together.
     */
    private fun setNoteFavourite() {
        if (isFavourite) {
            isFavourite = false
            note.favourite = 0
            findViewById<AppCompatImageView>(R.id.img_note_fav).setImageDrawable(drawable(this, R.drawable.ic_favorite))
        } else {
            findViewById<AppCompatImageView>(R.id.img_note_fav).setImageDrawable(drawable(this, R.drawable.ic_favorite_red))
            isFavourite = true
            note.favourite = 1
        }
    }


    private fun saveData() {
        saveDataInDataBase()
        preventTwoClick(findViewById<AppCompatTextView>(R.id.tv_note_done))
    }

    /**
     * Dates are Date.toString() strings in the "EEE MMM dd HH:mm:ss zzz yyyy" form; entryCreation
     * is set only once, on the first save.
     */
    private fun setDataInNote() {
        note.title = findViewById<TextView>(R.id.toolbar_note_title).text.toString()
        note.modifiedDate = Calendar.getInstance().time.toString()
        if (note.entryCreation == null)
            note.entryCreation = Calendar.getInstance().time.toString()
    }

    /**
     * Makes a white JPEG as wide as the screen and 190 pixels tall, saved under the same name
     * takeScreenShot uses, and returns its path even if the write failed.
     */
    private fun getEmptyScreenshot(): String {

        val displayMetrics = this.resources.displayMetrics
        val width: Int = displayMetrics.widthPixels
        val p = 0
        // With p = 0, newWidth equals width: a 1080-pixel screen gives 1080.
        val newWidth: Int = (width - (width * p))

        val height = 190

        val bitmap = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.WHITE);

        //To store the image in the app's external pictures folder
        val imageName = findViewById<TextView>(R.id.toolbar_note_title).text.toString() + "  .jpg"
        val root = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
        val myDir = File("$root/saved_media")
        myDir.mkdirs()
        val file = File(myDir, imageName)
        if (!myDir.exists()) {
            myDir.mkdirs()
        }

        try {
            val out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            Timber.d("ffffff screenshot failed line: 2281 $e")
            showToast(this, "Failed")
        }
        return file.absolutePath
    }

    /**
     * The gate allows speech input in three cases: no purchases and a stored purchase time that
     * compareDate accepts; a purchase whose order id matched; or purchases without a match but the
     * same stored-time test passing. Anything else opens BuyPremiumActivity. Past the gate it
     * works like tv_mic but highlights img_mic_note.
     */
    private fun textToSpeech() {
        updatePurchasesInPref()
        // Premium features need a valid purchase or an unexpired default purchase time
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }

        if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
            isSeparateNotesEditorFocus = true
            removeBackgroundPen()
            findViewById<AppCompatImageView>(R.id.img_mic_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
            val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
            speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Need to speak")
            try {
                startActivityForResult(speechIntent, REQUEST_CODE_SPEECH_INPUT)
            } catch (e: ActivityNotFoundException) {
                showToast(this, getString(R.string.sorry_device_not_supported))
            }
        } else {
            showToast(this, "Please select textarea to add text")
        }
    }

    /**
     * Same premium gate as textToSpeech; the dialog opens as type 1 with isImageSelection false,
     * so its camera and gallery choices lead to video capture and video pick.
     */
    override fun onVideoClick() {
        updatePurchasesInPref()
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }
        isImageSelection = false
        openImageDialog(1)
    }

    /**
     * Same premium gate as textToSpeech.
     */
    override fun onAudioClick() {
        updatePurchasesInPref()
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }
        // The audio dialog offers recording (request 210) or picking a file (request 220).
        isImageSelection = false
        openImageDialog(2)

    }


    override fun onFavouriteClick() {
        setNoteFavourite()
    }

    /**
     * Passes the earlier tag positions and waits for result 222.
     */
    override fun onTagsClick() {
        val intent = Intent(this, TagActivity::class.java)
        intent.putIntegerArrayListExtra("selectedTags", selectedTagsList)
        startActivityForResult(intent, 222)
    }

    /**
     * Opens the picker at the note's current created date; onDateTimeOkClick stores the chosen
     * string.
     */
    override fun onDateTimeClick() {
        DatePicker(this, note.createdDate, this).getDateFromPicker()
    }

    override fun onDateTimeOkClick(date: String) {
        note.createdDate = date
    }

    /**
     * Same premium gate, then the fine location permission under 170; if it is already granted,
     * AddLocationActivity opens now with the same code.
     */
    override fun onLocationClick() {

        updatePurchasesInPref()
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }
        if (permissionHelper.checkRequestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION
            )
        ) {
            val intent = Intent(this, AddLocationActivity::class.java)
            if (Build.VERSION.SDK_INT >= 16) {
                startActivityForResult(intent, LOCATION_PERMISSION, null)
            } else {
                startActivityForResult(intent, LOCATION_PERMISSION)
            }
        }
    }

    /**
     * Same launch as float_search_note, without a premium gate.
     */
    override fun onMoodsClick() {
        val intent = Intent(this, MoodListActivity::class.java)
        if (Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(intent, 190, null)
        } else {
            startActivityForResult(intent, 190)
        }
    }

    /**
     * Layout resource this screen supplies to BaseActivity.
     */
    override fun getLayout(): Int {
        return R.layout.activity_note
    }


    /**
     * Reduced, the rule is: EditActivity opens when there are no purchases and compareDate accepts
     * the stored time, when a purchase matched the order id, or when purchases without a match
     * come with an accepted stored time; no purchases without an accepted time, or an empty or
     * rejected time with unmatched purchases, open BuyPremiumActivity.
     */
    override fun onActivityClick() {
        updatePurchasesInPref()

        // without a purchase, a stored purchase time that compareDate accepts opens the editor directly
        if (!(purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty()
                    && !Constants.compareDate(PrefManager.defaultPurchaseTime))
        ) {
            if (purchasesResult?.isNotEmpty() != true || !purchaseOrderIdFind) {
                if (purchasesResult?.isNotEmpty() != true || purchaseOrderIdFind) {
                    openActivity(BuyPremiumActivity::class.java)
                    return
                }
                if (PrefManager.defaultPurchaseTime!!.isEmpty() || Constants.compareDate(PrefManager.defaultPurchaseTime)) {
                    openActivity(BuyPremiumActivity::class.java)
                    return
                }
            }
        }
        openActivityForResult<EditActivity>(REQUEST_CODE_PICK_ACTIVITY)
    }

    /**
     * Same allowance as the gallery button in onClick, without its highlight; a free note may hold
     * one image before BuyPremiumActivity opens.
     */
    override fun onImagesClick() {
        updatePurchasesInPref()
        if (purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty()
            && !Constants.compareDate(PrefManager.defaultPurchaseTime)
        ) {
            isImageSelection = true
            openImageDialog(0)
        } else if (purchasesResult?.isNotEmpty() != true || !purchaseOrderIdFind) {
            if (purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind
                && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(PrefManager.defaultPurchaseTime)
            ) {
                isImageSelection = true
                openImageDialog(0)
            } else {
                // free users may add a single image
                var lastCheckWhenFreeLimit = 0
                noteDetailList.forEach {
                    if (it.type == 0) lastCheckWhenFreeLimit++
                }
                // With no images the count is 0 and the dialog opens; after one image it is 1 and
                // BuyPremiumActivity opens.
                if (lastCheckWhenFreeLimit < 1) {
                    isImageSelection = true
                    openImageDialog(0)
                } else {
                    openActivity(BuyPremiumActivity::class.java)
                }
            }
        } else {
            isImageSelection = true
            openImageDialog(0)
        }
    }

    /**
     * Returns without showing the dialog while camera permission is not yet granted; the request
     * result goes through permissionHelper. type is 0 for images, 1 for video and 2 for audio.
     */
    private fun openImageDialog(type: Int) {
        permissionHelper.checkRequestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE_CAMERA_PERMISSION
        ).let {
            if (!it) {
                return
            }
        }
        val dialog = ImagesDialog(this, isImageSelection, type, themeType)
        dialog.show(supportFragmentManager, dialog.tag)
    }

    /**
     * Image mode goes through the permission helper to the camera; otherwise type 1 starts video
     * capture and type 2 audio recording, each limited to ten items, and type 0 does nothing.
     */
    override fun onCameraClick(type: Int) {
        if (isImageSelection) {
            if (!checkLimitItem(TYPE_IMAGE)) {
                // remove background from gallery image
                removeBackgroundPicture()
                findViewById<TextView>(R.id.tv_picture_camera).setBackgroundResource(R.drawable.ic_back)
                writeExternalPermissionAlreadySet = true
                isGallerySelection = false
                permissionHelper.getCameraPermission()
            } else {
                showToast(this, getString(R.string.limit_ten_images))
            }
        } else {
            when (type) {
                0 -> {
                }
                1 -> {
                    if (!checkLimitItem(TYPE_VIDEO)) {
                        dispatchTakeVideoIntent()
                    } else {
                        showToast(this, getString(R.string.limit_ten_videos))
                    }
                }
                2 -> {
                    if (!checkLimitItem(TYPE_AUDIO)) {
                        val intent = Intent(this, AudioRecordActivity::class.java)
                        intent.putExtra("noteName", findViewById<TextView>(R.id.toolbar_note_title).text.toString())
                        startActivityForResult(intent, REQUEST_CODE_RECORD_AUDIO)
                    } else {
                        showToast(this, getString(R.string.limit_ten_audios))
                    }
                }
            }
        }
    }


    /**
     * Reuses the uri field for the video's EXTRA_OUTPUT; the result handler reads currentVideoPath
     * instead.
     */
    private fun dispatchTakeVideoIntent() {
        val capturedVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Create the File where the video should go
        val videoFile: File? = try {
            createVideoFile()
        } catch (ex: IOException) {
            // Error occurred while creating the File
            null
        }
        // Continue only if the File was successfully created
        videoFile?.also {
            uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", it)
            capturedVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(capturedVideoIntent, REQUEST_CODE_CAPTURE_VIDEO)
        }
    }

    /**
     * The name is the note title, ">", the timestamp and createTempFile's random digits, with
     * .mp4, in the app's external Movies folder; the path is kept in currentVideoPath.
     */
    @Throws(IOException::class)
    private fun createVideoFile(): File {
        // Create an video file name
        val noteName = findViewById<TextView>(R.id.toolbar_note_title).text.toString()
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return File.createTempFile("$noteName>$timeStamp", ".mp4", storageDir).apply {
            // Save a file: path for use with ACTION_VIEW intents
            currentVideoPath = absolutePath
            Timber.d("+++++++ videoPath $currentVideoPath")
        }
    }

    /**
     * Image mode goes to the album picker through the permission helper; type 1 picks a video
     * after the limit check, and type 2 opens a chooser for an audio pick.
     */
    override fun onGalleryClick(type: Int) {
        if (isImageSelection) {
            if (!checkLimitItem(TYPE_IMAGE)) {
                // remove background from gallery image
                removeBackgroundPicture()
                findViewById<TextView>(R.id.tv_picture_select).setBackgroundResource(R.drawable.ic_back)
                writeExternalPermissionAlreadySet = true
                isGallerySelection = true
                permissionHelper.getCameraPermission()
            } else {
                showToast(this, getString(R.string.limit_ten_images))
            }
        } else {
            when (type) {
                0 -> {
                }
                1 -> {
                    if (!checkLimitItem(TYPE_VIDEO)) {
                        val pickVideo = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        pickVideo.type = "video/*"
                        startActivityForResult(pickVideo, REQUEST_CODE_PICK_VIDEO)
                    } else {
                        showToast(this, getString(R.string.limit_ten_videos))
                    }
                }
                2 -> {
                    val galleryIntent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    )
                    startActivityForResult(
                        Intent.createChooser(galleryIntent, "Gallery"),
                        REQUEST_CODE_PICK_AUDIO
                    )
                }
            }
        }
    }

    /**
     * Releases the adapter's media player before the activity is torn down.
     */
    override fun onDestroy() {
        adapter.clearPlayer()
        super.onDestroy()
    }

    /**
     * Blocks touches, then for a note with content saves the editor, waits 5000 ms for its
     * screenshot, turns on the adapter's share mode, waits 1000 ms more and renders the list to
     * share as an image before allowing touches again.
     */
    override fun onImageClick() {
        showLoading()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // A note with a single empty text item has nothing to render, so the loading view and the
        // touch block are undone at once.
        if (noteDetailList.size == 1 && noteDetailList[0].content.isEmpty()) {
            showToast(this, "No data to make Image")
            hideLoading()
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                saveSeparateNotesEditorData()
            }
            showToast(this, "Please wait Image is generating")
            Handler().postDelayed({
                adapter.shareContent(true)
                Handler().postDelayed({
                    hideLoading()
                    takeScreenShot(ShareType.IMAGE) // IMAGE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }, 1000)
            }, 5000)
        }
    }

    /**
     * Same steps as onImageClick, ending in takeScreenShot(PDF), which passes the image path to
     * generatePdf.
     */
    override fun onPdfClick() {
        showLoading()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        if (noteDetailList.size == 1 && noteDetailList[0].content.isEmpty()) {
            showToast(this, "No data to make Image")
            hideLoading()
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                saveSeparateNotesEditorData()
            }
            showToast(this, "Please wait PDF is generating")
            Handler().postDelayed({
                adapter.shareContent(true)
                Handler().postDelayed({
                    hideLoading()
                    takeScreenShot(ShareType.PDF)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }, 1000)
            }, 5000)
        }
    }

    fun shareFile(uri: Uri) {
        val shareIntent =
            ShareCompat.IntentBuilder.from(this)
                .setStream(uri)
                .setType("text/html")
                .intent
                .setAction(Intent.ACTION_SEND)
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, "share image"))
    }

    /**
     * Builds a PDF with one page per image, each page the image's own pixel size; an image that
     * cannot be decoded is skipped. For one 1080 x 5000 image the PDF has a single 1080 x 5000
     * page numbered 1. The work runs on GlobalScope's default dispatcher and the share starts on
     * the main thread.
     */
    private fun generatePdf(imagePath: String) {
        val file = createPdfFile()
        val array = ArrayList<String>()
        array.add(imagePath)
        showLoading()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        GlobalScope.launch {
            // draw every image on its own page of the PDF
            val document = PdfDocument()
            array.forEachIndexed { index, path ->
                val bitmap = BitmapFactory.decodeFile(path) ?: return@forEachIndexed
                val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create()
                val page = document.startPage(pageInfo)
                page.canvas.drawBitmap(bitmap, 0f, 0f, null)
                document.finishPage(page)
            }
            file.outputStream().use { document.writeTo(it) }
            document.close()
            withContext(Dispatchers.Main) {
                hideLoading()
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                shareFile(FileProvider.getUriForFile(this@NoteActivity, "$packageName.fileprovider", file))
            }
        }
    }

    /**
     * Connects to the billing service; on success it loads details for the three subscription ids,
     * and only a successful load sets isBillingSetup, which dispatchTouchEvent needs before it
     * scans purchases.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("sub_wekly", "sub_monthlly", "sub_yearly"))
                        .setType(BillingClient.SkuType.SUBS).build()
                    billingClient.querySkuDetailsAsync(
                        params,
                        SkuDetailsResponseListener { billingResult, mutableList ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                if (mutableList != null) {
                                    skuList = mutableList
                                    isBillingSetup = true
                                } else {
                                    Timber.d("Sku List Empty")
                                }
                            } else {
                                Timber.d("Sku Response Empty Code : " + billingResult.responseCode)
                            }
                        })
                }
            }

            // A disconnect is only logged; isBillingSetup keeps its value.
            override fun onBillingServiceDisconnected() {
                Timber.d("billing disconnected")

            }

        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {

    }

    /**
     * The file name is the toolbar title plus two spaces and random digits, with .pdf, in the
     * app's external Documents folder.
     */
    @Throws(IOException::class)
    private fun createPdfFile(): File {
        // Create the PDF file named after the note
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        return File.createTempFile("${findViewById<TextView>(R.id.toolbar_note_title).text}  ", ".pdf", storageDir)
    }

    override fun onDateCancelClick() {
    }

    override fun onEditClick() {
    }

    /**
     * Request codes and extra keys. The top-level codes 0, 1 and 170 and the literal codes used in
     * this class (2, 110, 190, 222, 230) share onActivityResult and onRequestPermissionsResult
     * with these, so a new code must differ from all of them.
     */
    companion object {
        const val EXTRA_NOTE = "extra_note"
        const val EXTRA_NOTE_ADD_DATE = "add_note_date"
        private const val REQUEST_CODE_SPEECH_INPUT = 101
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_TAKE_PICTURE_GALLERY = 1
        const val REQUEST_CODE_CAPTURE_VIDEO = 140
        const val REQUEST_CODE_PICK_VIDEO = 150
        const val REQUEST_CODE_PICK_ACTIVITY = 180
        const val REQUEST_CODE_RECORD_AUDIO = 210
        const val REQUEST_CODE_PICK_AUDIO = 220
        const val REQUEST_CODE_CAMERA_PERMISSION = 100

    }

    /**
     * COLOR and DRAW both set DrawView's stroke color; FILL_COLOR sets its fill color.
     */
    enum class Operation { COLOR, DRAW, FILL_COLOR }

    /**
     * Tells takeScreenShot what to do with the rendered file: share it, turn it into a PDF, or
     * store its path in the note.
     */
    private enum class ShareType { IMAGE, PDF, NONE }
}
