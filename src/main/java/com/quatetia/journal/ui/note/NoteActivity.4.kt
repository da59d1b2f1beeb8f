package com.quatetia.journal.ui.note

import android.graphics.Color
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PurchasesUpdatedListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.canvas.DrawView
import com.quatetia.journal.utils.color.ColorDialogAdapter
import com.quatetia.journal.utils.color.GridSpacingItemDecoration
import com.quatetia.journal.utils.dialogFragment.ImagePdfDialogFragment
import com.quatetia.journal.utils.helper.PermissionHelper
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.listeners.BottomSheetListener
import com.quatetia.journal.utils.listeners.OnImagesDialogClickListener
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog

class NoteActivity : BaseActivity(), View.OnClickListener, ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener, PermissionHelper.PermissionCallback,
    EditDeleteSelectionDialog.OnSelectionClickListener,
    NotesEditor.OnNotesEditorListener, NoteTitleDialog.OnOKClickListener,
    View.OnLongClickListener, NoteListDialog.OnOKClickListener,
    BottomSheetListener, OnImagesDialogClickListener, DatePicker.OnDateTimePickerClickListener,
    ImagePdfDialogFragment.ItemClickListener,
    PurchasesUpdatedListener {
    private lateinit var colorDialogAdapter: ColorDialogAdapter

    private var noteDetailList : ArrayList<NoteDetail> = arrayListOf()
    private lateinit var adapter : NoteDetailAdapter
    /**
     * Index into noteDetailList of the item that font changes are written to.
     */
    private var position : Int = 0
    private var fontFamily : String = "Serif"
    private var longPressItem = ""

    enum class Operation { COLOR, DRAW, FILL_COLOR }
    /**
     * Null means no drawing operation is active.
     */
    private var currentOperation: Operation? = null

    // Appends an empty item of type 2 and scrolls smoothly to it
    private fun addNoteDetailAndScroll() {
        noteDetailList.add(NoteDetail(type = 2))
        // The adapter is refreshed before scrolling so the new last position already exists in the
        // RecyclerView.
        adapter.updateAdapter(noteDetailList)
        findViewById<RecyclerView>(R.id.rv_note_activity)
            .smoothScrollToPosition(noteDetailList.size - 1)
        hideLoading()
    }

    // Appends an empty item of type 2, closes the separate text editor if it is open, and jumps to the end
    private fun addNoteDetailAndScrollToEnd() {
        noteDetailList.add(NoteDetail(type = 2))
        // The visibility of the text type bar tells whether the separate editor is open.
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

    private fun hideColorSelectionSheet() {
        openCloseColorSelectionBottomSheet(false)
    }

    private fun hideFontSizeSheetAndApply() {
        openCloseFontSizeBottomSheet(false)
        setTextFontSize()
    }

    private fun hideFontFamilySheetAndApply() {
        openCloseFontFamilyBottomSheet(false)
        setTextFontFamily()
    }

    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.img_next_note -> {
                // Records which button was long-pressed before the shared dialog opens.
                longPressItem = "Activity"

                openDeleteDialog()
                // Returning true consumes the long press, so no click is delivered to onClick
                // afterwards.
                return true
            }
            R.id.img_previous_note -> {
                longPressItem = "Location"

                openDeleteDialog()
                return true
            }
        }
        // Other views are not consumed, so their normal long-press handling continues.
        return false
    }

    private fun openDeleteDialog() {
        NoteListDialog(1, this)
            .show(supportFragmentManager, getString(R.string.tag_new_note))
    }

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
     * Clears the highlight from every drawing tool icon; resource 0 removes the background
     * drawable.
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

    private fun removeBackgroundText() {
        // Colour 0 is fully transparent, which hides the highlight while still leaving a colour
        // background set.
        findViewById<AppCompatImageView>(R.id.img_text_bold)
            .setBackgroundColor(0)
        findViewById<AppCompatImageView>(R.id.img_text_italic)
            .setBackgroundColor(0)
        findViewById<AppCompatImageView>(R.id.img_text_under_line)
            .setBackgroundColor(0)
    }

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

    private fun hideLayouts() {
        // GONE frees the space the bars take, unlike INVISIBLE.
        findViewById<View>(R.id.layout_pen_type).visibility = View.GONE
        findViewById<View>(R.id.layout_text_type).visibility = View.GONE
        findViewById<View>(R.id.layout_picture_type).visibility = View.GONE
        findViewById<View>(R.id.layout_shape_type).visibility = View.GONE
    }

    // True when exactly ten items of the given type are in the list
    private fun checkLimitItem(type: Int): Boolean {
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

    private fun setUpColorSelectionSheet() {
        colorDialogAdapter = ColorDialogAdapter(this, Constants.colorList)
        findViewById<RecyclerView>(R.id.rv_color_sheet).adapter = colorDialogAdapter
        findViewById<RecyclerView>(R.id.rv_color_sheet).layoutManager =
            GridLayoutManager(this, 5, GridLayoutManager.VERTICAL, false)
        // Call this once; every addItemDecoration adds another decoration, so repeated calls would
        // add the spacing again.
        findViewById<RecyclerView>(R.id.rv_color_sheet).addItemDecoration(
            GridSpacingItemDecoration(6,5,false))

    }

    override fun onColorItemClick(color: Int, position: Int) {
        // The sheet stays open while the separate editor is visible, so several colours can be
        // tried; otherwise it closes after one pick.
        if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
            openCloseColorSelectionBottomSheet(true)
        } else {
            openCloseColorSelectionBottomSheet(false)
        }

        // Drops the alpha channel and rebuilds the colour as #RRGGBB
        val selectColor = Color.parseColor(
            "#" + Integer.toHexString(ContextCompat.getColor(this, color) and 0xffffff).padStart(6, '0')
        )

        findViewById<NotesEditor>(R.id.separate_notes_editor)?.setTextColor(selectColor)
            // When no operation is selected, a colour pick changes only the text editor colour and
            // leaves the drawing untouched.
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

    private fun setTextFontFamily() {
        // setOnClickListener replaces any earlier listener, so calling this again does not stack
        // handlers.
        findViewById<AppCompatTextView>(R.id.tv_sans_serif).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.serif))
            fontFamily = getString(R.string.serif)

            // position must index an existing item, otherwise this throws
            // IndexOutOfBoundsException when the font is tapped.
            noteDetailList[position].setFontFamily(fontFamily)

        }
        findViewById<AppCompatTextView>(R.id.tv_monospace).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.monospace))

            fontFamily = getString(R.string.monospace)

            noteDetailList[position].setFontFamily(fontFamily)

        }
        findViewById<AppCompatTextView>(R.id.tv_cursive).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.cursive))

            fontFamily = getString(R.string.cursive)
            noteDetailList[position].setFontFamily(fontFamily)

        }

        findViewById<AppCompatTextView>(R.id.tv_roboto).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.roboto))

            fontFamily = getString(R.string.roboto)
            noteDetailList[position].setFontFamily(fontFamily)

        }

        findViewById<AppCompatTextView>(R.id.tv_casual).setOnClickListener {
            openCloseFontFamilyBottomSheet(true)
            findViewById<NotesEditor>(R.id.separate_notes_editor)?.setFontFamily(getString(R.string.casual))

            fontFamily = getString(R.string.casual)
            noteDetailList[position].setFontFamily(fontFamily)

        }
    }

}
