package com.quatetia.journal.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rich-text editor of a note's text: a WebView holding one editable HTML page that the app drives
 * with JavaScript commands (document.execCommand for the formatting, undo and redo). The page
 * reports every change of its content through the "NotesEditor" JavaScript interface, which keeps
 * [html] current and tells the text change listener. Commands given before the page has loaded
 * wait until it has.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
class NotesEditor(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    fun interface OnTextChangeListener {
        fun onTextChange(text: String)
    }

    interface OnNotesEditorListener {
        fun onKeyboardOpen()
    }

    @Volatile
    private var contents = ""
    private var pageLoaded = false
    private val pendingScripts = ArrayList<String>()
    private var textChangeListener: OnTextChangeListener? = null
    private var keyImeChangeListener: OnNotesEditorListener? = null

    /** True while this editor is the separate one opened over the list. */
    var isSeparateNotesEditorVisible = false

    /** The page's HTML as last set or reported by the page. */
    var html: String
        get() = contents
        set(value) {
            contents = value
            exec("setHtml(${JSONObject.quote(value)})")
        }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        settings.javaScriptEnabled = true
        addJavascriptInterface(PageBridge(), "NotesEditor")
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                pageLoaded = true
                pendingScripts.forEach { evaluateJavascript(it, null) }
                pendingScripts.clear()
            }
        }
        loadDataWithBaseURL(null, PAGE, "text/html", "UTF-8", null)
    }

    /** The page's side: called from its script whenever the user changes the text. */
    inner class PageBridge {
        @JavascriptInterface
        fun onTextChange(text: String) {
            contents = text
            post { textChangeListener?.onTextChange(text) }
        }
    }

    private fun exec(script: String) {
        if (pageLoaded) evaluateJavascript(script, null) else pendingScripts.add(script)
    }

    private fun cssColor(color: Int) = String.format("#%06X", color and 0xFFFFFF)

    fun setOnTextChangeListener(listener: OnTextChangeListener) {
        textChangeListener = listener
    }

    fun setKeyImeChangeListener(listener: OnNotesEditorListener) {
        keyImeChangeListener = listener
    }

    /** Base style of the whole page (font family, size in px, colour). */
    fun setEditorFontFamily(fontFamily: String?) = exec("setStyle('fontFamily', ${JSONObject.quote(fontFamily ?: "")})")

    fun setEditorFontSize(px: Int) = exec("setStyle('fontSize', '${px}px')")

    fun setEditorFontColor(color: Int) = exec("setStyle('color', '${cssColor(color)}')")

    /** Formatting of the selection or of what is typed next. */
    fun setFontFamily(fontFamily: String) = exec("command('fontName', ${JSONObject.quote(fontFamily)})")

    /** HTML font size, 1 to 7. */
    fun setFontSize(size: Int) = exec("command('fontSize', '$size')")

    fun setTextColor(color: Int) = exec("command('foreColor', '${cssColor(color)}')")

    fun setBold() = exec("command('bold')")

    fun setItalic() = exec("command('italic')")

    fun setUnderline() = exec("command('underline')")

    fun undo() = exec("command('undo')")

    fun redo() = exec("command('redo')")

    fun focusEditor() {
        requestFocus()
        exec("editor.focus()")
    }

    /** The back key that closes the keyboard over the separate editor is reported to the listener. */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && isSeparateNotesEditorVisible)
            keyImeChangeListener?.onKeyboardOpen()
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Writes [bitmap] as a JPEG to Pictures/saved_media/webViewCovers/<name>><stamp>.jpg, after
     * deleting the file at [previousPath], and returns the new file's path (null if writing failed).
     */
    fun saveImage(bitmap: Bitmap, name: String, previousPath: String?): Uri? {
        if (previousPath != null) File(previousPath).delete()
        val dir = File("${context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/saved_media/webViewCovers")
        if (!dir.isDirectory) dir.mkdirs()
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFile = File(dir, "$name>$timeStamp.jpg")
        return try {
            FileOutputStream(imageFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 50, it) }
            Uri.parse(imageFile.absolutePath)
        } catch (e: Exception) {
            Timber.d(e)
            null
        }
    }

    companion object {
        private const val PAGE = """<!DOCTYPE html><html><head>
<meta name="viewport" content="width=device-width, user-scalable=no">
<style>html,body{margin:0;padding:0;}#editor{min-height:100%;outline:0;word-wrap:break-word;}</style>
</head><body><div id="editor" contenteditable="true"></div><script>
var editor = document.getElementById('editor');
function changed() { NotesEditor.onTextChange(editor.innerHTML); }
function setHtml(html) { editor.innerHTML = html; }
function setStyle(name, value) { editor.style[name] = value; }
function command(name, value) { editor.focus(); document.execCommand(name, false, value || null); changed(); }
editor.addEventListener('input', changed);
</script></body></html>"""
    }
}
