/*
 * Builds a PDF with one screenshot per page and hands a shareable URI to the activity. After a
 * five-second wait it scales each image into the page margins, closes the document and calls
 * shareFile. After success or an IOException, the main thread hides loading and makes the window
 * touchable again; other exceptions skip that step.
 */
package com.quatetia.journal.ui.note

import android.net.Uri
import android.os.Build
import android.view.WindowManager

import androidx.core.content.FileProvider

import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.utils.showToast
import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.pdf.PdfWriter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import timber.log.Timber

suspend fun generatePdf(pdfFile: File, screenShotList: ArrayList<String>, activity: NoteActivity) {
	delay(5000)
	try {
		val document = Document()

		PdfWriter.getInstance(document, FileOutputStream(pdfFile))
		document.open()

		val imgList = arrayListOf<Image>()
		for (i in screenShotList.indices) {
			imgList.add(Image.getInstance(screenShotList[i]))
		}
		for (g in imgList.indices) {
			val image = Image.getInstance(imgList[g])
			// scaleToFit keeps the aspect ratio while fitting the image inside the page area
			// between the margins.
			image.scaleToFit(
				document.pageSize.width - document.leftMargin() - document.rightMargin(),
				document.pageSize.height - document.topMargin() - document.bottomMargin()
			)
			document.add(image)
			// Every image is followed by a page break, so each screenshot gets its own page.
			document.newPage()
		}

		document.close()

		// From Android N, file URIs cannot be shared with other apps, so a FileProvider content
		// URI is used; its authority must match the declared provider.
		val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			FileProvider.getUriForFile(
				BaseApp.context, "com.quatetia.journal.fileprovider", pdfFile
			)
		} else {
			Uri.fromFile(pdfFile)
		}
		activity.shareFile(uri)
	} catch (e: IOException) {
		withContext(Dispatchers.Main) {
			showToast(
				activity,
				"Please enable your internet connection for creating pdf"
			)
		}
		Timber.d(e)
	}
	withContext(Dispatchers.Main) {
		activity.hideLoading()
		activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
	}
}
