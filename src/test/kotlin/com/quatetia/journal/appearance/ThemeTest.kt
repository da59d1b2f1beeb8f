/*
 * Drives the theme and colour-mode screens through Robolectric and checks what they store in
 * PrefManager and in the Room theme table. Picking a theme finishes ChangeThemeActivity and starts
 * MainActivity, whose resolved colours are then compared. Custom themes go through
 * AddCustomThemesActivity, whose result is handed back with receiveResult, and through the
 * long-press dialog for editing and deleting. The colour-mode tests follow ColorModeActivity's
 * switches and the activity it starts next.
 */
package com.quatetia.journal.appearance

import android.app.Activity
import android.content.DialogInterface
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.dataBase.entity.ThemeModel
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.premium.ScreenTest
import com.quatetia.journal.ui.changeColors.AddCustomThemesActivity
import com.quatetia.journal.ui.changeColors.ChangeThemeActivity
import com.quatetia.journal.ui.colorMode.ColorModeActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ThemeTest : ScreenTest() {

    /**
     * A getter, so each use asks AppDatabase.getDataBase(app) again and gets the database of the
     * current test's app.
     */
    private val dao get() = AppDatabase.getDataBase(app).changeThemeDao()

    /**
     * Takes whatever the LiveData hands the observer while it is attached, then detaches at once;
     * if nothing was delivered in that time, the !! throws rather than returning an empty list.
     */
    private fun customThemes(): List<ThemeModel> {
        var rows: List<ThemeModel>? = null
        val live = dao.getAllThemes()
        val observer = Observer<List<ThemeModel>> { rows = it }
        live.observeForever(observer)
        live.removeObserver(observer)
        return rows!!
    }

    /**
     * Scrolling and then idling lets the RecyclerView bind a holder for the position;
     * findViewHolderForAdapterPosition returns null when no holder is attached, and the !! turns
     * that into a failure.
     */
    private fun row(screen: Activity, list: Int, position: Int): View {
        val rows = screen.findViewById<RecyclerView>(list)
        rows.scrollToPosition(position)
        idle()
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun openThemes() = Robolectric.buildActivity(ChangeThemeActivity::class.java).setup().get()

    /**
     * Position 10 is the row where the tests find the first custom theme (the Sunset check reads
     * the same row); the newest EditDeleteSelectionDialog in the fragment manager is the one
     * tapped.
     */
    private fun longPressAndChoose(screen: ChangeThemeActivity, action: Int) {
        row(screen, R.id.rv_theme, 10).performLongClick()
        idle()
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<EditDeleteSelectionDialog>().last()
        dialog.requireView().findViewById<View>(action).performClick()
        idle()
    }

    @Test
    fun pickedThemeIsStoredAndTheMainScreenAppliesIt() {
        val screen = openThemes()
        row(screen, R.id.rv_theme, 4).performClick()

        // Row 4 is expected to store position 4 and the name dullPink, and to save five colours
        // under the keys "1" to "5", with dullPink first.
        assertEquals(4, PrefManager.getDefaultThemePos())
        assertEquals("dullPink", PrefManager.getCurrentTheme())
        assertEquals(listOf("dullPink", "lightSkyBlue", "navyBlue", "orange", "brightRed"),
            (1..5).map { PrefManager.getThemeColor("$it") })
        assertTrue(screen.isFinishing)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        // MainActivity builds its colours from the stored ones. colorOne to colorFour take saved
        // colours 2 to 5 (lightSkyBlue to brightRed), and colorFive takes colour 1, dullPink,
        // which is also currentColor and the theme's colorPrimary.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(R.color.dullPink, main.currentColor)
        assertEquals(listOf(R.color.lightSkyBlue, R.color.navyBlue, R.color.orange, R.color.brightRed, R.color.dullPink),
            listOf(main.colorOne, main.colorTwo, main.colorThree, main.colorFour, main.colorFive))
        val primary = TypedValue().also { main.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(ContextCompat.getColor(main, R.color.dullPink), primary.data)
    }

    @Test
    fun customThemeIsMadeFromFivePaletteColoursAndSavedWhenItsTitleIsNew() {
        paidFor(5)
        val screen = openThemes()
        screen.findViewById<View>(R.id.btn_add_custom_theme).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult

        val add = Robolectric.buildActivity(AddCustomThemesActivity::class.java, request.intent).setup().get()
        val slots = listOf(R.id.img_custom_color_1, R.id.img_custom_color_2, R.id.img_custom_color_3,
            R.id.img_custom_color_4, R.id.img_custom_color_5)
        // Each slot is tapped to select it, then a palette row is picked. The saved names show
        // palette positions 6, 1, 2, 3 and 0 giving skin, mustard, mehndi, shallowPink and blue,
        // and themeName repeats the first slot's colour.
        slots.zip(listOf(6, 1, 2, 3, 0)).forEach { (slot, colour) ->
            add.findViewById<View>(slot).performClick()
            row(add, R.id.rv_colors, colour).performClick()
        }
        add.findViewById<EditText>(R.id.et_theme_name).setText("Sunset")
        add.findViewById<View>(R.id.base_toolbar_done).performClick()
        val result = shadowOf(add).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        // The table is read only after the result reaches ChangeThemeActivity and the looper has
        // idled.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
        val saved = customThemes().single()
        assertEquals(listOf("Sunset", "skin", "skin", "mustard", "mehndi", "shallowPink", "blue"),
            with(saved) { listOf(themeTitle, themeName, color1Name, color2Name, color3Name, color4Name, color5Name) })
        assertEquals("Sunset", row(screen, R.id.rv_theme, 10).findViewById<TextView>(R.id.tv_theme_title).text)

        // Sending the same result again repeats the title Sunset, which is expected to be refused
        // with a toast and to leave a single row.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
        assertEquals("Theme already exists with this name.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, customThemes().size)
    }

    @Test
    fun longPressEditsOrDeletesACustomTheme() {
        val colour = ContextCompat.getColor(app, R.color.blue)
        runBlocking {
            // Stores one custom theme straight through the DAO, with every colour int set to blue;
            // it is listed at row 10, the row longPressAndChoose presses.
            dao.addTheme(ThemeModel(null, "Calm", true, colour, "blue", colour, "mustard", colour, "mehndi",
                colour, "shallowPink", colour, "accent", "blue"))
        }
        val screen = openThemes()
        longPressAndChoose(screen, R.id.dialog_edit_sub_folder)
        val request = shadowOf(screen).nextStartedActivityForResult
        // The edit screen is started with request code 77 and answers with 77 as its result code,
        // so the caller receives 77 rather than RESULT_OK.
        assertEquals(77, request.requestCode)

        val edit = Robolectric.buildActivity(AddCustomThemesActivity::class.java, request.intent).setup().get()
        val name = edit.findViewById<EditText>(R.id.et_theme_name)
        assertEquals("Calm", name.text.toString())
        name.setText("Calmer")
        edit.findViewById<View>(R.id.base_toolbar_done).performClick()
        assertEquals(77, shadowOf(edit).resultCode)
        shadowOf(screen).receiveResult(request.intent, 77, shadowOf(edit).resultIntent)
        idle()
        // single() fails if editing added a second row; only the title changes, and themeName
        // stays blue.
        assertEquals(listOf("Calmer", "blue"), customThemes().single().let { listOf(it.themeTitle, it.themeName) })

        // The delete option asks first; the positive button of the newest AlertDialog confirms it,
        // and then the table must be empty.
        longPressAndChoose(screen, R.id.dialog_delete_sub_folder)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(customThemes().isEmpty())
        assertEquals("Theme deleted!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun colourModeSwitchStoresTheModeAndRestartsTheScreen() {
        // With nothing stored, the light switch starts checked. Tapping dark stores "dark",
        // finishes the screen and starts it again, and pressing back starts MainActivity.
        val screen = Robolectric.buildActivity(ColorModeActivity::class.java).setup().get()
        assertTrue(screen.findViewById<SwitchCompat>(R.id.sw_light).isChecked)
        screen.findViewById<View>(R.id.sw_dark).performClick()

        assertEquals("dark", PrefManager.getColorValue())
        assertTrue(screen.isFinishing)
        assertEquals(ColorModeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        screen.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    /** Runs on a night-mode device, so the dark screen needs no recreation (Robolectric can't inflate one). */
    @Test
    @Config(qualifiers = "night")
    fun nextScreenAppliesDarkModeAndSwitchesMoveBetweenModes() {
        // The mode is stored before the screen is built, so after setup the screen reports "dark",
        // night mode is YES and colorPrimaryDark resolves to black.
        PrefManager.setColorValue("dark")
        val screen = Robolectric.buildActivity(ColorModeActivity::class.java).setup().get()
        assertEquals("dark", screen.themeType)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val primaryDark = TypedValue().also { screen.theme.resolveAttribute(R.attr.colorPrimaryDark, it, true) }
        assertEquals(ContextCompat.getColor(screen, R.color.black), primaryDark.data)
        assertTrue(screen.findViewById<SwitchCompat>(R.id.sw_dark).isChecked)

        // Dark → System default → Dark, then Dark off: the screen shows the stored mode alone as checked.
        listOf(R.id.sw_system_default to "system_default", R.id.sw_dark to "dark", R.id.sw_dark to "light").forEach { (switch, mode) ->
            screen.findViewById<View>(switch).performClick()
            assertEquals(mode, PrefManager.getColorValue())
            // joinToString gives "light, dark" when two switches are checked and an empty string
            // when none is, so equality with mode holds only when the stored mode's switch alone
            // is on.
            assertEquals(mode, listOf(R.id.sw_light to "light", R.id.sw_dark to "dark", R.id.sw_system_default to "system_default")
                .filter { screen.findViewById<SwitchCompat>(it.first).isChecked }.joinToString { it.second })
        }
    }
}
