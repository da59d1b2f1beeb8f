/*
 * Shows the splash layout for two seconds, asks for camera, storage, location and audio
 * permissions, then routes to the main screen or to onboarding. After the delay, launchActivity
 * runs directly when checkRequestPermissions returns true. Otherwise it is reached later through
 * onRequestPermissionsResult for REQUEST_PERMISSION, or through the helper's permissionGranted and
 * permissionRefused callbacks, and none of these look at what was granted. The route depends on
 * the "first_time_login" preference value, and the activity finishes itself once it has opened the
 * next screen.
 */
package com.quatetia.journal.ui.splash

import android.Manifest
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.firebase.FirebaseHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.onBoarding.OnBoardingActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.helper.PermissionHelper
import com.quatetia.journal.utils.openActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity(), PermissionHelper.PermissionCallback {
    // Initialize permission helper class
    private val permissionHelper by lazy {
        PermissionHelper.getInstance(this, this)
    }

    override fun securityCheck() {
    }

    override fun getLayout(): Int {
        return R.layout.activity_splash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar()
        hideBottomNavigation()
        FirebaseHelper.getTrialAcquired()
        lifecycleScope.launch(Dispatchers.Default) {
            // This runs on the Default dispatcher, so the two-second wait does not hold up the
            // main thread.
            delay(2000)
            // Request code REQUEST_PERMISSION is what onRequestPermissionsResult matches to recognise this
            // request.
            val isPermissionGranted: Boolean = permissionHelper.checkRequestPermissions(
                this@SplashActivity,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECORD_AUDIO
                ),
                Constants.REQUEST_PERMISSION,
            )

            // When this is false, navigation is left to the permission result callbacks below.
            if (isPermissionGranted) {
                launchActivity()
            }
        }
    }

    private fun launchActivity() {
        // Only the exact stored value "first_time_login" takes the main-screen branch. A missing
        // key falls back to the default, which never matches, so it leads to onboarding.
        if (PrefManager.sharedPreferences.getString(
                "first_time_login", ""
            ) == "first_time_login"
        ) {
            PrefManager.setLifeCycle("back_ground")
            openActivity(MainActivity::class.java)
        } else {
            // The onboarding branch sets the default theme and five numbered theme colours before
            // the first screen opens.
            PrefManager.setCurrentTheme("default")
            PrefManager.setThemeColor("1", "colorPrimary")
            PrefManager.setThemeColor("2", "yellowCircle")
            PrefManager.setThemeColor("3", "redCircle")
            PrefManager.setThemeColor("4", "greenCircle")
            PrefManager.setThemeColor("5", "pinkCircle")
            openActivity(OnBoardingActivity::class.java)
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Navigation follows any result for REQUEST_PERMISSION, whatever the grant results hold.
        if (requestCode == Constants.REQUEST_PERMISSION) {
            launchActivity()
        }
    }

    override fun permissionGranted() {
        launchActivity()
    }


    /**
     * A refusal still moves on, so denied permissions never leave the user stuck on the splash.
     */
    override fun permissionRefused(reasonString: String) {
        launchActivity()
    }
}
