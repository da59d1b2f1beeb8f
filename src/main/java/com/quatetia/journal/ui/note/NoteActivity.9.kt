package com.quatetia.journal.ui.note

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.activity.EditActivity
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.audio.AudioRecordActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.ImagesDialog
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.color.ColorDialogAdapter
import com.quatetia.journal.utils.dialogFragment.ImagePdfDialogFragment
import com.quatetia.journal.utils.helper.PermissionHelper
import com.quatetia.journal.utils.listeners.BottomSheetListener
import com.quatetia.journal.utils.listeners.OnImagesDialogClickListener
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.openActivityForResult
import com.quatetia.journal.utils.showToast
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class NoteActivity : BaseActivity(), View.OnClickListener, ColorDialogAdapter.OnItemClickListener,
    NoteDetailAdapter.OnNoteDetailItemClickListener, PermissionHelper.PermissionCallback,
    EditDeleteSelectionDialog.OnSelectionClickListener, NotesEditor.OnNotesEditorListener,
    NoteTitleDialog.OnOKClickListener, View.OnLongClickListener, NoteListDialog.OnOKClickListener,
    BottomSheetListener, OnImagesDialogClickListener,
    DatePicker.OnDateTimePickerClickListener, ImagePdfDialogFragment.ItemClickListener,
    PurchasesUpdatedListener {
    companion object {
        const val REQUEST_CODE_CAPTURE_VIDEO = 140
        const val REQUEST_CODE_PICK_VIDEO = 150
        const val REQUEST_CODE_CAPTURE_AUDIO = 180
        const val REQUEST_CODE_SELECT_AUDIO = 210
        const val REQUEST_CODE_SELECT_GALLERY = 220
        const val REQUEST_CODE_CAMERA_PERMISSION = 100
    }

    private lateinit var adapter: NoteDetailAdapter // note detail adapter to hold notes detail
    private var noteDetailList = ArrayList<NoteDetail>() // array to hold note details like text and image

    // this is flag to check the images are coming from gallery or bitmap
    private var isGallerySelection = false

    private var currentVideoPath = ""
    private var writeExternalPermissionAlreadySet = false

    private lateinit var billingClient: BillingClient
    private lateinit var skuList: List<SkuDetails>
    private var purchasesResult: List<Purchase>? = null

    override fun getLayout(): Int {
        return R.layout.activity_note
    }

    private var isImageSelection = false
    private var purchaseOrderIdFind = false
    private var isBillingSetup = false

    override fun onActivityClick() {
        updatePurchasesInPref()

        // without a purchase, a stored purchase time that compareDate accepts opens the editor directly
        if (!(purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty()
                    && !Constants.compareDate(PrefManager.defaultPurchaseTime))
        ) {
            if (!purchasesResult?.isNotEmpty()!! || !purchaseOrderIdFind) {
                if (!purchasesResult?.isNotEmpty()!! || purchaseOrderIdFind) {
                    openActivity(BuyPremiumActivity::class.java)
                    return
                }
                if (PrefManager.defaultPurchaseTime!!.isEmpty() || Constants.compareDate(PrefManager.defaultPurchaseTime)) {
                    openActivity(BuyPremiumActivity::class.java)
                    return
                }
            }
        }
        openActivityForResult<EditActivity>(REQUEST_CODE_CAPTURE_AUDIO)
    }

    override fun onImagesClick() {
        updatePurchasesInPref()
        if (purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty()
            && !Constants.compareDate(PrefManager.defaultPurchaseTime)
        ) {
            isImageSelection = true
            openImageDialog(0)
        } else if (!purchasesResult?.isNotEmpty()!! || !purchaseOrderIdFind) {
            if (purchasesResult?.isNotEmpty()!! && !purchaseOrderIdFind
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

    private fun openImageDialog(type: Int) {
        getPermissionHelper().checkRequestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE_CAMERA_PERMISSION
        ).let {
            if (!it) {
                return
            }
        }
        val dialog = ImagesDialog(this, isImageSelection, type, getThemeType())
        dialog.show(supportFragmentManager, dialog.tag)
    }

    override fun onCameraClick(type: Int) {
        if (isImageSelection) {
            if (!checkLimitItem(0)) {
                // remove background from gallery image
                removeBackgroundPicture()
                findViewById<TextView>(R.id.tv_picture_camera).setBackgroundResource(R.drawable.ic_back)
                writeExternalPermissionAlreadySet = true
                isGallerySelection = false
                getPermissionHelper().getCameraPermission()
            } else {
                showToast(this, getString(R.string.limit_ten_images))
            }
        } else {
            when (type) {
                0 -> {
                }
                1 -> {
                    if (!checkLimitItem(3)) {
                        dispatchTakeVideoIntent()
                    } else {
                        showToast(this, getString(R.string.limit_ten_videos))
                    }
                }
                2 -> {
                    if (!checkLimitItem(4)) {
                        val intent = Intent(this, AudioRecordActivity::class.java)
                        intent.putExtra("noteName", findViewById<TextView>(R.id.toolbar_note_title).text.toString())
                        startActivityForResult(intent, REQUEST_CODE_SELECT_AUDIO)
                    } else {
                        showToast(this, getString(R.string.limit_ten_audios))
                    }
                }
            }
        }
    }

    private lateinit var uri: Uri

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

    override fun onGalleryClick(type: Int) {
        if (isImageSelection) {
            if (!checkLimitItem(0)) {
                // remove background from gallery image
                removeBackgroundPicture()
                findViewById<TextView>(R.id.tv_picture_select).setBackgroundResource(R.drawable.ic_back)
                writeExternalPermissionAlreadySet = true
                isGallerySelection = true
                getPermissionHelper().getCameraPermission()
            } else {
                showToast(this, getString(R.string.limit_ten_images))
            }
        } else {
            when (type) {
                0 -> {
                }
                1 -> {
                    if (!checkLimitItem(3)) {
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
                        REQUEST_CODE_SELECT_GALLERY
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        adapter.clearPlayer()
        super.onDestroy()
    }

    override fun onImageClick() {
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

    private fun shareFile(uri: Uri) {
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

            override fun onBillingServiceDisconnected() {
                Timber.d("billing disconnected")

            }

        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {

    }

    @Throws(IOException::class)
    private fun createPdfFile(): File {
        // Create the PDF file named after the note
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        return File.createTempFile("${findViewById<TextView>(R.id.toolbar_note_title).text}  ", ".pdf", storageDir).apply {
            absolutePath
        }
    }

    override fun onDateCancelClick() {
    }

    override fun onEditClick() {
    }

    enum class Operation {
        COLOR, DRAW, FILL_COLOR
    }

    private enum class ShareType {
        IMAGE, PDF, NONE
    }
}
