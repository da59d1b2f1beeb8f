/*
 * Camera or gallery callbacks, each passing back the caller's Int type.
 */
package com.quatetia.journal.utils.listeners

interface OnImagesDialogClickListener {
    fun onCameraClick(type: Int)
    fun onGalleryClick(type: Int)
}
