// Stand-in for the image cropper com.theartofdev.edmodo.cropper (android-image-cropper, not served): the
// members the app calls. CropImage.activity(uri).start(activity) opens CropImageActivity for a result under
// CROP_IMAGE_ACTIVITY_REQUEST_CODE; it hands back the picked image, whole, as a local file, and
// getActivityResult(intent).uri reads that file's Uri.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 260
    internal const val EXTRA_SOURCE = "crop_image_source"
    internal const val EXTRA_RESULT = "crop_image_result"

    @JvmStatic
    fun activity(uri: Uri?) = ActivityBuilder(uri)

    /** Null when the crop screen came back without an image (cancelled). */
    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult? =
        data?.getParcelableExtra<Uri>(EXTRA_RESULT)?.let { ActivityResult(it) }

    class ActivityBuilder internal constructor(private val source: Uri?) {
        fun start(activity: Activity) {
            activity.startActivityForResult(
                Intent(activity, CropImageActivity::class.java).putExtra(EXTRA_SOURCE, source),
                CROP_IMAGE_ACTIVITY_REQUEST_CODE
            )
        }
    }

    class ActivityResult(val uri: Uri)
}

/** Copies the picked image (file or content Uri) into a file of the app's cache and returns its Uri. */
class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)
        try {
            val output = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            contentResolver.openInputStream(source!!)!!.use { input ->
                output.outputStream().use { input.copyTo(it) }
            }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(output)))
        } catch (e: Exception) {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
