/*
 * Exports journal entries as a PDF of their screenshots or as a CSV table, then offers the file
 * through the system share sheet. Tapping either option opens ExportEntriesListActivity for a
 * result, and the request code decides the format. onActivityResult reads the returned
 * ExportEntries parcel under "noteList" and passes its notes to generatePdf or generateCsv. Both
 * writers create a timestamped file in the app's external documents folder and end in shareFile.
 * PDF work runs in a coroutine with touches blocked, while CSV is written directly on the calling
 * thread.
 */
package com.quatetia.journal.ui.exportEntries

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.ExportEntries
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.showToast
import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.pdf.PdfWriter
import com.opencsv.CSVWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ExportEntriesActivity : BaseActivity() {
    override fun setToolbarTitle(): String {
        return this.getString(R.string.export_entries)
    }

    override fun getLayout(): Int {
        return R.layout.activity_export_entries
    }

    override fun isToolbarRequired(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        findViewById<AppCompatTextView>(R.id.base_toolbar_done).hide()
        findViewById<AppCompatTextView>(R.id.tv_csv).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_pdf).setOnClickListener(this)

    }

    /**
     * Both options open the same list screen, and only the request code differs, so the chosen
     * format survives the round trip. On JELLY_BEAN and later the overload that takes an options
     * Bundle is called with null.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.tv_pdf -> {
                val intent = Intent(this, ExportEntriesListActivity::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivityForResult(intent, Constants.REQUEST_PDF, null)
                } else {
                    startActivityForResult(intent, Constants.REQUEST_PDF)
                }
                findViewById<AppCompatTextView>(R.id.tv_pdf).preventTwoClick()
            }
            R.id.tv_csv -> {
                val intent = Intent(this, ExportEntriesListActivity::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivityForResult(intent, Constants.REQUEST_CSV, null)
                } else {
                    startActivityForResult(intent, Constants.REQUEST_CSV)
                }
                findViewById<AppCompatTextView>(R.id.tv_csv).preventTwoClick()
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled return exports nothing. If the extra is absent, a
     * null list reaches the writers: generatePdf creates its file but writes nothing, and
     * generateCsv shares a file holding only the header row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val model = data?.getParcelableExtra<ExportEntries>("noteList")
            when (requestCode) {
                Constants.REQUEST_PDF -> {
                    generatePdf(model?.noteList)

                }

                Constants.REQUEST_CSV -> {
                    generateCsv(model?.noteList)

                }
            }
        }
    }

    /**
     * The output file is created before anything else, on the calling thread. The first pass keeps
     * only non-null screenshot paths, in note order, so a note without a screenshot adds no page.
     */
    private fun generatePdf(noteList: ArrayList<Note>?) {
        val file = createPdfFile()
        val screenShotList: ArrayList<String> = arrayListOf()
        var screenShotFile: File
        noteList?.forEach {
            if (it.screenShot != null) {
                screenShotList.add(it.screenShot!!)
                screenShotFile = File(it.screenShot.toString())
                FileProvider.getUriForFile(
                    applicationContext,
                    "$packageName" + ".fileprovider",
                    screenShotFile
                )
            }
            Timber.d("screenShot---" + it.screenShot)
        }

        // Touches are blocked here and released only in the final main-thread block of the
        // coroutine, so every path through the coroutine must reach that block.
        if (noteList != null) {
            showLoading()
            // Block touches while the PDF is being generated
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            showToast("Please wait PDF is generating")
            // Everything inside runs off the main thread after a fixed 5000 ms pause. UI calls
            // inside are switched to Dispatchers.Main.
            GlobalScope.launch {
                delay(5000)
                try {
                    val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    val savedMediaDir = File("$path/saved_media")
                    savedMediaDir.mkdirs()
                    if (!savedMediaDir.exists()) {
                        savedMediaDir.mkdirs()
                    }
                    val document =
                        Document()
                    // The writer must be bound to the document before open(), or nothing reaches
                    // the file.
                    PdfWriter.getInstance(document, FileOutputStream(file))
                    document.open()

                    val imageList = arrayListOf<Image>()
                    // An exception from here on (a screenshot that can't be read or added) skips
                    // straight to the toast, and no share sheet opens.
                    for (img in screenShotList) {
                        // All images are loaded before any is added, so one unreadable path ends
                        // the export before the first page is written.
                        imageList.add(Image.getInstance(img))
                    }

                    // One screenshot per page, scaled to fit inside the margins
                    for (image in imageList) {
                        Image.getInstance(image)
                            .apply {
                                // scaleToFit keeps the aspect ratio within the area inside the
                                // margins. With the A4 default of 595x842 and 36-point margins,
                                // that area is 523x770. A 1080x2340 screenshot scales by
                                // min(523/1080, 770/2340), about 0.329, to roughly 355x770.
                                this.scaleToFit(
                                    document.pageSize.width - document.leftMargin() - document.rightMargin(),
                                    document.pageSize.height - document.topMargin() - document.bottomMargin()
                                )
                            }.let {
                                document.add(it)
                            }
                        document.newPage()
                    }
                    // close() finishes and flushes the PDF, so it must run before the path is
                    // handed to shareFile.
                    document.close()

                    val uri: Uri = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                            FileProvider.getUriForFile(
                                this@ExportEntriesActivity,
                                "com.quatetia.journal.fileprovider",
                                file
                            )
                        }
                        else -> Uri.fromFile(file)
                    }
                    shareFile(file.absolutePath,"pdf")
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        showToast("Please enable your internet connection for creating pdf")
                    }
                    Timber.d(e)
                }
                // This runs after both success and a caught exception, so the loader is hidden and
                // touches are restored either way.
                withContext(Dispatchers.Main) {
                    hideLoading()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            }
        }
    }

    /**
     * Only IOException is caught, and on that path the stack trace is printed and no share sheet
     * opens.
     */
    @Throws(IOException::class)
    private fun generateCsv(noteList: ArrayList<Note>?){
        val file = createCsvFile()
        try {
            val csvWrite = CSVWriter(FileWriter(file))
            // The header fixes seven columns, and each note appends one row in the same column
            // order.
            val data = arrayListOf(arrayOf("Date", "Time", "Mood", "Activity", "Note", "Address", "Tags"))
            noteList?.forEach {
                var date : Date?
                val dateCal : String = if (it.createdDate != null){
                    date = Constants.format.parse(it.createdDate!!)
                    val cal = Calendar.getInstance()
                    cal.time = date
                    "${cal[Calendar.DAY_OF_MONTH]}-${cal[Calendar.MONTH] + 1}-${cal[Calendar.YEAR]}"
                } else "N/A"
                val calTime = Calendar.getInstance()
                // The time column comes from modifiedDate, not createdDate, and is formatted with
                // Constants.timeFormat. It is empty when modifiedDate is null.
                val timeString: String = if (it.modifiedDate != null) {
                    date = Constants.format.parse(it.modifiedDate!!)
                    calTime.time = date!!
                    Constants.timeFormat.format(Constants.format.parse(it.modifiedDate)!!)
                } else ""
                // Each of these four columns uses the first NoteDetail whose filter field is
                // non-null, and gives "N/A" when noteDetail is null or nothing matches. Mood
                // filters on moodName but outputs moodIconName, and activity filters on
                // activityName but outputs activityIcon.
                val moodName = it.noteDetail?.filter { data -> data.moodName != null }?.let { data -> if (data.isNotEmpty()) data[0].moodIconName.toString() else "N/A" } ?: "N/A"
                val activity = it.noteDetail?.filter { data -> data.activityName != null }?.let { data -> if(data.isNotEmpty()) data[0].activityIcon.toString() else "N/A" } ?: "N/A"
                val title = it.title.toString()
                val address = it.noteDetail?.filter { data -> data.location != null }?.let { data -> if(data.isNotEmpty()) data[0].location.toString() else "N/A" } ?: "N/A"
                val tags = it.noteDetail?.filter { data -> data.tagString != null }?.let { data -> if(data.isNotEmpty()) data[0].tagString.toString() else "N/A" } ?: "N/A"
                data.add(arrayOf(dateCal,timeString,moodName,activity,title,address,tags))
            }
            // close() flushes the underlying FileWriter, so it has to come before shareFile reads
            // the file.
            csvWrite.writeAll(data)
            csvWrite.close()
            shareFile(file.absolutePath,"csv")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private fun createCsvFile(): File {
        // createTempFile inserts a generated number between prefix and suffix, so two exports in
        // the same second still get distinct names. The 15-character timestamp meets the
        // three-character minimum for the prefix.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
            Date()
        )
        // If getExternalFilesDir returns null, createTempFile falls back to the system temporary
        // directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        return File.createTempFile(
            timeStamp, /* prefix */
            ".csv",
            storageDir
        ).apply {
            absolutePath
        }
    }

    @Throws(IOException::class)
    private fun createPdfFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
            Date()
        )
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        return File.createTempFile(
            timeStamp, /* prefix */
            ".pdf", /* suffix */
            storageDir /* directory */
        ).apply {
            absolutePath
        }
    }

    private fun shareFile(filePath: String,extension: String) {
        val share = Intent(Intent.ACTION_SEND)
        // Only "csv" and "pdf" set a MIME type, and any other extension leaves the intent type
        // unset.
        if (extension == "csv")
          share.type = "text/csv"
         else if (extension == "pdf")
                  share.type = "application/pdf"

        val file = File(filePath)

        val fileUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
                applicationContext,
                "$packageName" + ".fileprovider",
                file
            )
            else Uri.fromFile(file)
        share.putExtra(Intent.EXTRA_STREAM, fileUri)
        startActivity(Intent.createChooser(share, "Pick an Email provider"))
    }
}
