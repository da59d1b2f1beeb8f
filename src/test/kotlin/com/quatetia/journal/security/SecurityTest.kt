/*
 * Robolectric tests for the security screen's pin and fingerprint switches and for the pin prompt
 * shown when the app returns from the background. State is set and checked through PrefManager,
 * where an empty string means a lock is off. Pin dialogs are found and filled in with the
 * pinDialogs and enterPin helpers from ScreenTest. Several tests first call paidFor(5) before
 * opening SecurityActivity.
 */
package com.quatetia.journal.security

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.quatetia.journal.R
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.premium.ScreenTest
import com.quatetia.journal.ui.colorMode.ColorModeActivity
import com.quatetia.journal.ui.security.SecurityActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

class SecurityTest : ScreenTest() {

    @Test
    fun pinLockTurnsOnAndOffOnlyWithTheRightPin() {
        paidFor(5)
        val screen = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        val pinSwitch = screen.findViewById<SwitchCompat>(R.id.sw_pin_lock)
        // Turning the pin switch on asks for a pin in a dialog. Entering it stores the pin and
        // leaves the switch checked.
        pinSwitch.performClick()
        enterPin(screen, "12345")
        assertEquals("12345", PrefManager.getPinLock())
        assertTrue(pinSwitch.isChecked)

        pinSwitch.performClick()
        // Turning the switch off needs the stored pin. A wrong one shows a toast, keeps the pin
        // and leaves exactly one dialog open, so a retry does not stack a second dialog.
        enterPin(screen, "11111")
        assertEquals("Pin lock wrong.", ShadowToast.getTextOfLatestToast())
        assertEquals("12345", PrefManager.getPinLock())
        assertEquals(1, pinDialogs(screen).size)
        enterPin(screen, "12345")
        // The right pin clears the stored pin to "" and unchecks the switch.
        assertEquals("", PrefManager.getPinLock())
        assertFalse(pinSwitch.isChecked)
    }

    @Test
    fun fingerprintTurnsOffAloneAndThePinLockStays() {
        paidFor(5)
        PrefManager.setSecurityLock("12345", "pin_lock")
        PrefManager.setSecurityLock("pinger_print", "pinger_print")
        // With the lifecycle already at "fore_ground", opening a screen does not raise the lock
        // prompt, as lockAsksForThePinWhenTheAppComesBack shows.
        PrefManager.setLifeCycle("fore_ground")
        val screen = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        // Switching the fingerprint off also asks for the pin. Only the fingerprint setting is
        // cleared, while the pin and its switch stay on.
        screen.findViewById<SwitchCompat>(R.id.sw_finger_print).performClick()
        enterPin(screen, "12345")
        assertEquals("", PrefManager.getFingerPrint())
        assertEquals("12345", PrefManager.getPinLock())
        assertTrue(screen.findViewById<SwitchCompat>(R.id.sw_pin_lock).isChecked)
    }

    @Test
    fun pinDialogOpenWhileTheScreenTurnsIsBuiltOnTheNewScreen() {
        paidFor(5)
        val controller = Robolectric.buildActivity(SecurityActivity::class.java).setup()
        controller.get().findViewById<SwitchCompat>(R.id.sw_pin_lock).performClick()
        idle()
        // The dialog fragment is held from before recreation. Afterwards, its dialog must be built
        // on the new activity, which controller.get() now returns, not on the destroyed one.
        val kept = pinDialogs(controller.get()).single()
        controller.recreate()
        idle()
        assertSame(controller.get(), (kept.requireDialog().context as ContextWrapper).baseContext)
    }

    @Test
    fun fingerprintLockNeedsASensorAndAnEnrolledFinger() {
        paidFor(5)
        val screen = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        val fingerSwitch = screen.findViewById<SwitchCompat>(R.id.sw_finger_print)
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        // A sensor is reported but no finger is enrolled. The screen is expected to show a toast,
        // send the user to set a new password, and leave both the switch and the stored value off.
        sensor.setIsHardwareDetected(true)
        fingerSwitch.performClick()
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast())
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(screen).nextStartedActivity.action)
        assertFalse(fingerSwitch.isChecked)
        assertEquals("", PrefManager.getFingerPrint())

        // Without a sensor, the same tap gives a different toast.
        sensor.setIsHardwareDetected(false)
        fingerSwitch.performClick()
        assertEquals("Your Device does not have a Fingerprint Sensor", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lockAsksForThePinWhenTheAppComesBack() {
        PrefManager.setSecurityLock("12345", "pin_lock")
        PrefManager.setLifeCycle("fore_ground")
        val controller = Robolectric.buildActivity(ColorModeActivity::class.java).setup()
        val screen = controller.get()
        // The app is marked as in the foreground, so a fresh screen opens with no pin dialog.
        assertTrue(pinDialogs(screen).isEmpty())

        controller.pause().stop()
        // After stop and one second of idling, the stored lifecycle turns to "back_ground". That
        // state is what makes the next resume ask for the pin.
        idleFor(1_000)
        assertEquals("back_ground", PrefManager.getLifeCycle())
        controller.restart().resume()
        idle()
        assertEquals(1, pinDialogs(screen).size)

        // A wrong pin shows "Wrong pin." and keeps the single dialog. The right pin then closes
        // it.
        enterPin(screen, "54321")
        assertEquals("Wrong pin.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, pinDialogs(screen).size)
        enterPin(screen, "12345")
        assertTrue(pinDialogs(screen).isEmpty())

        controller.pause().stop()
        idleFor(1_000)
        controller.restart().resume()
        idle()
        // Cancelling the prompt does not unlock the app; it starts the home screen through
        // ACTION_MAIN with CATEGORY_HOME.
        pinDialogs(screen).single().requireView().findViewById<View>(R.id.tv_cancel_pin_lock).performClick()
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }
}
