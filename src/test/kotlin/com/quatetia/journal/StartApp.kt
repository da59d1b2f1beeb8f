package com.quatetia.journal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pixabay.PictureSearchServer
import com.quatetia.journal.ui.main.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.quotes.QuotesServer
import java.io.File
import java.io.FileOutputStream

/**
 * The start command of the README (not part of the test run): starts the app as a launcher does, under
 * Robolectric, with the stand-in servers of stubs/ on this machine; follows the screens it opens and, for each,
 * prints its class and visible texts and saves a PNG under target/screens/. On the main screen it opens each tab.
 */
class StartApp : AppTest() {
    private var shot = 0

    @Test
    fun start() {
        val quotes = QuotesServer(18086, File("stubs/standin/quotes/quotes.txt")).apply { start() }
        val pictures = PictureSearchServer().start()
        try {
            // the user allows what the launcher screen asks for
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO)
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
            var intent: Intent? = main.setClassName(app.packageName, launcher.name)
            var activity: Activity? = null
            while (intent != null && shot < 8) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<out Activity>
                activity = Robolectric.buildActivity(screen, intent).setup().get()
                show(activity)
                intent = nextScreen(activity)
            }
            if (activity is MainActivity) {
                for (tab in listOf(R.id.tab_calendar, R.id.tab_stats, R.id.tab_settings, R.id.tab_entries)) {
                    activity.findViewById<View>(tab).performClick()
                    idleFor(500)
                    show(activity)
                }
            }
        } finally {
            quotes.stop()
            pictures.stop()
        }
    }

    /** The screen the activity opens by itself within a few seconds; a screen that waits for its user is skipped. */
    private fun nextScreen(activity: Activity): Intent? {
        val started = { shadowOf(app).peekNextStartedActivity() ?: shadowOf(activity).peekNextStartedActivity() }
        runCatching { waitFor(4000) { started() != null } }
        if (started() == null) activity.findViewById<View>(R.id.tv_skip_on_boarding)?.performClick().also { idle() }
        return shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
    }

    private fun show(activity: Activity) {
        idle()
        val root = activity.window.decorView.rootView
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().replace('\n', ' '))
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        val file = File("target/screens/%02d-%s.png".format(++shot, activity.javaClass.simpleName))
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.name}  (${file.path})")
        println("   " + texts.joinToString(" | "))
    }
}
