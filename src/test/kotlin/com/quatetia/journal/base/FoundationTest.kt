/*
 * Checks app-wide pieces under Robolectric. These are Room storage of a note with its detail
 * items, the hand-over between the three stored subscription slots, and date expiry and renewal
 * maths. Also covered are the reminder channel, the background marking, theme values read from
 * preferences, the alert and loading overlay, and the PIN, title and custom-image helpers. Most
 * tests call these members on a freshly built sync screen from screen(), so preferences set
 * beforehand are read during its setup.
 */
package com.quatetia.journal.base

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.syncFetchNotes.SyncFetchNotesActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.PinLockDialog
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.viewModel.NotesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

class FoundationTest : AppTest() {

    /**
     * Each call builds a new, fully set-up activity, so preferences changed before the call are
     * picked up, as the theme test relies on.
     */
    private fun screen() = Robolectric.buildActivity(SyncFetchNotesActivity::class.java).setup().get()

    /**
     * Gives the stored timestamp string for now shifted by days, the form the subscription
     * preferences hold.
     */
    private fun daysFromNow(days: Int) = Constants.getIncrementedDaysCurrentDateTimeString(days)

    @Test
    fun noteWithItsItemsIsStoredAndReadBack() {
        val viewModel = NotesViewModel(app)
        val details = arrayListOf(NoteDetail(type = 1, content = "<b>Hello</b>"), NoteDetail(type = 7, moodName = "happy"))
        viewModel.addNote(Note(title = "Day one", noteDetail = details))
        val allNotes = viewModel.getAllNotes()
        // Polls until the note shows up instead of reading once right after addNote.
        waitFor { allNotes.await().isNotEmpty() }
        val note = allNotes.await().single()
        assertEquals("Day one", note.title)
        // The items come back in insertion order, each keeping its type and the field set for it.
        assertEquals(listOf(1, 7), note.noteDetail!!.map { it.type })
        assertEquals("<b>Hello</b>", note.noteDetail!![0].content)
        assertEquals("happy", note.noteDetail!![1].moodName)
    }

    @Test
    fun expiredDefaultSubscriptionHandsOverToTheNextValidSlot() {
        val activity = screen()
        // secondary still valid: it becomes the default, ternary becomes secondary
        PrefManager.setSubscribeDetail(daysFromNow(-1), "order-1")
        PrefManager.setSecondaryPackageTimeAndOrderId(daysFromNow(20), "order-2")
        PrefManager.setTernaryPackageTime(daysFromNow(40), "order-3")
        // With the default one day past, the valid 20-day secondary's order-2 becomes the default
        // and the 40-day ternary moves up.
        activity.updatePurchasesInPref()
        assertEquals("order-2", PrefManager.getSubOrderId())
        // Only the first ten characters are compared, because the moved string is checked against
        // a fresh daysFromNow(40).
        assertEquals(daysFromNow(40).take(10), PrefManager.getSecondaryPackageTime().take(10))
        assertEquals("order-3", PrefManager.getSecondaryPackageOrderId())
        assertEquals("", PrefManager.getTernaryPackageTime())

        // secondary expired too: ternary becomes the default, both later slots are emptied
        PrefManager.setSubscribeDetail(daysFromNow(-2), "order-1")
        PrefManager.setSecondaryPackageTimeAndOrderId(daysFromNow(-1), "order-2")
        PrefManager.setTernaryPackageTime(daysFromNow(10), "order-3")
        // One call is enough to skip both expired slots and promote the 10-day ternary.
        activity.updatePurchasesInPref()
        assertEquals("order-3", PrefManager.getSubOrderId())
        assertEquals("", PrefManager.getSecondaryPackageTime())
        assertEquals("", PrefManager.getTernaryPackageTime())

        // a default still valid is left alone
        PrefManager.setSubscribeDetail(daysFromNow(3), "order-9")
        activity.updatePurchasesInPref()
        assertEquals("order-9", PrefManager.getSubOrderId())
    }

    @Test
    fun expiryIsStrictlyBeforeNowAndRenewalStepsPastIt() {
        // compareDate is true only for a time already past: yesterday counts as expired, tomorrow
        // does not.
        assertTrue(Constants.compareDate(daysFromNow(-1)))
        assertFalse(Constants.compareDate(daysFromNow(1)))
        // ten days ago, renewed weekly: two steps land four days ahead
        val renewed = Constants.compareAndCalculateDate(daysFromNow(-10), 7)
        // The renewed date must not count as expired: -10 + 7 = -3 is still past, and -3 + 7 = 4
        // is not, so stepping stops there.
        assertFalse(Constants.compareDate(renewed))
        assertEquals(daysFromNow(4).take(10), renewed!!.take(10))
    }

    @Test
    fun appMakesTheReminderChannelAndMarksGoingToBackground() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel exists before any screen is built, so the app creates it on start.
        assertEquals("Journal", manager.getNotificationChannel("journal").name)

        val controller = Robolectric.buildActivity(SyncFetchNotesActivity::class.java).setup()
        // Setting fore_ground first shows that the later back_ground comes from the stop and not
        // from a leftover value.
        PrefManager.setLifeCycle("fore_ground")
        controller.pause().stop()
        // ProcessLifecycleOwner reports the stop only after a short delay once the last activity
        // stops, so the clock is advanced a full second.
        idleFor(1000)
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState < Lifecycle.State.STARTED)
        assertEquals("back_ground", PrefManager.getLifeCycle())
    }

    @Test
    fun screensTakeTheStoredColourModeThemeAndPalette() {
        PrefManager.setColorValue("dark")
        // The stored mode is read into themeType when the screen is set up.
        assertEquals("dark", screen().themeType)

        PrefManager.setColorValue("light")
        PrefManager.setCurrentTheme("orange")
        PrefManager.setThemeColor("1", "skyBlue")
        PrefManager.setThemeColor("2", "dullRed")
        val light = screen()
        assertEquals("light", light.themeType)
        // The stored theme name orange resolves to the orange colour resource id.
        assertEquals(R.color.orange, light.currentColor)
        // slot "1" fills colorFive and slot "2" colorOne; empty slots keep their defaults
        assertEquals(R.color.skyBlue, light.colorFive)
        assertEquals(R.color.dullRed, light.colorOne)
        assertEquals(R.color.redCircle, light.colorTwo)
        assertEquals("pinkCircle", light.colorFourName)
    }

    @Test
    fun alertRunsTheScreensHandlerThenTheListenerAndLoadingCoversTheScreen() {
        val activity = screen()
        var positive = 0
        // The listener counts positive clicks, so the test can prove it ran exactly once.
        activity.alert("Delete", "Sure?", object : AlertDialogListener {
            override fun onPositiveClick() { positive++ }
            override fun onNegativeClick() {}
        })
        // The alert is an AppCompat dialog, so its title view sits under the AppCompat id.
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Delete", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets work queued by the click run before counting.
        idle()
        assertEquals(1, positive)
        // The positive click also dismisses the dialog.
        assertFalse(dialog.isShowing)

        activity.showLoading()
        // showLoading makes the base frame visible, and hideLoading sets it to GONE rather than
        // INVISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frameLayout_base).visibility)
        activity.hideLoading()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frameLayout_base).visibility)
    }

    @Test
    fun pinDialogTakesExactlyFiveDigits() {
        val activity = screen()
        var entered: String? = null
        val dialog = PinLockDialog(activity, object : PinLockDialog.PinLockListener {
            override fun onOkDialogClick(pinValue: String) { entered = pinValue }
            override fun onCanceldDialogClick() {}
        }, 1)
        dialog.show(activity.supportFragmentManager, "pin")
        idle()
        // Each press is followed by idle, so the dialog's handling and any toast land before the
        // next press.
        fun press(id: Int) { dialog.requireView().findViewById<View>(id).performClick(); idle() }
        listOf(R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four).forEach { press(it) }
        press(R.id.tv_ok_pin_lock)
        // Four digits are refused: the listener is not called and a toast asks for five.
        assertEquals(null, entered)
        assertEquals("Please enter 5 digits.", ShadowToast.getTextOfLatestToast())
        // After 1234, a 9 is typed and then deleted, 5 completes five digits, and 6 is dropped
        // because the entry is full, so OK sends 12345.
        listOf(R.id.tv_nine, R.id.tv_delete, R.id.tv_five, R.id.tv_six).forEach { press(it) }
        press(R.id.tv_ok_pin_lock)
        assertEquals("12345", entered)
    }

    @Test
    fun titleDialogDropsCharactersCloudKeysReject() {
        val activity = screen()
        var saved: String? = null
        val dialog = NoteTitleDialog(0, object : NoteTitleDialog.OnOKClickListener {
            override fun onOkClick(name: String, dialogType: Int) { saved = name }
            override fun onCancelClick() {}
        })
        dialog.show(activity.supportFragmentManager, "title")
        idle()
        val box = dialog.requireView().findViewById<EditText>(R.id.et_dialog_box)
        "My.day#1".forEach { box.text.append(it.toString()) }
        // '.' and '#' are removed as they arrive, leaving Myday1, which is also what Save hands to
        // the listener.
        assertEquals("Myday1", box.text.toString())
        dialog.requireView().findViewById<TextView>(R.id.tv_save).performClick()
        assertEquals("Myday1", saved)
    }

    @Test
    fun customImageIsSavedUnderItsNoteTitle() {
        val source = File(app.cacheDir, "picked.png")
        // Writes a real 8x8 PNG, so the helper has decodable image data to read.
        FileOutputStream(source).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val saved = File(FilesHelper.createAndSaveCustomImageFromUri("Trip", Uri.fromFile(source))!!.path!!)
        // The saved name is the note title, a '>' and a .jpg suffix, and the file has content.
        assertTrue(saved.name.startsWith("Trip>") && saved.name.endsWith(".jpg") && saved.length() > 0)
        FilesHelper.createAndSaveCustomImageFromUri("Other", Uri.fromFile(source))
        // Given a list holding only a Trip note, only Trip's image is returned and the Other image
        // is left out.
        assertEquals(listOf(saved), FilesHelper.getCustomImagesFiles(arrayListOf(Note(title = "Trip"))))
    }
}
