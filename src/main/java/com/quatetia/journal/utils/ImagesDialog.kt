/*
 * Shows a two-choice picker for capturing new media or taking it from the gallery. The title and
 * camera label follow type, and the background of both choices follows themeType. Each choice
 * reports type to the listener and then closes the dialog. All settings come through the
 * constructor, so the caller fixes them before showing the dialog. Labels and click handlers are
 * set in onViewCreated, while colours are set in onStart, which runs later each time the dialog
 * becomes visible.
 */
package com.quatetia.journal.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.quatetia.journal.R
import com.quatetia.journal.utils.listeners.OnImagesDialogClickListener

import kotlinx.android.synthetic.main.dialog_images.view.*

class ImagesDialog(
    var listener: OnImagesDialogClickListener,
    var isImageSelection: Boolean,
    var type: Int,
    var themeType: String
) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_images, container, true).apply {
            // Retaining keeps this same fragment instance, with its constructor-given listener and
            // settings, across configuration changes.
            retainInstance = true
        }
    }

    override fun onStart() {
        super.onStart()
        dialog!!.window
        // Only the exact strings "light" and "dark" change the backgrounds; any other themeType
        // keeps the layout's own colours.
        if (themeType == "light") {
            requireView().tv_camera.setBackgroundColor(resources.getColor(R.color.lightGrey))
            requireView().tv_gallery.setBackgroundColor(resources.getColor(R.color.lightGrey))
        } else if (themeType == "dark") {
            requireView().tv_camera.setBackgroundColor(resources.getColor(android.R.color.black))
            requireView().tv_gallery.setBackgroundColor(resources.getColor(android.R.color.black))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // type: 0 = image, 1 = video, 2 = audio
        if (type == 0) {
            requireView().tv_images_title.text = getString(R.string.choose_image)
            requireView().tv_camera.text = getString(R.string.camera)
        } else if (type == 1) {
            requireView().tv_images_title.text = getString(R.string.choose_video)
            requireView().tv_camera.text = getString(R.string.camera)
        } else if (type == 2) {
            requireView().tv_images_title.text = getString(R.string.choose_audio)
            requireView().tv_camera.text = getString(R.string.record_audio)
        }

        // Both handlers pass type back unchanged, so the listener tells the media kinds apart by
        // that argument. For example, type 2 with the camera choice means record audio.
        requireView().tv_camera.setOnClickListener {
            listener.onCameraClick(type)
            dismiss()
        }
        requireView().tv_gallery.setOnClickListener {
            listener.onGalleryClick(type)
            dismiss()
        }
    }
}
