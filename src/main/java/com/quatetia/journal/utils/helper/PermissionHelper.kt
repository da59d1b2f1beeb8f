/*
 * Gets camera access, plus storage read and write access below Android 13, and reports the outcome
 * through PermissionCallback. getCameraPermission either reports a grant at once or starts a
 * system request under CAMERA_REQUEST_CODE. The hosting activity must then pass its
 * onRequestPermissionsResult arguments here, and this helper turns them into permissionGranted or
 * permissionRefused. getInstance builds a fresh helper on every call and stores it in the
 * companion, which keeps that activity referenced until the next call.
 */
package com.quatetia.journal.utils.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity

class PermissionHelper private constructor(
    private val activity: AppCompatActivity,
    private val permissionCallback: PermissionCallback
) {
    companion object {
        private var permissionHelper: PermissionHelper? = null
        fun getInstance(activity: AppCompatActivity, permissionCallback: PermissionCallback):
                PermissionHelper {
            permissionHelper = PermissionHelper(activity, permissionCallback)
            return permissionHelper!!
        }
    }

    private val CAMERA_REQUEST_CODE = 100
    fun getCameraPermission() {
        // From Android 13 only CAMERA is checked and requested. Older versions report a grant only
        // when all three permissions are held, and otherwise ask for all three together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkCameraPermission()) {
                permissionCallback.permissionGranted()
            } else {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.CAMERA),
                    CAMERA_REQUEST_CODE
                )
            }
        } else if (checkCameraPermission() && checkExternalStoragePermission() && checkWriteExternalStoragePermission()) {
            permissionCallback.permissionGranted()
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), CAMERA_REQUEST_CODE
            )
        }
    }

    private fun checkCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun checkExternalStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun checkWriteExternalStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) ==
                PackageManager.PERMISSION_GRANTED
    }


    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results under any other request code are ignored.
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Only the first entry is read, and that entry is CAMERA in both request arrays. An
            // empty array, as when the request is interrupted, counts as refused.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission denied
                permissionCallback.permissionRefused(activity.getString(R.string.error_camera_permission))
            } else {
                // Permission granted
                permissionCallback.permissionGranted()
            }
        }
    }

    fun checkCameraHardware(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Uses its own activity argument, not the helper's. It checks only permission[0] but requests
     * the whole array. True means the permission is already granted or the device is below Android
     * M; false means a request was started and the answer arrives later in the activity.
     */
    fun checkRequestPermissions(
        activity: BaseActivity,
        permission: Array<String>, requestCode: Int
    ): Boolean {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if ((activity.checkSelfPermission(permission[0])) == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(permission, requestCode)
                return false
            }
            return true
        }
        return true
    }

    /**
     * Both methods have empty defaults, so a caller overrides only the outcome it needs.
     */
    interface PermissionCallback {
        fun permissionGranted() {}
        fun permissionRefused(reasonString: String) {}
    }
}
