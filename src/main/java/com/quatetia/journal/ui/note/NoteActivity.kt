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
    private var purchaseOrderIdFind = false
    private var isBillingSetup = false
    private var billingClient: BillingClient? = null
    private var purchasesResult: List<Purchase>? = null
    private var skuList: MutableList<SkuDetails>? = null

    private var position = 0
    private var currentOperation: Operation? = null
    private val activityScope = CoroutineScope(Dispatchers.IO)
    private lateinit var viewModel: NotesViewModel
    private var isGallerySelection: Boolean = false
    private var isImageSelection: Boolean = false
    private var isNoteUpdate: Boolean = false
    private var longClickPosition: Int? = null
    private var isNotesEditorScreenshotTaken: Boolean = false
    private var fontData: FontData? = null
    private var fontFamily = "Serif"


    private var noteDetailList = ArrayList<NoteDetail>()
    /**
     * Blank note with every field null, used for a new entry until the title, favourite flag and
     * date are filled in.
     */
    private var note = Note(
        null, null, null, null, null,
        null, null, null, null, null,
        null, null, null, null, null,
        null, null, null, null,
        null, null, null
    )


    /**
     * Lateinit, so any callback that reads the adapter before it is assigned in onCreate throws.
     */
    private lateinit var adapter: NoteDetailAdapter
    private lateinit var colorSelectionSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var fontFamilySheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var fontSizeSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    private var colorDialogAdapter: ColorDialogAdapter? = null
    private var isSeparateNotesEditorFocus: Boolean? = null

    private var currentPhotoPath = ""
    private var currentVideoPath = ""
    private var uri: Uri? = null
    private var videoUri: Uri? = null
    private var isDialogOpen = false
    private var isBackPressed = false
    private var redoUndoEnable = false
    private val selectedTagsList = ArrayList<Int>()

    private var longPressItem = ""
    private var notesEditor: NotesEditor? = null
    private var currentActiveCanvas: Int? = null
    /**
     * Created on first use, which is the camera permission request at the end of onCreate, after
     * the views and listeners are set up.
     */
    private val permissionHelper: PermissionHelper by lazy {
        PermissionHelper.getInstance(this, this)
    }
    private var isFavourite = false
    private var writeExternalPermissionAlreadySet = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The platform requires this call before any WebView is created in the process, so it
            // runs first. Without it a WebView draws only its visible part, and a capture of the
            // whole document comes out cut off.
            WebView.enableSlowWholeDocumentDraw()
        }
        viewModel = ViewModelProvider(this).get(NotesViewModel::class.java)

        if (intent.extras != null) {
            if (intent.hasExtra(EXTRA_NOTE))
                // getParcelableExtra returns null when the stored value is not a Note, and the
                // non-null assertion then throws here.
                note = intent.getParcelableExtra(EXTRA_NOTE)!!
        }
        setupBillingClient()
        hideBottomNavigation()
        listeners()
        getIntentData()
        findViewById<NotesEditor>(R.id.separate_notes_editor).setKeyImeChangeListener(this)
        fontData = PrefManager.getTextFormat()
        // The adapter starts empty and must be attached before populateRecyclerView runs.
        adapter = NoteDetailAdapter(ArrayList(), this, this)
        findViewById<RecyclerView>(R.id.rv_note_activity).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_note_activity).layoutManager = LinearLayoutManager(this)
        colorSelectionSheetBehavior =
            BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomsheet_color_selection))
        fontFamilySheetBehavior =
            BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomsheet_font_family))
        fontSizeSheetBehavior =
            BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomsheet_font_size))
        populateRecyclerView()
        findViewById<TextView>(R.id.tv_text).setBackgroundResource(R.drawable.ic_share)
        setUpColorSelectionSheet()
        setListeners()
        permissionHelper.getCameraPermission()
        // A note with exactly one detail entry opens straight into the separate editor.
        if (noteDetailList.size == 1) {
            showSeparateNotesEditorAtFirstTime()
        }

    }

    private fun getIntentData() {
        if (intent.extras != null) {
            intent.extras!!.apply {

                // No note in the extras means this is a new note, so a title must be asked for
                // before editing.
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


                getString(
                    EXTRA_NOTE_ADD_DATE
                )?.apply {
                    // This runs after the note is taken from the extras, so a passed date
                    // overrides the note's own createdDate.
                    note.createdDate = this
                }
            }
        }


    }

    private fun openTitleDialog() {
        // Marks that a title is still pending, which decides whether a duplicate title reopens the
        // dialog.
        isDialogOpen = true
        NoteTitleDialog(0, this)
            .show(
                supportFragmentManager,
                getString(R.string.tag_new_note)
            )
    }

    override fun onOkClick(name: String, dialogType: Int) {
        // The duplicate check runs on each delivery of the notes list for as long as the activity
        // lives. Only an open title dialog is reopened on a clash. Once a title is accepted,
        // isDialogOpen is false, so later deliveries that already hold this title do not prompt
        // again.
        viewModel.allNotes.observe(this) { notes ->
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
     * A new note cannot exist without a title, so dismissing the title dialog closes the screen.
     */
    override fun onCancelClick() {
        finish()
    }

    private fun setNoteData(note: Note?) {
        findViewById<TextView>(R.id.toolbar_note_title).text = note?.title
        // Favourite is an Int flag where only 1 means favourite. Null or any other value is stored
        // back as 0, so the saved note always holds 0 or 1.
        if (note?.favourite == 1) {
            isFavourite = true
            this.note.favourite = 1
            findViewById<AppCompatImageView>(R.id.img_note_fav)
                .setImageDrawable(drawable(this, R.drawable.ic_favorite_red))
        } else
            this.note.favourite = 0
    }

    override fun onResume() {
        super.onResume()
        // The picture search view is made clickable again each time the screen returns to the
        // foreground.
        findViewById<TextView>(R.id.tv_picture_search).isClickable = true
    }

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


    companion object {
        /**
         * Intent keys that callers must use to pass an existing note and a creation date.
         */
        const val EXTRA_NOTE = "extra_note"
        const val EXTRA_NOTE_ADD_DATE = "add_note_date"
        /**
         * Request codes for screen results. Each must be distinct, or a result would be routed to
         * the wrong handler.
         */
        private const val REQ_CODE = 101
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_TAKE_PICTURE_GALLERY = 1

    }

    enum class Operation { COLOR, DRAW, FILL_COLOR }

}
