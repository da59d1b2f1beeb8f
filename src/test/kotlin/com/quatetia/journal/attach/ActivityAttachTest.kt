/*
 * Follows the note's activity attachment from the add sheet through EditActivity and
 * AddNewActivity, using AttachTest's helpers to pass results back and to read list rows and the
 * activity table. Without paid(), the sheet row opens BuyPremiumActivity. With it, a picked
 * activity becomes the note's row, and the list screen adds, renames and deletes activities by
 * long press.
 */
package com.quatetia.journal.attach

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.ui.activity.EditActivity
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.activity.AddNewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ActivityAttachTest : AttachTest() {
    @Test
    fun `activities wait behind premium on the note`() {
        // fromSheet returns the screen started for a result; the premium screen is expected here,
        // so the !! fails the test if nothing was started.
        val started = fromSheet(openNote(), R.id.img_activity)!!
        assertEquals(BuyPremiumActivity::class.java.name, started.intent.component!!.className)
    }

    @Test
    fun `a picked activity becomes the note's activity row`() {
        paid()
        val note = openNote()
        val started = fromSheet(note, R.id.img_activity)!!
        assertEquals(180, started.requestCode)
        val screen = open(EditActivity::class.java, started.intent)
        val list = screen.findViewById<RecyclerView>(R.id.rv_edit_activity)
        // The list is filled from the database in the background, so the test polls until Reading
        // is among the laid-out rows.
        waitFor { "Reading" in texts(list, R.id.tv_edit_activity) }
        row(list, R.id.tv_edit_activity, "Reading").performClick()
        answer(note, started, screen)
        val shown = rows(note.findViewById(R.id.rv_note_activity), R.id.tv_activity).single()
        assertEquals("Reading", shown.text.toString())
        // compoundDrawables[0] is the left drawable, and the shadow records the resource it was
        // created from.
        assertEquals(R.drawable.ic_reading, shadowOf(shown.compoundDrawables[0]).createdFromResId)
    }

    @Test
    fun `a new activity is saved, then edited or deleted by long press`() {
        val screen = open(EditActivity::class.java, Intent(app, EditActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.rv_edit_activity)
        // Here the toolbar's done button starts AddNewActivity for a result.
        screen.findViewById<View>(R.id.base_toolbar_done).performClick()
        val started = shadowOf(screen).nextStartedActivityForResult
        val add = open(AddNewActivity::class.java, started.intent)
        add.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertEquals("Please add activity name.", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        add.findViewById<EditText>(R.id.et_activity_name).setText("Yoga")
        add.findViewById<View>(R.id.img_yin_yang).performClick()
        add.findViewById<View>(R.id.base_toolbar_done).performClick()
        answer(screen, started, add)
        waitFor { "Yoga" in texts(list, R.id.tv_edit_activity) }
        // The row stores the name and the chosen icon as a resource name: tapping img_yin_yang
        // gives ic_yin_yang_color.
        assertEquals(listOf("Yoga,ic_yin_yang_color"), column("select activityName || ',' || activityIcon from activity"))
        val yoga = row(list, R.id.tv_edit_activity, "Yoga")
        assertEquals(R.drawable.ic_yin_yang_color, shadowOf(yoga.compoundDrawables[0]).createdFromResId)

        yoga.performLongClick()
        longPressOption(screen, R.id.img_edit_note_list)
        val editing = shadowOf(screen).nextStartedActivityForResult
        val edit = open(AddNewActivity::class.java, editing.intent)
        assertEquals("Yoga", edit.findViewById<EditText>(R.id.et_activity_name).text.toString())
        edit.findViewById<EditText>(R.id.et_activity_name).setText("Morning yoga")
        edit.findViewById<View>(R.id.base_toolbar_done).performClick()
        answer(screen, editing, edit)
        waitFor { "Morning yoga" in texts(list, R.id.tv_edit_activity) }
        // Renaming keeps the icon and leaves a single row.
        assertEquals(listOf("Morning yoga,ic_yin_yang_color"), column("select activityName || ',' || activityIcon from activity"))

        row(list, R.id.tv_edit_activity, "Morning yoga").performLongClick()
        longPressOption(screen, R.id.img_delete_note_list)
        confirmAlert()
        // Both the table and the list must drop the row; waitFor polls because Room answers from
        // background threads.
        waitFor { column("select activityName from activity").isEmpty() && "Morning yoga" !in texts(list, R.id.tv_edit_activity) }
    }
}
