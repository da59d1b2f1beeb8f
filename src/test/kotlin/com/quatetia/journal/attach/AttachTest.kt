package com.quatetia.journal.attach

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.note.AddNoteBottomSheetFragment
import com.quatetia.journal.ui.note.NoteActivity
import com.quatetia.journal.utils.NoteListDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog

/** Helpers for the attachment screens: open a note, use its add sheet, pass results back. */
abstract class AttachTest : AppTest() {
    /** A stored subscription that has not run out (set by the tests alone). */
    fun paid() = PrefManager.setSubscribeDetail("2099-01-01 00:00:00", "test-order")

    fun openNote(): NoteActivity {
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO
        )
        val intent = Intent(app, NoteActivity::class.java)
            .putExtra(NoteActivity.EXTRA_NOTE, Note(title = "Trip", noteDetail = arrayListOf()))
        return open(NoteActivity::class.java, intent)
    }

    /** Taps a row of the note's add sheet; returns the screen the note started for a result, if any. */
    fun fromSheet(note: NoteActivity, rowId: Int): IntentForResult? {
        while (shadowOf(note).nextStartedActivityForResult != null) Unit
        note.findViewById<View>(R.id.float_note).performClick()
        idle()
        val sheet = note.supportFragmentManager.fragments.filterIsInstance<AddNoteBottomSheetFragment>().last()
        sheet.requireView().findViewById<View>(rowId).performClick()
        idle()
        return shadowOf(note).nextStartedActivityForResult
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /** Hands a finished screen's answer back to the activity that started it. */
    fun answer(caller: Activity, started: IntentForResult, screen: Activity) {
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /** The text views [textId] of every row of a list, laid out in full. */
    fun rows(list: RecyclerView, textId: Int): List<TextView> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(textId) }
    }

    fun texts(list: RecyclerView, textId: Int) = rows(list, textId).map { it.text.toString() }

    fun row(list: RecyclerView, textId: Int, text: String) = rows(list, textId).first { it.text.toString() == text }


    /** Taps an option (edit or delete) of the long-press dialog a list screen shows. */
    fun longPressOption(screen: FragmentActivity, optionId: Int) {
        idle()
        screen.supportFragmentManager.fragments.filterIsInstance<NoteListDialog>().last()
            .requireView().findViewById<View>(optionId).performClick()
        idle()
    }

    fun confirmAlert() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The first column of a query on the app's database. */
    fun column(sql: String): List<String?> =
        AppDatabase.getDataBase(app).query(sql, null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
}
