/*
 * Robolectric tests for the settings tab's list, where each row opens a screen, a dialog or a
 * toast. settings() opens the tab and keeps its RecyclerView in rows. rowTitles and tap find rows
 * by their visible text, scrolling each into place first. Rows depend on stored state: a signed-in
 * user changes the first row and adds Log Out.
 */
package com.quatetia.journal.tabs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.quatetia.journal.R
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.aboutTermsPrivacy.DisplayDataByUrlActivity
import com.quatetia.journal.ui.achievements.AchievementsActivity
import com.quatetia.journal.ui.activity.EditActivity
import com.quatetia.journal.ui.backupData.BackupRestoreActivity
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.buyPremium.SubscriptionInfoActivity
import com.quatetia.journal.ui.changeColors.ChangeThemeActivity
import com.quatetia.journal.ui.colorMode.ColorModeActivity
import com.quatetia.journal.ui.exportEntries.ExportEntriesActivity
import com.quatetia.journal.ui.login.LoginActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.note.mood.MoodListActivity
import com.quatetia.journal.ui.noteByDate.NoteByDateActivity
import com.quatetia.journal.ui.onBoarding.OnBoardingActivity
import com.quatetia.journal.ui.reminder.RemindersActivity
import com.quatetia.journal.ui.review.ReviewDialog
import com.quatetia.journal.ui.security.SecurityActivity
import com.quatetia.journal.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

class SettingsTabTest : MainTabTest() {

    /**
     * Set only by settings(), so every test calls it before rowTitles, row or tap.
     */
    private lateinit var rows: RecyclerView

    private fun settings(): MainActivity = startMain().also { rows = it.openTab(R.id.tab_settings).findViewById(R.id.rv_settings) }

    /**
     * Scrolls to each position in turn, so titles of rows that start off-screen are read too.
     */
    private fun rowTitles() = (0 until rows.adapter!!.itemCount).map { row(it).text.toString() }

    private fun row(position: Int): TextView {
        // Scrolling plus idle() gives the position a bound view holder; without it,
        // findViewHolderForAdapterPosition can return null and the !! fails.
        rows.scrollToPosition(position)
        idle()
        return rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.tv_settings)
    }

    private fun tap(title: String) {
        // A title not in the list gives index -1, which has no view holder, so the test fails at
        // the !!. The click goes to the TextView's parent, the row view that handles it.
        row(rowTitles().indexOf(title)).let { (it.parent as View).performClick() }
        idle()
    }

    @Test
    fun eachRowOpensItsScreen() {
        val main = settings()
        // Titles must match exactly, including the two leading spaces of the login row. About,
        // Terms of Use and Privacy Policy all open the same activity.
        val screens = mapOf(
            "  Login with Gmail" to LoginActivity::class.java, "Reminders" to RemindersActivity::class.java,
            "View Achievements" to AchievementsActivity::class.java, "Edit Moods" to MoodListActivity::class.java,
            "Favourite" to NoteByDateActivity::class.java, "Edit Activities" to EditActivity::class.java,
            "Change Color" to ChangeThemeActivity::class.java, "Security" to SecurityActivity::class.java,
            "Export Entries" to ExportEntriesActivity::class.java, "Buy Premium" to BuyPremiumActivity::class.java,
            "Color Mode" to ColorModeActivity::class.java, "Tutorial" to OnBoardingActivity::class.java,
            "About" to DisplayDataByUrlActivity::class.java, "Terms of Use" to DisplayDataByUrlActivity::class.java,
            "Privacy Policy" to DisplayDataByUrlActivity::class.java
        )
        screens.forEach { (title, screen) ->
            tap(title)
            // The row's title is the assertion message, so a failure names the row.
            assertEquals(title, screen.name, nextStarted()!!.component!!.className)
        }
        // Without a signed-in user, Backup & Restore starts nothing and shows a toast instead.
        tap("Backup & Restore")
        assertNull(nextStarted())
        assertEquals("Please Sign In to use Backup & Restore!", ShadowToast.getTextOfLatestToast())
        tap("Rate Us")
        assertTrue(main.supportFragmentManager.fragments.any { it is ReviewDialog })
    }

    @Test
    fun rateUsDoneRecordsTheReviewAndOpensTheStoreListing() {
        val main = settings()
        tap("Rate Us")
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<ReviewDialog>().single()
        // Done in the review dialog records the review in PrefManager and opens the store listing
        // by market URI.
        dialog.requireView().findViewById<View>(R.id.btn_review_done).performClick()
        assertTrue(PrefManager.getReviewDone())
        assertEquals(Uri.parse("market://details?id=com.quatetia.journal"), nextStarted()!!.data)
    }

    @Test
    fun rateUsDialogShownWhenTheScreenIsRecreatedStillWorks() {
        settings().also { tap("Rate Us") }.recreate()
        idle()
        // After recreate the test holds the old instance, so the new MainActivity is found as the
        // only resumed activity.
        val main = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as MainActivity
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<ReviewDialog>().single()
        dialog.requireView().findViewById<View>(R.id.btn_review_done).performClick()
        assertEquals(Uri.parse("market://details?id=com.quatetia.journal"), nextStarted()!!.data)
    }

    @Test
    fun buyPremiumPromotesAStillValidBackupSubscription() {
        // Three dates in Constants.dateFormat: yesterday, in 20 days and in 300 days. Only the
        // main subscription has run out.
        val (expired, second, third) = listOf(-1, 20, 300)
            .map { Constants.dateFormat.format(Calendar.getInstance().apply { add(Calendar.DATE, it) }.time) }
        PrefManager.setSubscribeDetail(expired, "expired")
        PrefManager.setSecondaryPackageTimeAndOrderId(second, "second")
        PrefManager.setTernaryPackageTime(third, "third")
        settings()
        // Opening Buy Premium with an expired main subscription moves each still-valid backup up
        // one place and leaves the third slot empty. The screen is then SubscriptionInfoActivity.
        tap("Buy Premium")
        assertEquals(SubscriptionInfoActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals(listOf(second, "second"), listOf(PrefManager.getDefaultPurchaseTime(), PrefManager.getSubOrderId()))
        // The third package's order id, "third", becomes the secondary order id.
        assertEquals(listOf(third, "third"), listOf(PrefManager.getSecondaryPackageTime(), PrefManager.getSecondaryPackageOrderId()))
        assertEquals("", PrefManager.getTernaryPackageTime())
    }

    @Test
    fun signedInUserCanBackUpAndLogOut() {
        PrefManager.putFirebaseUserId("user-1")
        PrefManager.putFirebaseUserEmail("user@example.com")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network is made to report Wi-Fi, so the sign-in path sees a connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        settings()
        // When signed in, the first row shows the email with the same two leading spaces the login
        // row uses.
        assertEquals("  user@example.com", rowTitles().first())
        tap("Backup & Restore")
        assertEquals(BackupRestoreActivity::class.java.name, nextStarted()!!.component!!.className)

        tap("Log Out")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("~", PrefManager.getLoggedInUserId())
        assertEquals("  Login with Gmail", rowTitles().first())
        assertTrue("Log Out" !in rowTitles())
    }
}
