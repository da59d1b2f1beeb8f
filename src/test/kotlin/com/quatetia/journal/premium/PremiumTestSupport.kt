package com.quatetia.journal.premium

import android.view.View
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.fragment.app.FragmentActivity
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.PinLockDialog
import org.junit.After
import org.junit.Before

/**
 * Tests of the premium, reminder, theme and security screens. Room and LiveData do their
 * background work at once on the test thread, so each step's data is there when it returns.
 */
abstract class ScreenTest : AppTest() {

    @Before
    fun instantBackgroundWork() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        override fun isMainThread() = true
    })

    @After
    fun normalBackgroundWork() = ArchTaskExecutor.getInstance().setDelegate(null)

    /** Writes the subscription slot the app's own purchase code writes, ending [days] from now. */
    fun paidFor(days: Int) = PrefManager.setSubscribeDetail(Constants.getIncrementedDaysCurrentDateTimeString(days), "GPA.test-1")

    /** Types [pin] on the PIN dialog the activity shows last and presses OK. */
    fun enterPin(activity: FragmentActivity, pin: String) {
        idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<PinLockDialog>().last()
        val keys = listOf(R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
            R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eight, R.id.tv_nine)
        pin.forEach { dialog.requireView().findViewById<View>(keys[it - '0']).performClick() }
        dialog.requireView().findViewById<View>(R.id.tv_ok_pin_lock).performClick()
        idle()
    }

    fun pinDialogs(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<PinLockDialog>().filter { it.isAdded }
}
