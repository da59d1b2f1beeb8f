/*
 * Tests NoteActivity and the screens around it under Robolectric. MeasuredWebView gives the
 * WebView-based editor a size and focus, and BitmapPdfDocument draws PDF pages into bitmaps and
 * writes them with OpenPDF. Tests seed the Room database through stored. They open the note
 * directly with EXTRA_NOTE or EXTRA_NOTE_ADD_DATE, or reach it from MainActivity through
 * fromLauncher. They then act through clicks, the editor's page bridge and synthetic touch events.
 * Saved notes are read back from the dao through LiveData in savedNotes, and waitUntil polls
 * because some results appear only after more than one idle.
 */
package com.quatetia.journal.note

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.AppTest
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.dataBase.entity.NoteDetail
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.note.AddNoteBottomSheetFragment
import com.quatetia.journal.ui.note.FontFormattingActivity
import com.quatetia.journal.ui.note.NoteActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.ImagesDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.NotesEditor
import com.quatetia.journal.utils.canvas.DrawView
import com.quatetia.journal.utils.color.ColorSelectionDialog
import com.quatetia.journal.utils.dialogFragment.ImagePdfDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.Date

/**
 * Robolectric's WebView has no page behind it, so it never takes a size or the focus. On a device
 * it takes the size it is given (when unbounded, the size of its page, as wide as the view), and
 * the focus as any view does.
 */
@Implements(WebView::class)
class MeasuredWebView : ShadowWebView() {
    /**
     * The WebView this shadow stands behind; the overridden methods act on it.
     */
    @RealObject
    private lateinit var view: WebView

    /**
     * For each axis, UNSPECIFIED keeps the view's current size (for height, at least
     * minimumHeight); any other mode takes the spec's size. Example: AT_MOST 500 gives 500, while
     * UNSPECIFIED with height 0 and minimumHeight 120 gives 120.
     */
    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) {
        fun size(spec: Int, current: Int) =
            if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) current else MeasureSpec.getSize(spec)
        // setMeasuredDimension is protected, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod<Any>(
            view, "setMeasuredDimension",
            ClassParameter.from(Int::class.javaPrimitiveType, size(widthSpec, view.width)),
            ClassParameter.from(Int::class.javaPrimitiveType, size(heightSpec, maxOf(view.height, view.minimumHeight)))
        )
    }

    /**
     * Calls View's own setFrame, bypassing shadows, so layout stores the real bounds.
     */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    /**
     * Runs ViewGroup's own requestFocus, so the WebView takes focus as any view group would.
     */
    @Implementation
    fun requestFocus(direction: Int, previouslyFocused: Rect?) =
        reflector(GroupFocus::class.java, view).requestFocus(direction, previouslyFocused)

    @ForType(View::class)
    interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    @ForType(ViewGroup::class)
    interface GroupFocus {
        @Direct
        fun requestFocus(direction: Int, previouslyFocused: Rect?): Boolean
    }
}

/** Robolectric has no native PDF writer: each page is drawn into a bitmap, and OpenPDF writes them. */
@Implements(PdfDocument::class)
class BitmapPdfDocument {
    /**
     * One bitmap per started page, in start order. writeTo turns each into one PDF page.
     */
    private val pages = ArrayList<Bitmap>()

    /**
     * The bitmap is exactly pageWidth × pageHeight. The Page is built through its non-public
     * (Canvas, PageInfo) constructor, so whatever the app draws on page.canvas lands in that
     * bitmap.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { pages.add(it) }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Canvas(bitmap), info)
    }

    /**
     * Nothing to do: the bitmap already holds the drawing.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    /**
     * Each bitmap becomes a PDF page of its pixel size. The size is set before open for the first
     * page and before newPage for the rest, so it applies to that page. The PNG is placed at the
     * origin and fills the page.
     */
    @Implementation
    fun writeTo(out: OutputStream) {
        val document = Document()
        PdfWriter.getInstance(document, out)
        pages.forEachIndexed { index, bitmap ->
            document.setPageSize(Rectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
            if (index == 0) document.open() else document.newPage()
            val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            document.add(Image.getInstance(png.toByteArray()).apply { setAbsolutePosition(0f, 0f) })
        }
        document.close()
    }

    @Implementation
    fun close() = Unit
}

/** The note editor's jobs, each through NoteActivity started with the extras the app gives it. */
@Config(shadows = [MeasuredWebView::class, BitmapPdfDocument::class])
class NoteActivityTest : AppTest() {

    /**
     * Looked up on each use from the app's database.
     */
    private val dao get() = AppDatabase.getDataBase(app).noteDao()

    /**
     * Without a note, the intent carries an add date instead, which opens a new entry that asks
     * for a title.
     */
    private fun open(note: Note? = null): NoteActivity {
        val intent = Intent(app, NoteActivity::class.java)
        if (note != null) intent.putExtra(NoteActivity.EXTRA_NOTE, note)
        else intent.putExtra(NoteActivity.EXTRA_NOTE_ADD_DATE, Date().toString())
        return Robolectric.buildActivity(NoteActivity::class.java, intent).setup().get().also { idleFor(100) }
    }

    /** The note screen as a user reaches it: main screen → floating button → Today → add → a title. */
    private fun fromLauncher(title: String): NoteActivity {
        // Taps the floating button, then Today, then the add button of the empty-day view, and
        // builds the note screen from the intent MainActivity started.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.floating_button, R.id.fab_today, R.id.img_no_notes_by_date)) main.click(id)
        val a = Robolectric.buildActivity(NoteActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleFor(100)
        a.enterTitle(title)
        waitUntil { a.title() == title }
        return a
    }

    /** An entry as stored, with a text item and a mood (two items, so the list shows). */
    private fun stored(vararg more: NoteDetail) = Note(
        id = 1, title = "Picnic", createdDate = Date().toString(),
        noteDetail = arrayListOf(
            NoteDetail(type = 2, content = "<p>Hi</p>", fontFamily = "serif", fontSize = 24, fontColor = 0),
            NoteDetail(type = 7, moodName = "Happy", moodIconName = "ic_happy", moodIconColor = R.color.yellowCircle), *more
        )
    ).also { runBlocking { dao.addNote(it) } }

    /**
     * Up to 500 rounds of idle plus a 10 ms sleep, so roughly five seconds of wall time, before
     * failing. The check runs after each idle, so a condition that is already met returns at once.
     */
    private fun waitUntil(what: () -> Boolean) {
        repeat(500) { idle(); if (what()) return; Thread.sleep(10) }
        fail("condition not met")
    }

    /**
     * observeForever needs no lifecycle owner. The first emitted list is returned and the observer
     * is removed, so repeated calls leave no observers behind. The first emission can be an empty
     * list, which is why callers wrap this in waitUntil.
     */
    private fun savedNotes(): List<Note> {
        var notes: List<Note>? = null
        val data = dao.getAllNotes()
        val observer = Observer<List<Note>> { notes = it }
        data.observeForever(observer)
        waitUntil { notes != null }
        data.removeObserver(observer)
        return notes!!
    }

    /**
     * 600 ms of clock time lets delayed work posted by the tap run.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idleFor(600)
    }

    /**
     * Takes the most recent title dialog, since more than one may have been shown.
     */
    private fun NoteActivity.enterTitle(title: String) {
        val dialog = supportFragmentManager.fragments.filterIsInstance<NoteTitleDialog>().last().requireView()
        dialog.findViewById<EditText>(R.id.et_dialog_box).setText(title)
        dialog.findViewById<View>(R.id.tv_save).performClick()
        idle()
    }

    private fun NoteActivity.title() = findViewById<TextView>(R.id.toolbar_note_title).text.toString()

    private fun NoteActivity.list() = findViewById<RecyclerView>(R.id.rv_note_activity)

    private fun NoteActivity.row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun editor(a: NoteActivity) = a.findViewById<NotesEditor>(R.id.separate_notes_editor)

    /** The page's side of the editor: what its script reports, and the script the app sent last. */
    private fun typeInPage(editor: NotesEditor, html: String) {
        (shadowOf(editor).getJavascriptInterface("NotesEditor") as NotesEditor.PageBridge).onTextChange(html)
        idle()
    }

    /**
     * Calls onPageFinished by hand, because no real page ever loads in the shadowed WebView.
     */
    private fun loadPage(editor: NotesEditor) = shadowOf(editor).webViewClient.onPageFinished(editor, null)

    /**
     * The last string passed to evaluateJavascript, which the tests compare with the expected
     * command.
     */
    private fun lastScript(editor: NotesEditor) = shadowOf(editor).lastEvaluatedJavascript

    /**
     * The cast fails unless the latest dialog is an appcompat AlertDialog.
     */
    private fun answerAlert(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Back asks whether to save. Answering yes and then 6,000 ms of clock time lets saving finish.
     */
    private fun NoteActivity.saveOnBack() {
        onBackPressed()
        idle()
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        idleFor(6000)
    }

    private fun NoteActivity.openAddSheet() {
        // Camera permission is granted before opening the sheet.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.float_note)
    }

    private fun NoteActivity.sheetClick(id: Int) {
        // The last DialogFragment in the list is the sheet or dialog opened most recently.
        supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView().findViewById<View>(id).performClick()
        idleFor(600)
    }

    private fun NoteActivity.pickColour(position: Int) {
        findViewById<RecyclerView>(R.id.rv_color_sheet).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<View>(R.id.img_color).performClick()
        idle()
    }

    private fun NoteActivity.canvas(): DrawView {
        click(R.id.img_edit_note)
        return findViewById(R.id.draw_view)
    }

    private fun DrawView.touch(action: Int, x: Float, y: Float) =
        SystemClock.uptimeMillis().let { t -> dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)) }

    /**
     * One MOVE straight to the end point, 10 ms after DOWN, with UP at the same point 20 ms after
     * DOWN, so each stroke has a single segment.
     */
    private fun DrawView.stroke(x1: Float, y1: Float, x2: Float, y2: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0))
    }

    @Test
    fun newEntryAsksForATitleAndRefusesOneAlreadyTaken() {
        stored()
        val a = open()
        a.enterTitle("Picnic")
        waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.same_title_not_added) }
        assertEquals("", a.title())
        a.enterTitle("Walk")
        waitUntil { a.title() == "Walk" }
    }

    @Test
    fun anExistingEntryOpensWithItsItems() {
        val a = open(stored(NoteDetail(type = 8, tagString = "#park")))
        assertEquals("Picnic", a.title())
        assertEquals(3, a.list().adapter!!.itemCount)
        assertEquals("<p>Hi</p>", a.row(0).findViewById<NotesEditor>(R.id.notes_editor).html)
        assertEquals("Happy", a.row(1).findViewById<TextView>(R.id.tv_mood).text.toString())
        assertEquals("#park", a.row(2).findViewById<TextView>(R.id.tv_tag).text.toString())
    }

    @Test
    fun anEntryWhosePictureFilesAreGoneStillOpens() {
        // The canvas item becomes row 2. The text's contentUri is changed after stored has saved
        // the note, so only the copy in the intent carries the missing path.
        val a = open(stored(NoteDetail(type = 1, canvasImageUri = "/gone/canvas.png")).apply {
            noteDetail!![0].contentUri = "/gone/text.png"
        })
        fun picture(row: Int, id: Int) = (a.row(row).findViewById<AppCompatImageView>(id).drawable as BitmapDrawable).bitmap
        assertNull(picture(0, R.id.img_notes_editor))
        assertNull(picture(2, R.id.rv_canvas_image))
    }

    @Test
    fun theAddSheetClosesWhenTheScreenIsRebuilt() {
        val intent = Intent(app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTE, stored())
        val screen = Robolectric.buildActivity(NoteActivity::class.java, intent).setup()
        screen.get().openAddSheet()
        screen.recreate()
        idleFor(100)
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is AddNoteBottomSheetFragment })
    }

    @Test
    fun textWrittenInTheEditorIsSavedOnBackAndShownWhenReopened() {
        val a = open()
        a.enterTitle("Diary")
        waitUntil { a.title() == "Diary" }
        assertTrue(editor(a).isShown)
        typeInPage(editor(a), "<p>Hello <b>you</b></p>")
        a.saveOnBack()
        waitUntil { savedNotes().isNotEmpty() }
        val saved = savedNotes().single()
        assertEquals("Diary", saved.title)
        assertEquals("<p>Hello <b>you</b></p>", saved.noteDetail!!.single().content)
        assertTrue(File(saved.noteDetail!![0].contentUri!!).isFile)
        assertTrue(a.isFinishing)
        assertEquals("<p>Hello <b>you</b></p>", editor(open(saved)).html)
    }

    @Test
    fun textIsFormattedThroughThePageCommands() {
        // The mood is removed so only the text item is left.
        val a = open(stored().apply { noteDetail!!.removeAt(1) })
        val editor = editor(a)
        loadPage(editor)
        editor.requestFocus()
        a.click(R.id.img_text_bold)
        assertEquals("command('bold')", lastScript(editor))
        val grey = ContextCompat.getColor(a, R.color.selectedGrey)
        // An active bold command gives its button the selectedGrey background.
        assertEquals(grey, (a.findViewById<View>(R.id.img_text_bold).background as ColorDrawable).color)
        a.click(R.id.img_text_italic)
        assertEquals("command('italic')", lastScript(editor))
        a.click(R.id.img_text_under_line)
        assertEquals("command('underline')", lastScript(editor))
        typeInPage(editor, "<p>Hi <u>there</u></p>")
        a.click(R.id.img_previous_note)
        assertEquals("command('undo')", lastScript(editor))
        a.click(R.id.img_next_note)
        assertEquals("command('redo')", lastScript(editor))
        a.click(R.id.img_text_color)
        a.pickColour(0)
        // The mask drops the alpha byte. Example: 0xFF2196F3 and 0xFFFFFF gives 0x2196F3,
        // formatted as "#2196F3".
        val picked = ContextCompat.getColor(a, Constants.colorList[0].color) and 0xFFFFFF
        assertEquals("command('foreColor', '${String.format("#%06X", picked)}')", lastScript(editor))
        a.click(R.id.img_text_tt)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(a.findViewById<View>(R.id.bottomsheet_font_size)).state)
        a.click(R.id.tv_large)
        assertEquals("command('fontSize', '6')", lastScript(editor))
    }

    @Test
    fun aTextAreaIsAddedAfterTheLastItemButNeverTwoInARow() {
        val a = open(stored())
        a.click(R.id.img_font_note)
        a.click(R.id.img_text_add)
        idleFor(5000)
        assertEquals(3, a.list().adapter!!.itemCount)
        assertEquals(2, a.list().adapter!!.getItemViewType(2))
        a.click(R.id.img_text_add)
        assertEquals("Can't add two consecutive textarea", ShadowToast.getTextOfLatestToast())
        assertEquals(3, a.list().adapter!!.itemCount)
    }

    @Test
    fun aDrawingIsSavedAsAnImageEntryAndEditedAgain() {
        val a = fromLauncher("Picnic")
        a.click(R.id.img_edit_note)
        val card = a.findViewById<View>(R.id.cv_draw_view)
        assertTrue(card.isShown)
        val drawView = a.findViewById<DrawView>(R.id.draw_view)
        drawView.stroke(10f, 10f, 80f, 60f)
        a.click(R.id.img_line)
        drawView.stroke(20f, 20f, 90f, 20f)
        a.click(R.id.img_color_selection)
        a.pickColour(3)
        a.click(R.id.tv_shape_fill_color)
        a.pickColour(5)
        a.click(R.id.img_rectangle)
        drawView.stroke(30f, 30f, 70f, 70f)
        a.click(R.id.img_previous_note)
        assertEquals(2, drawView.pathsList.size)
        a.click(R.id.img_next_note)
        assertEquals(listOf(2, 3, 4), drawView.pathsList.map { it.pathType })
        a.click(R.id.img_done_draw)
        assertFalse(card.isShown)
        assertEquals(2, a.list().adapter!!.itemCount)
        // Worked value: for the title "Picnic" the cover name starts with "Picnic>", and it is the
        // only file in canvasCovers.
        val covers = File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "saved_media/canvasCovers").listFiles()!!
        assertTrue(covers.single().name.startsWith("Picnic>"))
        a.row(1).findViewById<View>(R.id.rv_canvas_image).performClick()
        idle()
        assertTrue(card.isShown)
        // Drawing onto an off-screen bitmap must not change the path list.
        drawView.draw(Canvas(Bitmap.createBitmap(drawView.width, drawView.height, Bitmap.Config.ARGB_8888)))
        assertEquals(listOf(2, 3, 4), drawView.pathsList.map { it.pathType })
        for (id in listOf(R.id.tv_pen, R.id.tv_shape, R.id.tv_shape_eraser)) a.click(id)
        drawView.stroke(10f, 10f, 80f, 60f)
        // The eraser stroke adds a path of type 6.
        assertEquals(listOf(2, 3, 4, 6), drawView.pathsList.map { it.pathType })
    }

    @Test
    fun aBrushStrokePaintsTheCanvas() {
        val drawView = open(stored()).canvas()
        drawView.setDrawType(DrawView.BRUSH)
        drawView.stroke(10f, 40f, 90f, 40f)
        val shot = Bitmap.createBitmap(drawView.width, drawView.height, Bitmap.Config.ARGB_8888)
        drawView.draw(Canvas(shot))
        assertNotEquals(Color.WHITE, shot.getPixel(50, 40))
    }

    @Test
    fun aCancelledGestureIsUndoneLikeAStroke() {
        val a = open(stored())
        val drawView = a.canvas()
        drawView.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        drawView.touch(MotionEvent.ACTION_MOVE, 40f, 40f)
        drawView.touch(MotionEvent.ACTION_CANCEL, 40f, 40f)
        a.click(R.id.img_previous_note)
        assertTrue(drawView.pathsList.isEmpty())
    }

    @Test
    fun aTapWithTheLineToolEndsWhereItStarts() {
        val a = open(stored())
        val drawView = a.canvas()
        a.click(R.id.img_line)
        drawView.stroke(20f, 20f, 90f, 20f)
        drawView.touch(MotionEvent.ACTION_DOWN, 50f, 70f)
        drawView.touch(MotionEvent.ACTION_UP, 50f, 70f)
        assertEquals(listOf(50f, 50f), drawView.pathsList.last().xList)
    }

    @Test
    fun dialogsOpenWhileTheScreenTurnsCloseWithoutACrash() {
        val fonts = Robolectric.buildActivity(FontFormattingActivity::class.java).setup()
        idleFor(600)
        fonts.get().click(R.id.tv_font_color)
        fonts.recreate()
        idle()
        assertTrue(fonts.get().supportFragmentManager.fragments.none { it is ColorSelectionDialog })
        val intent = Intent(app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTE, stored())
        val note = Robolectric.buildActivity(NoteActivity::class.java, intent).setup()
        idleFor(100)
        note.get().click(R.id.toolbar_note_title)
        note.recreate()
        idle()
        assertTrue(note.get().supportFragmentManager.fragments.none { it is ImagePdfDialogFragment })
    }

    @Test
    fun theEntryDateIsSetFromTheAddSheet() {
        val a = open(stored())
        a.openAddSheet()
        a.sheetClick(R.id.img_date_time)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.saveOnBack()
        waitUntil { savedNotes().single().createdDate!!.let { it.contains("Jan 15") && it.endsWith("2024") } }
    }

    @Test
    fun theEntryIsMarkedFavourite() {
        val a = open(stored())
        a.click(R.id.img_note_fav)
        a.saveOnBack()
        waitUntil { savedNotes().single().favourite == 1 }
    }

    @Test
    fun anItemIsDeletedByALongPress() {
        val a = open(stored(NoteDetail(type = 8, tagString = "#park")))
        a.row(2).findViewById<View>(R.id.tv_tag).performLongClick()
        idle()
        a.sheetClick(R.id.dialog_delete_sub_folder)
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(2, a.list().adapter!!.itemCount)
        assertEquals(7, a.list().adapter!!.getItemViewType(1))
    }

    /**
     * Waits until a chooser is among the started activities, discarding earlier starts. It then
     * checks that the wrapped send intent points at the app's FileProvider.
     */
    private fun shareIntent(a: NoteActivity): Intent {
        var chooser: Intent? = null
        waitUntil {
            chooser = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.quatetia.journal.fileprovider", send.data!!.authority)
        return send
    }

    @Test
    fun theEntryIsSharedAsAnImage() {
        val a = open(stored())
        a.click(R.id.toolbar_note_title)
        a.sheetClick(R.id.tv_image)
        idleFor(6500)
        val shot = File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "saved_media/Picnic  .jpg")
        assertEquals("Picnic  .jpg", shareIntent(a).data!!.lastPathSegment)
        assertTrue(shot.length() > 0)
    }

    @Test
    fun theEntryIsSharedAsAPdf() {
        val a = open(stored())
        a.click(R.id.img_note_share)
        a.sheetClick(R.id.tv_pdf)
        idleFor(6500)
        val pdf = File(a.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), shareIntent(a).data!!.lastPathSegment!!)
        assertEquals(1, PdfReader(pdf.path).numberOfPages)
    }

    @Test
    fun aFreeUserIsSentToBuyPremiumForPaidItems() {
        val a = open(stored())
        for (item in listOf(R.id.img_video, R.id.img_audio, R.id.img_location, R.id.img_activity)) {
            a.openAddSheet()
            a.sheetClick(item)
            assertEquals(BuyPremiumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aFreeUserMayAddOnePictureOnly() {
        val a = open(stored())
        a.openAddSheet()
        a.sheetClick(R.id.img_images)
        assertTrue(a.supportFragmentManager.fragments.any { it is ImagesDialog })
        val b = open(stored(NoteDetail(type = 0, imageUri = "file:///nowhere.jpg")))
        b.click(R.id.img_gallery_note)
        assertEquals(BuyPremiumActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
    }

    @Test
    fun aGrantedCameraPermissionOpensTheGallery() {
        val a = open(stored())
        a.click(R.id.tv_picture)
        a.click(R.id.tv_picture_select)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Delivers a granted result for request code 100, as the system would after the prompt,
        // and the note then starts ACTION_PICK.
        a.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_PICK, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun theDefaultFontIsChosenInFontFormattingAndTakenByNewText() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.tab_settings)
        val rows = main.findViewById<RecyclerView>(R.id.rv_settings)
        // Scrolls each position into view before reading it, since only bound rows have view
        // holders.
        val row = (0 until rows.adapter!!.itemCount).first { rows.scrollToPosition(it); idle()
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_settings).text == "Default Font" }
        rows.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(FontFormattingActivity::class.java.name, opened.component!!.className)
        val f = Robolectric.buildActivity(FontFormattingActivity::class.java, opened).setup().get()
        // Chooses the large size, the monospace family, and then opens the colour dialog.
        for (id in listOf(R.id.tv_font_size, R.id.tv_large, R.id.tv_font_family, R.id.tv_monospace, R.id.tv_font_color)) f.click(id)
        val colours = f.supportFragmentManager.fragments.filterIsInstance<ColorSelectionDialog>().single().requireView()
        colours.findViewById<RecyclerView>(R.id.rv_color_dialog).findViewHolderForAdapterPosition(2)!!
            .itemView.findViewById<View>(R.id.img_color).performClick()
        colours.findViewById<View>(R.id.tv_ok).performClick()
        idle()
        f.onBackPressed()
        // OR with 0xFF000000 sets full alpha, so the expected colour is opaque pink.
        val colour = ContextCompat.getColor(f, R.color.pink) or 0xFF000000.toInt()

        // A new entry made after the defaults change takes them: size 32, monospace and the chosen
        // colour.
        val a = fromLauncher("Fonts")
        a.saveOnBack()
        waitUntil { savedNotes().isNotEmpty() }
        val text = savedNotes().single().noteDetail!!.single()
        assertEquals(32, text.fontSize)
        assertEquals("monospace", text.fontFamily)
        assertEquals(colour, text.fontColor)
    }
}
