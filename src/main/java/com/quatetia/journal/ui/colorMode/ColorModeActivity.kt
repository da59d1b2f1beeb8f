/*
 * Lets the user choose one of three color modes (light, dark or system default), shown as three
 * switches and stored as a string through PrefManager. onCreate first checks the switch that
 * matches the stored value, then attaches the listeners. A listener stores its value, clears every
 * switch through setSwitchedOff, rechecks its own switch and restarts the activity without
 * animation. Turning dark or system default off falls back to light. Leaving the screen finishes
 * the task's activities and calls openActivity with MainActivity.
 */
package com.quatetia.journal.ui.colorMode

import android.content.Intent
import android.os.Bundle

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.utils.openActivity
import kotlinx.android.synthetic.main.activity_color_mode.*

class ColorModeActivity : BaseActivity() {

    override fun setToolbarTitle(): String {
        return getString(R.string.color_mode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        // This must run before the three listener setups below; otherwise checking the stored
        // switch would fire a listener and trigger a store and restart.
        setColorModeSwitches()
        setLightColor()
        setDarkColor()
        setSystemDefaultColor()
    }


    private fun setColorModeSwitches() {
        // A stored value outside these four cases leaves every switch off, while an empty value is
        // shown as light.
        when (PrefManager.getColorValue()) {
            "light" -> {
                sw_light.isChecked = true
            }
            "dark" -> {
                sw_dark.isChecked = true
            }
            "system_default" -> {
                sw_system_default.isChecked = true
            }
            "" -> {
                sw_light.isChecked = true
            }
        }
    }


    private fun setLightColor() {
        sw_light.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                PrefManager.setColorValue("light")
                setSwitchedOff()
                sw_light.isChecked = true
                // Restart the activity without animation so the new color mode takes effect
                overridePendingTransition(0, 0)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // Calling finish before startActivity replaces this screen with a fresh copy of
                // the same intent, and the second overridePendingTransition suppresses the closing
                // animation that finish would otherwise play.
                finish()
                overridePendingTransition(0, 0)
                startActivity(intent)
            }
        }
    }

    private fun setDarkColor() {
        sw_dark.setOnCheckedChangeListener { buttonView, isChecked ->
            // A switch turned off by another switch's choice leaves that choice stored.
            if (!isChecked && PrefManager.getColorValue() != "dark") return@setOnCheckedChangeListener
            if (isChecked) {
                PrefManager.setColorValue("dark")
                setSwitchedOff()
                sw_dark.isChecked = true
            } else {
                // Unchecking dark clears the stored value and stores light instead, so the light
                // switch ends up checked.
                PrefManager.clearColorValue()
                PrefManager.setColorValue("light")
                setSwitchedOff()
                sw_light.isChecked = true
            }

            // Restart the activity without animation so the new color mode takes effect
            overridePendingTransition(0, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            finish()
            overridePendingTransition(0, 0)
            startActivity(intent)
        }
    }


    private fun setSystemDefaultColor() {
        sw_system_default.setOnCheckedChangeListener { buttonView, isChecked ->
            // A switch turned off by another switch's choice leaves that choice stored.
            if (!isChecked && PrefManager.getColorValue() != "system_default") return@setOnCheckedChangeListener
            if (isChecked) {
                PrefManager.setColorValue("system_default")
                setSwitchedOff()
                sw_system_default.isChecked = true
            } else {
                PrefManager.clearColorValue()
                PrefManager.setColorValue("light")
                setSwitchedOff()
                sw_light.isChecked = true
            }

            // Restart the activity without animation so the new color mode takes effect
            overridePendingTransition(0, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            finish()
            overridePendingTransition(0, 0)
            startActivity(intent)
        }
    }

    // Each assignment can fire that switch's listener with false. The guards in the dark and
    // system-default listeners, and the isChecked test in the light listener, decide whether that
    // call does anything.
    private fun setSwitchedOff() {
        sw_light.isChecked = false
        sw_dark.isChecked = false
        sw_system_default.isChecked = false
    }

    override fun onDoneClick() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so MainActivity is opened from a cleared stack.
        finishAffinity()
        finish()
        openActivity(MainActivity::class.java)
    }

    override fun getLayout(): Int {
        return R.layout.activity_color_mode
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

}
