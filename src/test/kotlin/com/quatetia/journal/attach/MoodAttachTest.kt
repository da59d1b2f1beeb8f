/*
 * Tests the note's mood attachment and the mood screens. This covers picking a mood from
 * MoodListActivity, how a mood row's icon is drawn, the premium gate on custom moods, and adding,
 * editing, deleting and name-checking custom moods through AddNewMoodActivity. Stored rows are
 * read back with AttachTest.column, and lists are polled with waitFor because their rows come from
 * the database in the background.
 */
package com.quatetia.journal.attach

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.NoteActivity
import com.quatetia.journal.ui.note.mood.AddNewMoodActivity
import com.quatetia.journal.ui.note.mood.MoodListActivity
import com.quatetia.journal.utils.NoteListDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MoodAttachTest : AttachTest() {
    private fun openMoods() = open(MoodListActivity::class.java, Intent(app, MoodListActivity::class.java))

    /**
     * Stores one editable custom mood, Calm, straight through the DAO, with the same values the
     * add screen saves for the name Calm, icon img_m13 and the green circle colour.
     */
    private fun storeCalm() = runBlocking {
        AppDatabase.getDataBase(app).moodDao().addMood(
            Mood(moodName = "Calm", moodIconName = "img_m13", moodIconColor = R.color.greenCircle, moodPoint = 19, typeName = "sad", isEdit = true)
        )
    }

    @Test
    fun `a picked mood becomes the note's mood row and title icon`() {
        // There is no paid() here, so picking from the mood list is expected to work without
        // premium.
        val note = openNote()
        val started = fromSheet(note, R.id.img_mood)!!
        assertEquals(190, started.requestCode)
        val moods = open(MoodListActivity::class.java, started.intent)
        val list = moods.findViewById<RecyclerView>(R.id.rv_mood_list)
        waitFor { "Sad" in texts(list, R.id.tv_custom_mood) }
        row(list, R.id.tv_custom_mood, "Sad").performClick()
        // Tapping a mood finishes the list at once, and answer() then passes its result to the
        // note.
        assertTrue(moods.isFinishing)
        answer(note, started, moods)
        assertEquals(listOf("Sad"), texts(note.findViewById(R.id.rv_note_activity), R.id.tv_mood))
        // The picked mood also puts a left drawable on the note's title.
        assertNotNull(note.findViewById<TextView>(R.id.toolbar_note_title).compoundDrawables[0])
    }

    @Test
    fun `a mood without a colour keeps its own colour beside the white title icon`() {
        // A note is built directly, holding a mood detail that has no icon colour set.
        val mood = NoteDetail(type = 7, moodName = "Sad", moodIconName = "sad")
        val intent = Intent(app, NoteActivity::class.java)
            .putExtra(NoteActivity.EXTRA_NOTE, Note(title = "Trip", noteDetail = arrayListOf(NoteDetail(type = 2, content = ""), mood)))
        val icon = rows(open(NoteActivity::class.java, intent).findViewById(R.id.rv_note_activity), R.id.tv_mood).single().compoundDrawables[0]
        // The icon is drawn at its own bounds into a bitmap; its centre pixel must not be white,
        // so the row's icon is not painted white the way the title's is.
        val shown = Bitmap.createBitmap(icon.bounds.width(), icon.bounds.height(), Bitmap.Config.ARGB_8888)
        icon.draw(Canvas(shown))
        assertNotEquals(Color.WHITE, shown.getPixel(shown.width / 2, shown.height / 2))
    }

    @Test
    fun `custom moods wait behind premium`() {
        val moods = openMoods()
        moods.findViewById<View>(R.id.float_add_mood).performClick()
        // Without paid(), the add button starts BuyPremiumActivity.
        assertEquals(BuyPremiumActivity::class.java.name, shadowOf(moods).nextStartedActivity.component!!.className)
    }

    @Test
    fun `a new custom mood is saved and listed`() {
        paid()
        val moods = openMoods()
        moods.findViewById<View>(R.id.float_add_mood).performClick()
        val started = shadowOf(moods).nextStartedActivityForResult
        val add = open(AddNewMoodActivity::class.java, started.intent)
        // The spaces around Calm are expected to be trimmed before saving, as the stored name
        // shows.
        add.findViewById<EditText>(R.id.et_add_mood).setText(" Calm ")
        add.findViewById<View>(R.id.img_m13).performClick()
        add.findViewById<View>(R.id.img_green_circle).performClick()
        add.findViewById<View>(R.id.base_toolbar_done).performClick()
        answer(moods, started, add)
        waitFor {
            // The expected row holds the trimmed name, the icon name, the colour's resource id as
            // a number, point 19 and type sad, even though the test chose only an icon and a
            // colour.
            column("select moodName || ',' || moodIconName || ',' || moodIconColor || ',' || moodPoint || ',' || typeName from mood") ==
                listOf("Calm,img_m13,${R.color.greenCircle},19,sad")
        }
        // A freshly opened list must show Calm, so the mood was stored and not only held by the
        // earlier screen.
        val reopened = openMoods().findViewById<RecyclerView>(R.id.rv_mood_list)
        waitFor { "Calm" in texts(reopened, R.id.tv_custom_mood) }
    }

    @Test
    fun `long press edits or deletes a custom mood`() {
        storeCalm()
        val moods = openMoods()
        val list = moods.findViewById<RecyclerView>(R.id.rv_mood_list)
        waitFor { "Calm" in texts(list, R.id.tv_custom_mood) }
        // A long press on Happy gets no edit or delete dialog, while the stored Calm does.
        row(list, R.id.tv_custom_mood, "Happy").performLongClick()
        idle()
        assertTrue(moods.supportFragmentManager.fragments.none { it is NoteListDialog })
        row(list, R.id.tv_custom_mood, "Calm").performLongClick()
        longPressOption(moods, R.id.img_edit_note_list)
        val started = shadowOf(moods).nextStartedActivityForResult
        val edit = open(AddNewMoodActivity::class.java, started.intent)
        assertEquals("Calm", edit.findViewById<EditText>(R.id.et_add_mood).text.toString())
        edit.findViewById<EditText>(R.id.et_add_mood).setText("Serene")
        edit.findViewById<View>(R.id.base_toolbar_done).performClick()
        answer(moods, started, edit)
        waitFor { "Serene" in texts(list, R.id.tv_custom_mood) }
        // Renaming keeps the icon and the type and leaves a single row.
        assertEquals(listOf("Serene,img_m13,sad"), column("select moodName || ',' || moodIconName || ',' || typeName from mood"))

        row(list, R.id.tv_custom_mood, "Serene").performLongClick()
        longPressOption(moods, R.id.img_delete_note_list)
        confirmAlert()
        // Deleting requires both the table and the list to drop Serene.
        waitFor { column("select moodName from mood").isEmpty() && "Serene" !in texts(list, R.id.tv_custom_mood) }
    }

    @Test
    fun `a custom mood needs a name of its own`() {
        storeCalm()
        val add = open(AddNewMoodActivity::class.java, Intent(app, AddNewMoodActivity::class.java))
        val done = add.findViewById<View>(R.id.base_toolbar_done)
        add.findViewById<EditText>(R.id.et_add_mood).setText("  ")
        done.performClick()
        assertEquals("Please add mood name.", ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.et_add_mood).setText("Calm")
        // moodList is the add screen's private list, read by reflection; the duplicate check is
        // tested only once that list has loaded, since it fills in the background.
        val stored = AddNewMoodActivity::class.java.getDeclaredField("moodList").apply { isAccessible = true }
        waitFor { (stored.get(add) as List<*>).isNotEmpty() }
        done.performClick()
        // A name that is already stored is refused with a toast, and the screen stays open.
        assertEquals("This mood name is already added.", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
    }
}
