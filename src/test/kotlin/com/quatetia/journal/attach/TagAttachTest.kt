/*
 * Drives the tag picker in two tests. The first starts it from a note, picks a listed tag and
 * types a new one, then checks the note's tag row and the stored tag table, and checks that
 * reopening the picker shows both tags selected. The second checks what the picker refuses when
 * nothing is chosen or when the typed name already exists. The helpers wait on row counts, so each
 * row check runs only after the list holds the expected number.
 */
package com.quatetia.journal.attach

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.ui.note.tag.TagActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TagAttachTest : AttachTest() {
    /**
     * Returns the picker's list only after it shows exactly size title rows, so callers never read
     * a half-filled list.
     */
    private fun tagList(tags: TagActivity, size: Int): RecyclerView =
        tags.findViewById<RecyclerView>(R.id.rv_tag_list).also { list ->
            waitFor { texts(list, R.id.tv_tag_title).size == size }
        }

    /** Titles of the rows whose icon shows them selected. */
    private fun selected(list: RecyclerView) = rows(list, R.id.tv_tag_icon)
        .filter { shadowOf(it.compoundDrawables[0]).createdFromResId == R.drawable.ic_tag_accent }
        .map { (it.parent as View).findViewById<android.widget.TextView>(R.id.tv_tag_title).text.toString() }

    @Test
    fun `chosen and typed tags become the note's tag row and come back selected`() {
        val note = openNote()
        val started = fromSheet(note, R.id.img_tags)!!
        assertEquals(222, started.requestCode)
        val tags = open(TagActivity::class.java, started.intent)
        val list = tagList(tags, 5)
        (row(list, R.id.tv_tag_title, "#love").parent as View).performClick()
        tags.findViewById<EditText>(R.id.et_tag).setText("Hiking")
        tags.findViewById<View>(R.id.base_toolbar_done).performClick()
        // Passes the started request and the picker to answer, so the note screen receives the
        // picker's result.
        answer(note, started, tags)
        // The note shows its tags as one text, each lower-cased with a # prefix and a trailing
        // underscore: #love plus typed Hiking gives #love_#hiking_.
        assertEquals(listOf("#love_#hiking_"), texts(note.findViewById(R.id.rv_note_activity), R.id.tv_tag))
        // The table keeps the typed case, #Hiking, and holds only the new tag, not the listed
        // ones.
        waitFor { column("select tagTitle from tag_table") == listOf("#Hiking") }

        val again = fromSheet(note, R.id.img_tags)!!
        // Reopening from the same note lists six rows, the five from before plus the new one, and
        // both of the note's tags come back marked.
        assertEquals(listOf("#love", "#Hiking"), selected(tagList(open(TagActivity::class.java, again.intent), 6)))
    }

    @Test
    fun `a tag must be chosen and a typed one must be new`() {
        // A bare intent opens the picker with no note behind it.
        val tags = open(TagActivity::class.java, Intent(app, TagActivity::class.java))
        tagList(tags, 5)
        val done = tags.findViewById<View>(R.id.base_toolbar_done)
        done.performClick()
        assertEquals("Please select at least one Tag", ShadowToast.getTextOfLatestToast())
        tags.findViewById<EditText>(R.id.et_tag).setText("mood")
        done.performClick()
        assertEquals("Tag already exists!", ShadowToast.getTextOfLatestToast())
        // Neither refusal closes the picker.
        assertFalse(tags.isFinishing)
    }
}
