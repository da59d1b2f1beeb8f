/*
 * Robolectric tests for the achievements screen, reached from the stats tab's view-all link, and
 * for the dialog that explains one achievement. Notes are seeded with addMoodNote. The earned list
 * and the full list are checked by adapter size, and the dialog is found as an AchievementsDialog
 * fragment.
 */
package com.quatetia.journal.tabs

import android.content.ContextWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.ui.achievements.AchievementsActivity
import com.quatetia.journal.utils.AchievementsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import java.util.Date

class AchievementsTest : MainTabTest() {

    @Test
    fun hatTrickIsEarnedAndViewAllExplainsIt() {
        // Three happy notes dated now are expected to earn exactly one achievement. Its dialog
        // shows the hat_discription text.
        repeat(3) { addMoodNote(Date(), "happy", 25) }
        startMain().openTab(R.id.tab_stats).findViewById<View>(R.id.tv_view_all).performClick()
        val intent = nextStarted()!!
        assertEquals(AchievementsActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(AchievementsActivity::class.java, intent).setup().get()
        idle()
        val earned = screen.findViewById<RecyclerView>(R.id.rv_earn_achievements)
        assertEquals(1, earned.adapter!!.itemCount)
        // The full list holds six achievements whatever has been earned.
        assertEquals(6, screen.findViewById<RecyclerView>(R.id.rv_achievements).adapter!!.itemCount)

        earned.getChildAt(0).findViewById<View>(R.id.tv_item_achievements).performClick()
        idle()
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<AchievementsDialog>().single()
        assertEquals(screen.getString(R.string.hat_discription), dialog.requireView().findViewById<TextView>(R.id.tv_achieve_two).text)
        // The dialog's close text dismisses it, so the fragment is no longer added.
        dialog.requireView().findViewById<View>(R.id.tv_achieve_click).performClick()
        idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun achievementOpenWhileTheScreenTurnsIsBuiltOnTheNewScreen() {
        val controller = Robolectric.buildActivity(AchievementsActivity::class.java).setup()
        idle()
        // The first achievement of the full list is opened before any notes exist, then the screen
        // is recreated. The dialog must come back attached to the new activity.
        controller.get().findViewById<RecyclerView>(R.id.rv_achievements).getChildAt(0)
            .findViewById<View>(R.id.tv_item_achievements).performClick()
        idle()
        controller.recreate()
        idle()
        val dialog = controller.get().supportFragmentManager.fragments.filterIsInstance<AchievementsDialog>().single()
        assertSame(controller.get(), (dialog.requireDialog().context as ContextWrapper).baseContext)
    }
}
