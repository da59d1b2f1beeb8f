package com.quatetia.journal.ui.note

import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.color.ColorDialogAdapter
import com.quatetia.journal.utils.dialogFragment.ImagePdfDialogFragment
import com.quatetia.journal.utils.helper.PermissionHelper
import com.quatetia.journal.utils.hideKeyboard
import com.quatetia.journal.utils.listeners.BottomSheetListener
import com.quatetia.journal.utils.listeners.OnImagesDialogClickListener
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog
import com.quatetia.journal.utils.showKeyboard
import com.google.android.material.bottomsheet.BottomSheetBehavior
import timber.log.Timber

class NoteActivity : BaseActivity(), View.OnClickListener,
    ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener, PermissionHelper.PermissionCallback,
    EditDeleteSelectionDialog.OnSelectionClickListener,
    NotesEditor.OnNotesEditorListener,
    View.OnLongClickListener, NoteTitleDialog.OnOKClickListener,
    NoteListDialog.OnOKClickListener,
    BottomSheetListener, OnImagesDialogClickListener, DatePicker.OnDateTimePickerClickListener,
    ImagePdfDialogFragment.ItemClickListener,
    PurchasesUpdatedListener {
    private var notesEditor: NotesEditor? = null
    private var noteDetailList: ArrayList<NoteDetail> = ArrayList()
    private var position: Int = 0
    private var isNotesEditorScreenshotTaken = false
    private var isBackPressed: Boolean = false
    private lateinit var billingClient: BillingClient
    private var purchasesResult: MutableList<Purchase>? = null
    private var purchaseOrderIdFind: Boolean = false
    /**
     * When true, the next non-empty subscription query recomputes and stores the subscription
     * date, then clears this flag.
     */
    private var isBillingSetup: Boolean = false
    private lateinit var colorSelectionSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var fontFamilySheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var fontSizeSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private var redoUndoEnable = false


    /** Open / Close Color Selection Bottom Sheet */
    private fun openCloseColorSelectionBottomSheet(isShowKeyboard: Boolean) {
        // Unlike the font sheets, this one does not collapse the others. The keyboard is shown
        // again only on the closing path and only when asked.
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

        // Collapsing the size sheet first keeps at most one of the family and size sheets open.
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

        // Collapsing the family sheet first keeps at most one of the family and size sheets open.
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
        // The four buttons pass sizes 4, 5, 6 and 7 to the editor, and each also toggles the size
        // sheet closed.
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

    override fun onBackPressed() {
        if (findViewById<NotesEditor>(R.id.separate_notes_editor).isVisible) {
            // The separate editor is saved before the flag is set and the dialog is shown, so both
            // see the note's restored state.
            saveSeparateNotesEditorData()
        }
        // Set before the dialog is shown.
        isBackPressed = true
        alert("", getString(R.string.want_to_save_changes))

    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Every touch-down starts an asynchronous subscription query. The callback runs later,
            // so the sheet handling below never waits for it and never sees its result.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
            { _, purchasesList ->
                purchasesResult = purchasesList
                if (isBillingSetup) {
                    if (purchasesList.isNotEmpty()) {
                        // Cleared on the first non-empty result, so the stored subscription date
                        // is recomputed at most once per time the flag is set. An empty list
                        // leaves the flag set for the next touch.
                        isBillingSetup = false
                        for (purchase in purchasesResult!!) {
                            if (purchase.orderId == PrefManager.subOrderId) {
                                purchaseOrderIdFind = true
                                if (purchase.orderId == PrefManager.subOrderId) {

                                    // Only the last product id of the purchase picks the period.
                                    val lastProductId =
                                        purchase.skus.last()
                                    // Adds 7, 30 or 365 days to the stored default purchase time.
                                    // An id not listed here stores an empty date string.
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
                                        // Written only when the purchase has an order id, keyed by
                                        // that id.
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
            // Only the first expanded sheet in this order (font family, font size, colour) is
            // checked. A touch outside its global visible rect collapses it. Raw screen
            // coordinates are used because the rect is in screen space.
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
        // The event is always passed on, so the touch that collapses a sheet also reaches the view
        // under it.
        return super.dispatchTouchEvent(event)
    }

    /** Save Separate Notes Editor Data
     *  - Take Screenshot of whole note. */
    private fun saveSeparateNotesEditorData() {
        if (findViewById<NotesEditor>(R.id.separate_notes_editor).isVisible) {

            redoUndoEnable = false
            findViewById<NotesEditor>(R.id.separate_notes_editor).isSeparateNotesEditorVisible = false
            // Set before hiding the keyboard so the layout does not resize while the editor
            // switches back to the list.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            findViewById<RecyclerView>(R.id.rv_note_activity).hideKeyboard()


            // Restores the inline editor from the stored note detail, so position must be a valid
            // index into noteDetailList.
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
            // Both branches read position and noteDetailList when the delayed task runs, not when
            // it is posted. The screenshot is stored at whatever position holds after the delay.
            if (notesEditor == null) {
                Timber.d("-------------------------------- screenshot else handler")
                // With no inline editor, the screenshot runs after 500 ms. Only the contentUri is
                // updated, not the content.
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
                    // In this branch the flag is set even when no bitmap was produced.
                    isNotesEditorScreenshotTaken = true
                }, 500)
            } else {
                Timber.d("-------------------------------- screenshot else handler")
                // With an inline editor, the screenshot waits 5000 ms. Both contentUri and content
                // are updated, and only when a bitmap was produced.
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
                            // The separate editor's HTML is copied back here, after the
                            // screenshot.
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
}
