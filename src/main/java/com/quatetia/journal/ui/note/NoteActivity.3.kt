package com.quatetia.journal.ui.note

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.speech.RecognizerIntent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.mood.MoodListActivity
import com.quatetia.journal.utils.Constants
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
import com.quatetia.journal.utils.pixabay.PixabayActivity
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.hideKeyboard
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.showKeyboard
import com.quatetia.journal.utils.showToast
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.ArrayList
import java.util.Locale
import timber.log.Timber

class NoteActivity : BaseActivity(), View.OnClickListener,
    ColorDialogAdapter.OnItemClickListener, NoteDetailAdapter.OnNoteDetailItemClickListener,
    PermissionHelper.PermissionCallback, EditDeleteSelectionDialog.OnSelectionClickListener,
    NotesEditor.OnNotesEditorListener, NoteTitleDialog.OnOKClickListener, View.OnLongClickListener,
    NoteListDialog.OnOKClickListener, BottomSheetListener, OnImagesDialogClickListener,
    DatePicker.OnDateTimePickerClickListener, ImagePdfDialogFragment.ItemClickListener,
    PurchasesUpdatedListener {

    /**
     * The items of the note, shown in the RecyclerView through adapter. New canvases are added as
     * type 1 and new text areas as type 2. The gallery check counts type 0 entries.
     */
    private var displayList: ArrayList<NoteDetail> = ArrayList()
    private var note: Note = Note()

    /**
     * Tells the color picker callback whether a chosen color is for the pen, for shape outlines,
     * or for shape fill.
     */
    private var currentOperation: Operation? = null

    /**
     * Index into displayList of the canvas open in the DrawView, or null when none is open. While
     * it is set, the text, picture, gallery and font actions only show a toast. Both save paths
     * set it back to null.
     */
    private var currentActiveCanvas: Int? = null

    private lateinit var adapter: NoteDetailAdapter

    /**
     * Checked before a text area is added. When it is false, the add is retried through a delayed
     * lambda. It is reset to false after every add attempt.
     */
    private var isNotesEditorScreenshotTaken = false

    /**
     * Read after camera permission is granted: true picks from the gallery, false opens the
     * camera.
     */
    private var isGallerySelection: Boolean = false

    private var isImageSelection = false

    enum class Operation { COLOR, DRAW, FILL_COLOR }

    private var uri: Uri? = null

    private var writeExternalPermissionAlreadySet = false

    /**
     * Set to true when voice input is started from the focused separate editor.
     */
    private var isSeparateNotesEditorFocus: Boolean? = null

    /**
     * Purchase list used by the gallery check. Null and empty are both treated as having no
     * purchases in the first check.
     */
    private var purchasesResult: List<Purchase>? = null
    /**
     * Whether a purchase with the expected order id was found. Read together with purchasesResult
     * in the gallery check.
     */
    private var purchaseOrderIdFind = false
    /**
     * Undo and redo are sent to the separate editor only while this is true.
     */
    private var redoUndoEnable = false


    /**
     * Dispatches taps by view id. Most tool buttons first clear the highlight of their sibling
     * buttons, then highlight themselves.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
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
            R.id.img_color_selection -> {
                //removing background of prevously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_color_selection)
                    .setBackgroundResource(R.drawable.img_circle_bg)

                // currentOperation is set after the sheet is opened, and the selected color is
                // applied according to it.
                openCloseColorSelectionBottomSheet(false)

                //this flag is set to know which operation is choosen either to set color to draw
                // view or fill color view

                currentOperation = Operation.DRAW
            }
            R.id.tv_undo -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_undo).setBackgroundResource(R.drawable.ic_back)

                // Editor undo needs the editor to exist, hold focus and have redoUndoEnable set.
                // Canvas undo is checked separately, so both can run on one tap.
                if ((findViewById<NotesEditor>(R.id.separate_notes_editor) != null) && findViewById<NotesEditor>(
                        R.id.separate_notes_editor
                    ).hasFocus() && redoUndoEnable
                )
                    findViewById<NotesEditor>(R.id.separate_notes_editor).undo()

                //if a canvas is active than perform undo operation on it
                if (currentActiveCanvas != null)
                    findViewById<DrawView>(R.id.draw_view).undo()
            }
            R.id.tv_redo -> {

                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_redo).setBackgroundResource(R.drawable.shape_text_view_bg)

                // Same conditions as undo: focused editor with redoUndoEnable, and separately the
                // active canvas.
                if ((findViewById<NotesEditor>(R.id.separate_notes_editor) != null) && findViewById<NotesEditor>(
                        R.id.separate_notes_editor
                    ).hasFocus() && redoUndoEnable
                )
                    findViewById<NotesEditor>(R.id.separate_notes_editor).redo()

                //if a canvas is active than perform redo operation on it
                if (currentActiveCanvas != null)
                    findViewById<DrawView>(R.id.draw_view).redo()
            }
            // Hides the text toolbar, then runs the same undo as tv_undo on the focused editor and
            // the active canvas.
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
            // Hides the text toolbar, then runs the same redo as tv_redo on the focused editor and
            // the active canvas.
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
            R.id.img_highlighter -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_highlighter).setBackgroundResource(R.drawable.img_circle_bg)

                // Draw types used in this handler: 1 highlighter, 2 pen or pencil, 3 line, 4
                // rectangle, 5 circle, 6 eraser.
                findViewById<DrawView>(R.id.draw_view).setDrawType(1)

            }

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


                // Type 5 matches the circle tab highlighted just above.
                findViewById<DrawView>(R.id.draw_view).setDrawType(5)


                // Text in the separate editor is copied out before the shape tools take over.
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE)
                    saveSeparateNotesEditorData()



            }
            R.id.tv_pen -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_pen).setBackgroundResource(R.drawable.ic_back)

                //hiding all opened layout
                hideLayouts()

                //removing background from image views present in pen layout
                removeBackgroundPen()

                findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_favorite_grey, 0,
                    0, 0
                )
                findViewById<TextView>(R.id.tv_pen_pen).setBackgroundResource(R.drawable.ic_share)


                findViewById<DrawView>(R.id.draw_view).setDrawType(2)

                //if edittext is visible than grab all values written by user
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                    Timber.d("-------------------------------- call inside")
                    saveSeparateNotesEditorData()
                }
                Timber.d("-------------------------------- call outside")
            }
            R.id.tv_picture -> {
                if (currentActiveCanvas == null) {
                    hideLayouts()

                    //removing background of previously selected image view
                    removeBackgroundMain()

                    //setting background to this image view
                    findViewById<TextView>(R.id.tv_picture).setBackgroundResource(R.drawable.ic_back)

                    // Editor text is saved after the picture layout is shown.
                    findViewById<View>(R.id.layout_picture_type).visibility = View.VISIBLE

                    //grabbing all values written by user
                    saveSeparateNotesEditorData()

                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            R.id.tv_mic -> {
                // Voice input only starts from a focused separate editor. The flag records that
                // the result belongs to it.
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

                    // The device's current locale is passed as the recognition language.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Need to speak")
                    try {
                        // Request code 101 marks this result. ActivityNotFoundException is thrown
                        // when no app handles speech recognition, and only a toast is shown then.
                        startActivityForResult(intent, 101)
                    } catch (e: ActivityNotFoundException) {
                        showToast(getString(R.string.sorry_device_not_supported))
                    }

                } else {
                    showToast("Please select textarea to add text")
                }
            }
            R.id.tv_pen_save -> {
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
                    val temp = ArrayList<PathHolder>()
                    // The item gets a new list filled from the DrawView's paths rather than a
                    // reference to the DrawView's own list. This happens before clearHistoryPaths
                    // is called.
                    temp.addAll(findViewById<DrawView>(R.id.draw_view).pathsList)
                    displayList.get(currentActiveCanvas as Int).pathList = temp
                    findViewById<DrawView>(R.id.draw_view).clearHistoryPaths()

                    //saving image via draw view class and getting its url
                    val url =
                        findViewById<DrawView>(R.id.draw_view).saveImage(
                            findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                            note.noteDetail!!.get(currentActiveCanvas as Int).canvasImageUri
                        )
                    // Stored as a string. The next save of this canvas passes it back to
                    // saveImage.
                    displayList.get(currentActiveCanvas as Int).canvasImageUri = url.toString()


                    adapter.updateAdapter(displayList)

                    //hiding canvas drawing view
                    if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.VISIBLE) {
                        findViewById<RecyclerView>(R.id.rv_note_activity).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.cv_draw_view).visibility = View.GONE
                    }

                    // Clearing this re-enables the text, picture, gallery and font actions.
                    currentActiveCanvas = null
                }
            }
            R.id.img_edit_note -> {
                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                // checkLimitItem(1) returning true means the canvas limit is reached. Type 0 is
                // passed for the picture actions.
                if (!checkLimitItem(1)) {
                    //checking if current element selected is not of canvas
                    if (currentActiveCanvas == null) {

                        // Only the last item is checked, so two canvases may still exist as long
                        // as they are not next to each other. The list must not be empty here,
                        // since get(size - 1) on an empty list throws.
                        if (displayList.get(displayList.size - 1).type != 1) {

                            //removing background of previously selected image view
                            removeBackgroundPen()

                            //setting background to this image view
                            findViewById<AppCompatImageView>(R.id.img_edit_note)
                                .setBackgroundResource(R.drawable.img_circle_bg_grey)


                            findViewById<AppCompatImageView>(R.id.img_edit_note).hideKeyboard()

                            findViewById<DrawView>(R.id.draw_view).clear()

                            displayList.add(NoteDetail(type = 1))

                            adapter.updateAdapter(displayList)
                            // Set after the add, so it points at the new item. For example, a list
                            // of 3 items gets the canvas at index 3.
                            currentActiveCanvas = displayList.size - 1

                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                                currentActiveCanvas as Int
                            )

                            findViewById<DrawView>(R.id.draw_view).setDrawType(2)

                            // The DrawView card and the RecyclerView are toggled together, so only
                            // one of them is visible at a time.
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
            // previous image URI here is read from displayList.
            R.id.draw_cancel -> {
                if (currentActiveCanvas != null) {
                    showToast("Drawing saved successfully")

                    //making sure rv is visible
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE

                    removeBackgroundPen()

                    //setting image to the path java object
                    val temp = ArrayList<PathHolder>()
                    temp.addAll(findViewById<DrawView>(R.id.draw_view).pathsList)
                    displayList.get(currentActiveCanvas as Int).pathList = temp
                    findViewById<DrawView>(R.id.draw_view).clearHistoryPaths()

                    //saving image via draw view class and getting its url
                    val url =
                        findViewById<DrawView>(R.id.draw_view).saveImage(
                            findViewById<TextView>(R.id.toolbar_note_title).text.toString(),
                            displayList.get(currentActiveCanvas as Int).canvasImageUri
                        )
                    displayList.get(currentActiveCanvas as Int).canvasImageUri = url.toString()

                    adapter.updateAdapter(displayList)

                    if (findViewById<CardView>(R.id.cv_draw_view).visibility == View.VISIBLE) {
                        findViewById<HorizontalScrollView>(R.id.layout_draw).hide()
                        findViewById<RecyclerView>(R.id.rv_note_activity).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.cv_draw_view).visibility = View.GONE
                    }

                    currentActiveCanvas = null
                }
            }
            R.id.img_pencil_draw -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_pencil_draw).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(2)

            }
            R.id.img_erase_draw -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_erase_draw).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(6)

            }
            R.id.img_line -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_line).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(3)

            }
            R.id.img_circle -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_circle).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(5)
            }
            R.id.img_rectangle -> {
                //removing background of previously selected image view
                removeBackgroundMain()

                //setting background to this image view
                findViewById<AppCompatImageView>(R.id.img_rectangle).setBackgroundResource(R.drawable.img_circle_bg)
                findViewById<DrawView>(R.id.draw_view).setDrawType(4)
            }
            2131362656 -> {
                //eraser of the shapes layout
                removeBackgroundMain()
                findViewById<DrawView>(R.id.draw_view).setDrawType(6)
            }
            R.id.tv_shape_newCanvas -> {
                if (!checkLimitItem(1)) {
                    if (currentActiveCanvas == null) {
                        //removing background of previously selected image view
                        removeBackgroundShapes()

                        //setting background to this image view

                        findViewById<TextView>(R.id.tv_shape_newCanvas).setBackgroundResource(R.drawable.ic_back)
                        //older save button has to be changed

                        findViewById<TextView>(R.id.tv_shape_save).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_back, 0, 0, 0
                        )
                        // Both save buttons get the same icon when a new canvas starts, whichever
                        // layout it was started from.
                        findViewById<TextView>(R.id.tv_pen_save).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_back, 0, 0, 0
                        )

                        if (displayList.get(displayList.size - 1).type != 1) {

                            findViewById<DrawView>(R.id.draw_view).clear()

                            displayList.add(NoteDetail(type = 1))

                            adapter.updateAdapter(displayList)
                            currentActiveCanvas = displayList.size - 1

                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                                currentActiveCanvas as Int
                            )

                            // A canvas started from the shape layout begins in circle mode (5).
                            // One started from the pen layout begins in pen mode (2).
                            findViewById<DrawView>(R.id.draw_view).setDrawType(5)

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
            R.id.tv_pen_newCanvas -> {
                if (!checkLimitItem(1)) {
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

                        if (displayList.get(displayList.size - 1).type != 1) {

                            findViewById<DrawView>(R.id.draw_view).clear()

                            displayList.add(NoteDetail(type = 1))

                            adapter.updateAdapter(displayList)
                            currentActiveCanvas = displayList.size - 1

                            findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                                currentActiveCanvas as Int
                            )

                            findViewById<DrawView>(R.id.draw_view).setDrawType(2)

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
            R.id.tv_shape_no_fill -> {
                //removing background of previouslt selected image view
                removeBackgroundShapes()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_shape_no_fill).setBackgroundResource(R.drawable.ic_back)

                findViewById<DrawView>(R.id.draw_view).disableFillColor()


            }
            R.id.tv_shape_fill_color -> {
                //removing background of previousltly selected image view
                removeBackgroundShapes()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_shape_fill_color).setBackgroundResource(R.drawable.ic_back)
                // Sets FILL_COLOR, so the next color chosen fills shapes instead of outlining
                // them.
                openCloseColorSelectionBottomSheet(false)
                //also setting flag to know that current operation choosen by user is Fill color
                currentOperation = Operation.FILL_COLOR

            }
            R.id.tv_shape_color -> {
                //removing background of previously selected image view
                removeBackgroundShapes()

                //setting background to this image view
                findViewById<TextView>(R.id.tv_shape_color).setBackgroundResource(R.drawable.ic_back)
                // Sets COLOR for shape outlines. The pen color button sets DRAW.
                openCloseColorSelectionBottomSheet(false)
                //also setting flag to know that current operation choosen by user is Color
                currentOperation = Operation.COLOR

            }

            R.id.tv_text_add -> {
                if (currentActiveCanvas == null) {
                    removeBackgroundText()

                    Timber.d("-------------------------------- bool $isNotesEditorScreenshotTaken")
                    // No two text areas may be adjacent. Only the last item is compared, and the
                    // list must not be empty.
                    if (displayList.get(displayList.size - 1).type != 2) {
                        // When the flag is false, no item is added now. A loading view is shown
                        // and onClickLambda6 runs after 5000 ms instead.
                        if (isNotesEditorScreenshotTaken) {
                            displayList.add(NoteDetail(type = 2))
                            // If the text toolbar is open, it and the separate editor are closed
                            // first, and the list is shown again.
                            if (findViewById<HorizontalScrollView>(R.id.layout_texts_type).visibility == View.VISIBLE) {
                                removeBackgroundPen()
                                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                                findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                                adapter.updateAdapter(displayList)
                                findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                            } else {
                                adapter.updateAdapter(displayList)
                            }
                            findViewById<RecyclerView>(R.id.rv_note_activity).scrollToPosition(
                                displayList.size
                            )
                        } else {
                            showLoading()
                            Handler().postDelayed({
                                onClickLambda6(this)
                            }, 5000)
                        }
                    } else {
                        showToast("Can't add two consecutive textarea")
                    }
                    // The flag is cleared after every attempt, so each later add starts again from
                    // the unset state.
                    this.isNotesEditorScreenshotTaken = false
                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            R.id.img_text_bold -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor) != null) {
                    if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {

                        // Only one of bold, italic and underline is highlighted at a time, so the
                        // other two are cleared first.
                        findViewById<AppCompatImageView>(R.id.img_text_italic).setBackgroundColor(0)
                        findViewById<AppCompatImageView>(R.id.img_text_under_line).setBackgroundColor(0)

                        // Toggles the highlight by comparing colors. The background must be a
                        // ColorDrawable here or the cast throws. Color 0 clears the highlight.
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

                        // The keyboard is shown again after applying the style, so typing
                        // continues in the editor.
                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.setBold()
                        findViewById<NotesEditor>(R.id.separate_notes_editor)!!.showKeyboard()
                    } else {
                        showToast("Plese select Text Area!")
                    }
                }
            }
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

            R.id.tv_text_color -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
                    removeBackgroundText()

                    findViewById<TextView>(R.id.tv_text_color).hideKeyboard()
                    findViewById<TextView>(R.id.tv_text_color).setBackgroundResource(R.drawable.ic_back)

                    Handler().postDelayed({
                        // true opens the sheet for text color. The draw and fill buttons pass
                        // false.
                        openCloseColorSelectionBottomSheet(true)
                    }, 500)
                } else {
                    showToast("Please select textarea")
                }
            }
            R.id.tv_text_Tt -> {
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
                    findViewById<TextView>(R.id.tv_text_Tt).hideKeyboard()

                    // onClickLambda8 runs 500 ms after the keyboard hide request.
                    Handler().postDelayed({
                        onClickLambda8(this)
                    }, 500)


                } else {
                    showToast("Please select textarea")
                }
            }
            R.id.tv_add_textarea -> {
                removeBackgroundText()
                findViewById<TextView>(R.id.tv_add_textarea).setBackgroundResource(R.drawable.ic_back)

                Timber.d("-------------------------------- bool $isNotesEditorScreenshotTaken")
                if (displayList.get(displayList.size - 1).type != 2) {
                    // Same rule as tv_text_add: the item is added only when the flag is set,
                    // otherwise onClickLambda4 runs after 5000 ms under a loading view.
                    if(isNotesEditorScreenshotTaken){
                        displayList.add(NoteDetail(type = 2))
                        adapter.updateAdapter(displayList)
                        // Scrolls to the index of the item just added.
                        findViewById<RecyclerView>(R.id.rv_note_activity).smoothScrollToPosition(
                            displayList.size -1
                        )
                    }else{
                        showLoading()
                        Handler().postDelayed({
                            onClickLambda4(this)
                        }, 5000)

                    }

                }else{
                    showToast("Can't add two consecutive textarea")
                }
                this.isNotesEditorScreenshotTaken = false
            }

            // Gallery and camera both go through the camera permission request. isGallerySelection
            // tells the permission callback which source to open.
            R.id.tv_picture_select ->{
                //checking number of images current in note
                if (!checkLimitItem(0)) {
                    removeBackgroundPicture()
                    findViewById<TextView>(R.id.tv_picture_select).setBackgroundResource(R.drawable.ic_back)
                    // Set before the permission request, so the callback sees it.
                    writeExternalPermissionAlreadySet = true
                    isGallerySelection = true
                    getPermissionHelper().getCameraPermission()
                }else{
                    showToast(getString(R.string.limit_ten_images))
                }
            }
            // Same flow as tv_picture_select, but isGallerySelection is false, which selects the
            // camera.
            R.id.tv_picture_camera ->{
                //checking number of images current in note
                if (!checkLimitItem(0)) {
                    removeBackgroundPicture()
                    findViewById<TextView>(R.id.tv_picture_camera).setBackgroundResource(R.drawable.ic_back)
                    writeExternalPermissionAlreadySet = true
                    isGallerySelection = false
                    getPermissionHelper().getCameraPermission()
                }else{
                    showToast(getString(R.string.limit_ten_images))
                }

            }
            R.id.tv_picture_search -> {
                findViewById<TextView>(R.id.tv_picture_search).isClickable = false
                //checking number of images current in note
                if (!checkLimitItem(0)) {
                    removeBackgroundPicture()
                    findViewById<TextView>(R.id.tv_picture_search).setBackgroundResource(R.drawable.ic_back)
                    // Request code 2 marks the result from PixabayActivity.
                    startActivityForResult(Intent(this, PixabayActivity::class.java), 2)
                } else {
                    showToast(getString(R.string.limit_ten_images))
                }
            }
            R.id.img_search_note -> {
                // The three-argument startActivityForResult, with an options bundle, needs API 16
                // (JELLY_BEAN). Both branches start MoodListActivity with request code 190.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    val intent = Intent(this, MoodListActivity::class.java)
                    startActivityForResult(intent, 190, null)
                } else {
                    val intent = Intent(this, MoodListActivity::class.java)
                    startActivityForResult(intent, 190)
                }
                findViewById<TextView>(R.id.toolbar_note_title).preventTwoClick()
            }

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
            // Closes the text toolbar and the separate editor, rebinds the list from displayList,
            // and shows it again.
            R.id.tv_text_save->{
                if (findViewById<HorizontalScrollView>(R.id.layout_texts_type).visibility == View.VISIBLE){
                    removeBackgroundPen()
                    findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                    findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                    adapter.updateAdapter(displayList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                }
            }
            R.id.tv_text_Aa ->{
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).hasFocus()) {
                    findViewById<TextView>(R.id.tv_text_Aa).hideKeyboard()
                    findViewById<TextView>(R.id.tv_text_Aa).setBackgroundResource(R.drawable.ic_back)
                    // Runs 500 ms after the keyboard hide request. It closes the editor and shows
                    // the rebuilt list.
                    Handler().postDelayed({
                        findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                        adapter.updateAdapter(displayList)
                        findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                    }, 500)
                } else {
                    showToast("Please select textarea")
                }
            }

            R.id.tv_draw_picture -> {
                // Editor text is saved and the text toolbar closed before onFloatAddClick runs.
                if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                    saveSeparateNotesEditorData()
                }
                if (findViewById<HorizontalScrollView>(R.id.layout_texts_type).visibility == View.VISIBLE){
                    removeBackgroundPen()
                    findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                    findViewById<NotesEditor>(R.id.separate_notes_editor).hide()
                    adapter.updateAdapter(displayList)
                    findViewById<RecyclerView>(R.id.rv_note_activity).visibility = View.VISIBLE
                }
                onFloatAddClick()
                findViewById<FloatingActionButton>(R.id.float_note).preventTwoClick()
            }
            R.id.note_back -> {
                onBackPressed()
            }
            R.id.img_gallery_note -> {
                if (currentActiveCanvas == null) {
                    if (findViewById<NotesEditor>(R.id.separate_notes_editor).visibility == View.VISIBLE) {
                        saveSeparateNotesEditorData()
                    }
                    // This runs before purchasesResult and purchaseOrderIdFind are read in the
                    // checks below.
                    updatePurchasesInPref()
                    //opening the image picker or the premium screen depending on purchases
                    run selection@{
                        if (purchasesResult.isNullOrEmpty()) {
                            // PrefManager.getDefaultPurchaseTime() must not return null here,
                            // because of the !!. An empty string skips this branch.
                            if (PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() && !Constants.compareDate(PrefManager.getDefaultPurchaseTime())) {
                                isImageSelection = true
                                openImageDialog(0)
                                findViewById<AppCompatImageView>(R.id.img_gallery_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
                                return@selection
                            }
                        }
                        if (!purchasesResult?.isNotEmpty()!! || !purchaseOrderIdFind) {
                            if (purchasesResult?.isNotEmpty()!! && !purchaseOrderIdFind) {
                                if (PrefManager.getDefaultPurchaseTime()!!.isNotEmpty() && !Constants.compareDate(PrefManager.getDefaultPurchaseTime())) {
                                    isImageSelection = true
                                    openImageDialog(0)
                                    findViewById<AppCompatImageView>(R.id.img_gallery_note).setBackgroundResource(R.drawable.img_circle_bg_grey)
                                    return@selection
                                }
                            }
                            // Counts the type 0 entries in the list. One or more sends the user to
                            // the premium screen on this path.
                            var check = 0
                            displayList.forEach { noteDetail ->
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
                    // This runs on every path through the selection block, including the redirect
                    // to the premium screen.
                    findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                    removeBackgroundPen()
                } else {
                    showToast("Please save the canvas on tap of tick icon first")
                }
            }
            R.id.note_picture -> {
                saveData()
            }
            R.id.note_audio -> {
                findViewById<HorizontalScrollView>(R.id.layout_texts_type).hide()
                textToSpeech()
            }
            R.id.note_favorite -> {
                setNoteFavourite()
            }

            R.id.toolbar_note_title -> {
                // The toolbar title opens ImagePdfDialogFragment, with this activity as both
                // context and listener.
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
}
