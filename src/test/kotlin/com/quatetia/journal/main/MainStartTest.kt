/*
 * Tests the launch path: SplashActivity asks for permissions on first run and then opens
 * onboarding, and goes straight to MainActivity once a first login is stored. The theme defaults
 * that first run seeds into PrefManager are checked here too. Another test destroys the splash
 * during its delay, so nothing may happen after it is gone. The onboarding test pages through its
 * ViewPager with the next button, and on the last page that button stores the first-login flag and
 * opens the main screen.
 */
package com.quatetia.journal.main

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quatetia.journal.R
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.onBoarding.OnBoardingActivity
import com.quatetia.journal.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainStartTest : MainTestSupport() {

    @Test
    fun firstRunAsksThePermissionsSeedsThemeAndOpensOnBoarding() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The permission request comes after a delay, so the test waits for it before reading it.
        waitFor(10_000) { shadowOf(splash).lastRequestedPermission != null }
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(110, request.requestCode)
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])

        // All six result slots are denied, and first run still goes on to onboarding.
        splash.onRequestPermissionsResult(110, request.requestedPermissions, IntArray(6) { PackageManager.PERMISSION_DENIED })
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("default", PrefManager.getCurrentTheme())
        // Slots 1 to 5 hold colour names, starting with colorPrimary followed by the four circle
        // colours.
        assertEquals(listOf("colorPrimary", "yellowCircle", "redCircle", "greenCircle", "pinkCircle"),
            (1..5).map { PrefManager.getThemeColor("$it") })
        assertTrue(splash.isFinishing)
    }

    @Test
    fun returningUserWithPermissionsGoesStraightToMainBehindTheLock() {
        // With camera already granted and first_time_login stored, the splash skips both the
        // request and onboarding.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        PrefManager.storeInPref("first_time_login", "first_time_login")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor(10_000) { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The lifecycle pref is set to "back_ground" on the way into the main screen.
        assertEquals("back_ground", PrefManager.getLifeCycle())
        assertNull(shadowOf(splash).lastRequestedPermission)
    }

    @Test
    fun splashLeftDuringItsPauseNeitherAsksNorOpensAScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        // Real time is allowed to pass beyond the splash delay before idling, so any delayed work
        // that survived destroy would run and show up.
        Thread.sleep(3_000)
        idle()
        assertNull(shadowOf(splash).lastRequestedPermission)
        assertNull(shadowOf(splash).peekNextStartedActivity())
    }

    @Test
    fun onBoardingPagesWithNextThenStoresFirstLoginAndOpensMain() {
        val onBoarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        val pager = onBoarding.findViewById<ViewPager>(R.id.vp_on_boarding)
        assertEquals(4, onBoarding.findViewById<TabLayout>(R.id.tab_on_boarding).tabCount)
        // Each tap moves one page. The idleFor(1000) lets the page scroll finish before the next
        // tap.
        repeat(3) {
            onBoarding.findViewById<View>(R.id.tv_next_on_boarding).performClick()
            idleFor(1000)
        }
        // Page index 3 is the last of the four tabs, and no screen is opened before it.
        assertEquals(3, pager.currentItem)
        assertNull(shadowOf(onBoarding).peekNextStartedActivity())

        // On the last page the next button stores the flag and leaves onboarding.
        onBoarding.findViewById<View>(R.id.tv_next_on_boarding).performClick()
        assertEquals("first_time_login", PrefManager.sharedPreferences.getString("first_time_login", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(onBoarding).nextStartedActivity.component!!.className)
        assertTrue(onBoarding.isFinishing)
    }
}
