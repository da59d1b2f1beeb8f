/*
 * Robolectric tests that drive the reminder list and add screens and check the outcome in three
 * places: Room rows read back through the reminder DAO, alarms recorded by the AlarmManager
 * shadow, and notifications recorded by the NotificationManager shadow. Most tests seed a row with
 * storedReminder, open RemindersActivity, then act on a row found through row(). The add screen's
 * result is handed back to the list with receiveResult, because Robolectric does not pass results
 * between the two activities by itself. saved() is called after each step to see what the database
 * now holds.
 */
package com.quatetia.journal.reminder

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Reminder
import com.quatetia.journal.premium.ScreenTest
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.reminder.AddReminderActivity
import com.quatetia.journal.ui.reminder.RemindersActivity
import com.quatetia.journal.utils.Constants
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Date

class ReminderTest : ScreenTest() {

    /**
     * A getter rather than a stored value, so each use asks AppDatabase for the database again
     * instead of holding one from an earlier moment.
     */
    private val dao get() = AppDatabase.getDataBase(app).reminderDao()
    /**
     * Also a getter, so each read of scheduledAlarms reflects the alarms as they are at that
     * moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Reads the DAO's LiveData without a lifecycle owner. It only works if the LiveData hands its
     * current value to the observer inside observeForever; if it does not, rows stays null and the
     * !! fails the test.
     */
    private fun saved(): List<Reminder> {
        var rows: List<Reminder>? = null
        val live = dao.getAllReminders()
        val observer = Observer<List<Reminder>> { rows = it }
        live.observeForever(observer)
        // The observer is removed at once so it does not keep receiving updates and piling up over
        // later calls.
        live.removeObserver(observer)
        return rows!!
    }

    /** A reminder as the screen saves it, due tomorrow at 08:15. */
    private fun storedReminder(description: String): Reminder {
        // Milliseconds are left as they are, but Date.toString prints only down to seconds. The
        // stored date string therefore reads 08:15:00 tomorrow, and parsing it back gives a
        // whole-minute time.
        val due = Calendar.getInstance().apply {
            add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 15); set(Calendar.SECOND, 0)
        }
        // Status false means the row starts with its switch off, so no alarm exists until a test
        // turns it on.
        runBlocking { dao.addReminder(Reminder(null, "08:15 AM", due.time.toString(), description, false)) }
        // Returns the row as read back from the DAO rather than the object that was built, so
        // callers get what the database holds.
        return saved().last()
    }

    /**
     * With a null intent the add screen starts plain; passing the list's request intent starts it
     * the way the list would.
     */
    private fun openAdd(intent: android.content.Intent? = null) =
        Robolectric.buildActivity(AddReminderActivity::class.java, intent).setup().get()

    /**
     * Tapping the time field opens a TimePickerDialog; the helper sets it and confirms with the
     * positive button, as a user would.
     */
    private fun pickTime(screen: AddReminderActivity, hour: Int, minute: Int) {
        screen.findViewById<View>(R.id.et_add_time_reminder).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * idle() first lets the RecyclerView bind and lay out. findViewHolderForAdapterPosition
     * returns null for a row with no holder, and the !! then fails the test.
     */
    private fun row(screen: RemindersActivity, position: Int): View {
        idle()
        return screen.findViewById<RecyclerView>(R.id.rv_reminders).findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun reminderAddedThroughTheScreenIsSaved() {
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        // With no reminders, the empty-state image is what starts the add screen, and it starts it
        // for a result.
        list.findViewById<View>(R.id.img_no_notes_by_date).performClick()
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(AddReminderActivity::class.java.name, request.intent.component?.className)

        val add = openAdd(request.intent)
        // 21:05 is expected to come back as "09:05 PM" in 12-hour form. The description keeps only
        // its inner text: "  Write the day " is expected to be saved as "Write the day".
        pickTime(add, 21, 5)
        add.findViewById<EditText>(R.id.et_add_description_reminder).setText("  Write the day ")
        add.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertTrue(add.isFinishing)
        // The add screen's result intent is delivered to the list by hand, and the list is what
        // stores the reminder.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        idle()

        val reminder = saved().single()
        assertEquals("09:05 PM", reminder.time)
        assertEquals("Write the day", reminder.description)
        assertEquals(false, reminder.status)
        // The stored date string parses with Constants.format and keeps the picked hour, 21.
        assertEquals(21, Calendar.getInstance().apply { time = Constants.format.parse(reminder.date) }[Calendar.HOUR_OF_DAY])
        assertEquals(1, list.findViewById<RecyclerView>(R.id.rv_reminders).adapter!!.itemCount)
    }

    @Test
    fun addScreenRefusesNoTimeAndDuplicates() {
        val add = openAdd()
        add.findViewById<View>(R.id.et_add_time_reminder).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).cancel()
        idle()
        add.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertEquals("Please enter time first.", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)

        // The second attempt uses the same 08:15 and "Walk" as the stored row, which the screen
        // must reject as a duplicate.
        storedReminder("Walk")
        val again = openAdd()
        pickTime(again, 8, 15)
        again.findViewById<EditText>(R.id.et_add_description_reminder).setText("Walk")
        again.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertEquals("Duplicate! Please add another reminder.", ShadowToast.getTextOfLatestToast())
        assertFalse(again.isFinishing)
    }

    @Test
    fun addFromTheEmptyListAfterEditingAndDeletingTheRowInsertsIt() {
        storedReminder("Walk")
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        // Tapping the row opens it for editing, but no result is returned. The long press and its
        // confirm then delete the row, so the later result from the empty-state image must insert
        // a new row rather than update the deleted one.
        row(list, 0).performClick()
        row(list, 0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        list.findViewById<View>(R.id.img_no_notes_by_date).performClick()
        val request = shadowOf(list).nextStartedActivityForResult
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("set_reminder", Reminder(null, "09:05 PM", Date().toString(), "Read", true)))
        idle()
        assertEquals("Read", saved().single().description)
    }

    @Test
    fun secondReminderNeedsPremium() {
        storedReminder("Walk")
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        // With one reminder already stored and no purchase, the toolbar Done sends the user to
        // BuyPremiumActivity instead of the add screen.
        list.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertEquals(BuyPremiumActivity::class.java.name, shadowOf(list).nextStartedActivity.component?.className)

        // After paidFor(5), the same button opens the add screen for a result.
        paidFor(5)
        list.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertEquals(AddReminderActivity::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun switchSchedulesDailyAlarmThatPostsTheNotificationAndOffCancelsIt() {
        val reminder = storedReminder("Drink water")
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        // Turning the switch on must persist status true and schedule exactly one repeating alarm.
        row(list, 0).findViewById<View>(R.id.sw_reminders).performClick()

        assertEquals(true, saved().single().status)
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time is the stored date string parsed with Constants.format, so the alarm
        // fires at the saved moment, not at a time rebuilt from "08:15 AM".
        assertEquals(Constants.format.parse(reminder.date).time, alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)

        // Sending the alarm's PendingIntent by hand stands for the alarm firing; idle() lets the
        // receiving code post the notification.
        alarm.operation!!.send()
        idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Drink water", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("journal", posted.channelId)
        // The notification's tap intent opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

        // Turning the switch off must clear both the stored status and the alarm.
        row(list, 0).findViewById<View>(R.id.sw_reminders).performClick()
        assertEquals(false, saved().single().status)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun switchOnAfterTheStoredTimePassedSchedulesTheNextDay() {
        // A moment 23 hours ago, cut down to a whole minute so it survives the round trip through
        // Date.toString, which keeps only seconds. For example, if now is 10:30:45.123, passed is
        // 11:30:00.000 yesterday and the expected trigger is 11:30:00.000 today.
        val passed = (System.currentTimeMillis() - AlarmManager.INTERVAL_DAY + AlarmManager.INTERVAL_HOUR) / 60_000 * 60_000
        runBlocking { dao.addReminder(Reminder(null, "08:15 AM", Date(passed).toString(), "Read", false)) }
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        row(list, 0).findViewById<View>(R.id.sw_reminders).performClick()
        // The date has passed, so the alarm is expected exactly one day later. The "08:15 AM" time
        // text plays no part in the trigger.
        assertEquals(passed + AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun backingOutOfTheEditorKeepsTheAlarmAndASavedEditCancelsIt() {
        storedReminder("Drink water")
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        row(list, 0).findViewById<View>(R.id.sw_reminders).performClick()
        row(list, 0).performClick()
        // Backing out returns RESULT_CANCELED with no data, and the switched-on alarm and status
        // must both survive it.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(true, saved().single().status)

        row(list, 0).performClick()
        val edit = shadowOf(list).nextStartedActivityForResult.intent
        // Returning the unchanged reminder from the editor's "reminder_value_data" extra counts as
        // a saved edit. That edit is expected to cancel the alarm and set the status back to
        // false.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK,
            Intent().putExtra("set_reminder", edit.getParcelableExtra<Reminder>("reminder_value_data")))
        idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(false, saved().single().status)
    }

    @Test
    fun longPressDeletesTheReminderAndCancelsItsAlarm() {
        storedReminder("Stretch")
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        row(list, 0).findViewById<View>(R.id.sw_reminders).performClick()
        assertEquals(1, alarms.scheduledAlarms.size)

        // A long press opens a confirmation AlertDialog; its positive button deletes the row and
        // cancels the alarm that was scheduled just before.
        row(list, 0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(saved().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
