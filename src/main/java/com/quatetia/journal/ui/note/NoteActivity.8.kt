package com.quatetia.journal.ui.note

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.audio.AudioRecordActivity
import com.quatetia.journal.ui.note.location.AddLocationActivity
import com.quatetia.journal.ui.note.mood.MoodListActivity
import com.quatetia.journal.ui.note.tag.TagActivity
import com.quatetia.journal.utils.Constants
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
import com.quatetia.journal.utils.drawable
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.showToast
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale

class NoteActivity : BaseActivity(),
    View.OnClickListener,
    ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener,
    PermissionHelper.PermissionCallback,
    EditDeleteSelectionDialog.OnSelectionClickListener,
    NotesEditor.OnNotesEditorListener,
    NoteTitleDialog.OnOKClickListener,
    View.OnLongClickListener,
    NoteListDialog.OnOKClickListener,
    BottomSheetListener,
    OnImagesDialogClickListener,
    DatePicker.OnDateTimePickerClickListener,
    ImagePdfDialogFragment.ItemClickListener,
    PurchasesUpdatedListener {

    private lateinit var adapter: NoteDetailAdapter
    private var note = Note()
    private var isImageSelection = false
    private var isFavourite = false
    private val selectedTagsList = ArrayList<Int>()
    private var purchasesResult: List<Purchase>? = null
    private var purchaseOrderIdFind = false
    private var isSeparateNotesEditorFocus: Boolean? = null


    /**
     * Reads the DATA column of the first row; getColumnIndexOrThrow throws
     * IllegalArgumentException if that column is absent. Null is returned only when the query
     * gives no cursor.
     */
    private fun getPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = managedQuery(uri, projection, null, null, null)
        if (cursor != null) {

            val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } else

            return null
    }

    private fun getAudioPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Audio.Media.DATA)
        val cursor: Cursor? = managedQuery(uri, projection, null, null, null)
        if (cursor != null) {

            val column_index: Int =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } else
            return null
    }

    private enum class ShareType {
        IMAGE, PDF, NONE
    }


    private fun takeScreenShot(shareType: ShareType = ShareType.NONE) {
        val rvNoteActivity = findViewById<RecyclerView>(R.id.rv_note_activity)
        // Width is pinned to the current width and height left UNSPECIFIED, so measuredHeight is
        // the full content height of the list, not just the visible part.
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
        val yellowCanvas = Canvas(bitmap)

        // JPEG keeps no alpha, so a solid background is painted first to fill any transparent
        // areas behind the items.
        yellowCanvas.drawColor(ContextCompat.getColor(this, R.color.shareImageBackGrey))
        rvNoteActivity.draw(yellowCanvas)

        //To store the image in the app's external pictures folder
        val imageName = findViewById<TextView>(R.id.toolbar_note_title).text.toString() + "  .jpg"
        // The app-specific external pictures folder, which needs no storage permission from API 19
        // on.
        val root = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
        val myDir = File("$root/saved_media")
        myDir.mkdirs()
        val fname = imageName
        val file = File(myDir, fname)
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
        // Runs whether or not the file was written, before any share, save or PDF step.
        adapter.shareContent(false)
        if (uri == null) {
            showToast(this, "ERROR!")
        } else {
            when (shareType) {
                ShareType.IMAGE -> {
                    shareFile(uri)
                }
                ShareType.NONE -> {
                    // With no share target, the image path is only recorded on the note as its
                    // screenshot.
                    saveScreenShotForNote(file.absolutePath)
                }
                ShareType.PDF -> {
                    generatePdf(file.absolutePath)

                }
            }
        }
    }


    private fun saveScreenShotForNote(path: String) {
        note.screenShot = path
    }

    /**
     * The sheet opens only if all six permissions are already granted; otherwise they are
     * requested with code 110 and the answer comes back through the permission callback.
     */
    private fun onFloatAddClick() {
        if (getPermissionHelper().checkRequestPermissions(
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

    private fun openBottomSheet() {
        val addNoteBottomSheetFragment = AddNoteBottomSheetFragment(this, getThemeType())
        addNoteBottomSheetFragment.show(supportFragmentManager, addNoteBottomSheetFragment.tag)
    }

    /**
     * Toggles the flag and keeps note.favourite in step with it as 1 or 0, with the icon to match.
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
        // Runs after saving to block a quick second tap on the done button.
        preventTwoClick(findViewById<AppCompatTextView>(R.id.tv_note_done))
    }

    private fun setDataInNote() {
        note.title = findViewById<TextView>(R.id.toolbar_note_title).text.toString()
        note.modifiedDate = Calendar.getInstance().time.toString()
        // The creation time is set once, on the first save; modifiedDate is refreshed on every
        // save. Both are kept as Date.toString() text.
        if (note.entryCreation == null)
            note.entryCreation = Calendar.getInstance().time.toString()
    }

    private fun getEmptyScreenshot(): String {

        val displayMetrics = this.resources.displayMetrics
        val width: Int = displayMetrics.widthPixels
        val p = 0
        // With p at 0, newWidth always equals the screen width, e.g. 1080 px gives a 1080x190
        // white image.
        val newWidth: Int = (width - (width * p))

        val width1 = newWidth
        val height = 190

        val bitmap = Bitmap.createBitmap(width1, height, Bitmap.Config.ARGB_8888)
        val yellowCanvas = Canvas(bitmap)

        yellowCanvas.drawColor(Color.WHITE);

        //To store the image in the app's external pictures folder
        val imageName = findViewById<TextView>(R.id.toolbar_note_title).text.toString() + "  .jpg"
        val root = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
        val myDir = File("$root/saved_media")
        myDir.mkdirs()
        val fname = imageName
        val file = File(myDir, fname)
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
        // The path is returned even when writing the file failed.
        return file.absolutePath
    }

    private fun textToSpeech() {
        updatePurchasesInPref()
        // Premium features need a valid purchase or an unexpired default purchase time
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty()!! && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty()!! && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }

        // Dictated text is meant for the separate notes editor only, so it must hold focus before
        // the recognizer starts; the flag records that for the result of request 101.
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
                startActivityForResult(speechIntent, 101)
            } catch (e: ActivityNotFoundException) {
                showToast(this, getString(R.string.sorry_device_not_supported))
            }
        } else {
            showToast(this, "Please select textarea to add text")
        }
    }

    override fun onVideoClick() {
        updatePurchasesInPref()
        // Same premium rule as in textToSpeech; failing it opens BuyPremiumActivity and stops
        // here.
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty()!! && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty()!! && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }
        isImageSelection = false
        openImageDialog(1)
    }

    override fun onAudioClick() {
        updatePurchasesInPref()
        // Same premium rule as in textToSpeech; failing it opens BuyPremiumActivity and stops
        // here.
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty()!! && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty()!! && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }
        // A true result means the limit is reached, so recording is refused and a toast is shown.
        if (!checkLimitItem(4)) {
            val intent = Intent(this, AudioRecordActivity::class.java)
            // The note title is passed on under the "noteName" key; the result comes back with
            // request code 210.
            intent.putExtra("noteName", findViewById<TextView>(R.id.toolbar_note_title).text.toString())
            startActivityForResult(intent, 210)
        } else
            showToast(this, getString(R.string.limit_ten_audios))

    }


    override fun onFavouriteClick() {
        setNoteFavourite()
    }

    override fun onTagsClick() {
        val intent = Intent(this, TagActivity::class.java)
        // The current tag selection is passed in so the tag screen can show it; changes return
        // with request code 222.
        intent.putIntegerArrayListExtra("selectedTags", selectedTagsList)
        startActivityForResult(intent, 222)
    }

    override fun onDateTimeClick() {
        DatePicker(this, note.createdDate, this).getDateFromPicker()
    }

    override fun onDateTimeOkClick(date: String) {
        note.createdDate = date
    }

    override fun onLocationClick() {

        updatePurchasesInPref()
        // Same premium rule as in textToSpeech; failing it opens BuyPremiumActivity and stops
        // here.
        if (!((purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            ))
                    || (purchasesResult?.isNotEmpty()!! && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty()!! && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                PrefManager.defaultPurchaseTime
            )))
        ) {
            openActivity(this, BuyPremiumActivity::class.java)
            return
        }
        // Code 170 is used both for the permission request and for the activity result.
        if (getPermissionHelper().checkRequestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                170
            )
        ) {
            val intent = Intent(this, AddLocationActivity::class.java)
            // The overload taking an options Bundle exists from API 16 on; with null options it
            // behaves like the two-argument call.
            if (Build.VERSION.SDK_INT >= 16) {
                startActivityForResult(intent, 170, null)
            } else {
                startActivityForResult(intent, 170)
            }
        }
    }

    override fun onMoodsClick() {
        val intent = Intent(this, MoodListActivity::class.java)
        if (Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(intent, 190, null)
        } else {
            startActivityForResult(intent, 190)
        }
    }
}
