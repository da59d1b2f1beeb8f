/*
 * Lets the user build or edit a five-color theme: they pick one of five slot views, then pick a
 * color for it from a fixed grid of 16 palette entries. Each palette tap paints the active slot
 * and records its color and palette name under that slot's key, "1" to "5", in two parallel maps.
 * In edit mode, those maps are prefilled from the theme passed in the launching intent. The Done
 * button checks that all five keys are filled and a title is entered, then either builds a new
 * ThemeModel or updates the passed one, and hands it back through setResult before finishing. The
 * active slot lives in currentView, which starts at slot 1 and changes only when another slot is
 * tapped.
 */
package com.quatetia.journal.ui.changeColors

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.ThemeModel
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.makeGone
import com.quatetia.journal.utils.makeVisible
import com.quatetia.journal.utils.showToast

/**
 * Acts as its own click listener for the slot views, Done and back, and as the palette adapter's
 * color listener, so all input arrives in onClick or onColorClick.
 */
class AddCustomThemesActivity : BaseActivity(), CustomColorAdapter.OnColorClickListener,
    View.OnClickListener {

    /**
     * Built once in initRecyclerView over the same list object as colorList, so adapter positions
     * index colorList directly.
     */
    private lateinit var adapter: CustomColorAdapter
    /**
     * Palette entries in display order; after any palette tap, only the tapped entry has selected
     * set.
     */
    private val colorList = ArrayList<ColorModel>()
    /**
     * The slot that the next palette tap colors; it is set to slot 1 in onCreate and replaced only
     * by a slot tap in onClick.
     */
    private lateinit var currentView: View
    /**
     * Chosen color per slot, keyed "1" to "5"; only those five keys are ever written, so a size of
     * 5 means every slot has a color.
     */
    private val selectedColors = HashMap<String, Int>()
    /**
     * Palette name per slot, under the same keys; it is always written together with the matching
     * selectedColors entry.
     */
    private val selectedColorsName = HashMap<String, String>()
    /**
     * The palette name of slot 1 (an edited theme starts with its own); it is saved as the theme's
     * themeName.
     */
    private var selectedTheme: String = ""
    /**
     * Non-null only when the activity is launched with the editThemeItem extra; it switches Done
     * from creating a theme to updating this object in place.
     */
    private var editThemeObj: ThemeModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the palette and listeners are set up, so an edited theme's title, colors and
        // names are in place from the start.
        checkIfEditTheme()
        setToolbar()
        hideBottomNavigation()
        initRecyclerView()
        setListeners()
        // Showing ring 1 and making slot 1 active means the first palette tap colors slot 1 even
        // if no slot has been tapped yet.
        findViewById<AppCompatImageView>(R.id.img_custom_ring_1).makeVisible()
        currentView = findViewById(R.id.img_custom_color_1)
    }

    override fun getLayout(): Int {
        return R.layout.activity_add_custom_themes
    }

    /**
     * Receives the palette position from the adapter. For example, with slot 3 active, a tap on
     * position 2 paints slot 3 with the mehndi color and sets selectedColors["3"] and
     * selectedColorsName["3"] to that color and "mehndi".
     */
    override fun onColorClick(position: Int) {
        val selectedColor = colorList[position].color
        // This highlight is shared by all slots; it is not cleared when the user switches to
        // another slot.
        colorList.forEachIndexed { idx, color -> color.selected = idx == position}
        adapter.updateAdapter(colorList)
        currentView.setBackgroundColor(selectedColor)
        // The active slot is matched against fresh findViewById lookups, and the matching branch
        // stores into that slot's key.
        when (currentView) {
            findViewById<AppCompatImageView>(R.id.img_custom_color_1) -> {
                // Only slot 1 writes selectedTheme, so color picks for slots 2 to 5 never change
                // it.
                selectedTheme = colorList[position].themeName
                selectedColors["1"] = selectedColor
                selectedColorsName["1"] = colorList[position].themeName
            }
            findViewById<AppCompatImageView>(R.id.img_custom_color_2) -> {
                selectedColors["2"] = selectedColor
                selectedColorsName["2"] = colorList[position].themeName
            }
            findViewById<AppCompatImageView>(R.id.img_custom_color_3) -> {
                selectedColors["3"] = selectedColor
                selectedColorsName["3"] = colorList[position].themeName
            }
            findViewById<AppCompatImageView>(R.id.img_custom_color_4) -> {
                selectedColors["4"] = selectedColor
                selectedColorsName["4"] = colorList[position].themeName
            }
            findViewById<AppCompatImageView>(R.id.img_custom_color_5) -> {
                selectedColors["5"] = selectedColor
                selectedColorsName["5"] = colorList[position].themeName
            }
        }
    }

    /**
     * A slot tap changes which slot is active and moves the ring; Done validates and returns the
     * result; back leaves without setting one.
     */
    override fun onClick(v: View?) {
        when (v) {
            findViewById<AppCompatImageView>(R.id.img_custom_color_1) -> {
                currentView = findViewById<AppCompatImageView>(R.id.img_custom_color_1)
                // All five rings are hidden before the tapped slot's ring is shown, so exactly one
                // ring is visible at a time.
                removeRings()
                findViewById<AppCompatImageView>(R.id.img_custom_ring_1).makeVisible()
            }

            findViewById<AppCompatImageView>(R.id.img_custom_color_2) -> {
                currentView = findViewById<AppCompatImageView>(R.id.img_custom_color_2)
                removeRings()
                findViewById<AppCompatImageView>(R.id.img_custom_ring_2).makeVisible()
            }

            findViewById<AppCompatImageView>(R.id.img_custom_color_3) -> {
                currentView = findViewById<AppCompatImageView>(R.id.img_custom_color_3)
                removeRings()
                findViewById<AppCompatImageView>(R.id.img_custom_ring_3).makeVisible()
            }

            findViewById<AppCompatImageView>(R.id.img_custom_color_4) -> {
                currentView = findViewById<AppCompatImageView>(R.id.img_custom_color_4)
                removeRings()
                findViewById<AppCompatImageView>(R.id.img_custom_ring_4).makeVisible()
            }

            findViewById<AppCompatImageView>(R.id.img_custom_color_5) -> {
                currentView = findViewById<AppCompatImageView>(R.id.img_custom_color_5)
                removeRings()
                findViewById<AppCompatImageView>(R.id.img_custom_ring_5).makeVisible()
            }

            findViewById<AppCompatTextView>(R.id.base_toolbar_done) -> {
                // Fewer than five keys means some slot was never colored; for example, a new theme
                // with only slots 1 to 4 picked has size 4 and is rejected. An edited theme passes
                // with no taps at all, because checkIfEditTheme prefilled all five keys.
                if (selectedColors.size < 5) {
                    showToast("Please select all the colors!")
                } else {
                    // The title is trimmed, so a name made only of spaces counts as empty.
                    val title =
                        findViewById<AppCompatEditText>(R.id.et_theme_name).text.toString().trim()
                    if (title.isEmpty()) {
                        showToast("Please enter Theme Name.")
                    } else {
                        if (editThemeObj == null) { // adding new theme in themes list.
                            val intent = Intent(this, ChangeThemeActivity::class.java)
                            // The five !! reads cannot fail here, because the size check above
                            // guarantees all five color keys are present.
                            intent.putExtra(
                                "themeModel",
                                ThemeModel(
                                    null, title, true,
                                    selectedColors["1"]!!, selectedColorsName["1"],
                                    selectedColors["2"]!!, selectedColorsName["2"],
                                    selectedColors["3"]!!, selectedColorsName["3"],
                                    selectedColors["4"]!!, selectedColorsName["4"],
                                    selectedColors["5"]!!, selectedColorsName["5"],
                                    selectedTheme
                                )
                            )
                            // The new theme goes back in the themeModel extra, with RESULT_OK.
                            setResult(RESULT_OK, intent)
                            finish()
                        } else { // editing previous theme
                            val intent = Intent(this, ChangeThemeActivity::class.java)
                            // The passed theme object is changed field by field and sent back
                            // whole, so any field not set here keeps its loaded value.
                            editThemeObj?.themeTitle = title
                            editThemeObj?.color1 = selectedColors["1"]!!
                            editThemeObj?.color1Name = selectedColorsName["1"]
                            editThemeObj?.color2 = selectedColors["2"]!!
                            editThemeObj?.color2Name = selectedColorsName["2"]
                            editThemeObj?.color3 = selectedColors["3"]!!
                            editThemeObj?.color3Name = selectedColorsName["3"]
                            editThemeObj?.color4 = selectedColors["4"]!!
                            editThemeObj?.color4Name = selectedColorsName["4"]
                            editThemeObj?.color5 = selectedColors["5"]!!
                            editThemeObj?.color5Name = selectedColorsName["5"]
                            editThemeObj?.themeName = selectedTheme
                            intent.putExtra("editedThemeObj", editThemeObj)
                            // Result code EDIT_THEME marks an edited theme and RESULT_OK a new one, so the
                            // caller can tell them apart.
                            setResult(Constants.EDIT_THEME, intent)
                            finish()
                        }
                    }
                }
            }

            findViewById<AppCompatImageView>(R.id.base_back) -> {
                // No result is set on this path, so the caller gets the platform's default
                // canceled result.
                onBackPressed()
            }
        }
    }

    /**
     * Reads the theme to edit from the editThemeItem extra. If one is present, it shows the
     * theme's title and colors and fills both maps for all five slots. Every color and name must
     * be non-null; a null one throws at its !! before any view is changed.
     */
    private fun checkIfEditTheme() {
        if (intent.hasExtra("editThemeItem")) {
            editThemeObj = intent?.getParcelableExtra("editThemeItem")
        }
        editThemeObj?.run {
            val c1 = color1!!
            val c2 = color2!!
            val c3 = color3!!
            val c4 = color4!!
            val c5 = color5!!
            val c1n = color1Name!!
            selectedTheme = c1n
            val c2n = color2Name!!
            val c3n = color3Name!!
            val c4n = color4Name!!
            val c5n = color5Name!!
            findViewById<AppCompatEditText>(R.id.et_theme_name).setText(themeTitle)
            findViewById<AppCompatImageView>(R.id.img_custom_color_1).setBackgroundColor(c1)
            findViewById<AppCompatImageView>(R.id.img_custom_color_2).setBackgroundColor(c2)
            findViewById<AppCompatImageView>(R.id.img_custom_color_3).setBackgroundColor(c3)
            findViewById<AppCompatImageView>(R.id.img_custom_color_4).setBackgroundColor(c4)
            findViewById<AppCompatImageView>(R.id.img_custom_color_5).setBackgroundColor(c5)
            selectedColors["1"] = c1
            selectedColors["2"] = c2
            selectedColors["3"] = c3
            selectedColors["4"] = c4
            selectedColors["5"] = c5
            selectedColorsName["1"] = c1n
            selectedColorsName["2"] = c2n
            selectedColorsName["3"] = c3n
            selectedColorsName["4"] = c4n
            selectedColorsName["5"] = c5n
        }
    }

    /**
     * The activity itself handles all seven views, and onClick tells them apart by comparing each
     * against a fresh view lookup.
     */
    private fun setListeners() {
        findViewById<AppCompatImageView>(R.id.img_custom_color_1).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_custom_color_2).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_custom_color_3).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_custom_color_4).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_custom_color_5).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.base_toolbar_done).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.base_back).setOnClickListener(this)
    }

    /**
     * Hides every slot's ring; callers then show the ring of the newly active slot.
     */
    private fun removeRings() {
        findViewById<AppCompatImageView>(R.id.img_custom_ring_1).makeGone()
        findViewById<AppCompatImageView>(R.id.img_custom_ring_2).makeGone()
        findViewById<AppCompatImageView>(R.id.img_custom_ring_3).makeGone()
        findViewById<AppCompatImageView>(R.id.img_custom_ring_4).makeGone()
        findViewById<AppCompatImageView>(R.id.img_custom_ring_5).makeGone()
    }

    private fun setToolbar() {
        showToobar()
        findViewById<AppCompatTextView>(R.id.base_toolbar_title).text =
            resources.getString(R.string.custom_palette)
    }

    /**
     * Four columns over the 16 palette entries give four rows. The adapter receives colorList
     * itself, not a copy, which is the same list onColorClick later passes to updateAdapter.
     */
    private fun initRecyclerView() {
        adapter = CustomColorAdapter(buildColorList(), this)
        findViewById<RecyclerView>(R.id.rv_colors).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_colors).layoutManager = GridLayoutManager(this, 4)
    }

    /**
     * Appends to the colorList field and returns it, so it must run only once; a second call would
     * add all 16 entries again. Each entry starts unselected, and its name string is what gets
     * saved as a slot's color name.
     */
    private fun buildColorList(): ArrayList<ColorModel> {
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.blue), false, "blue"))
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.mustard), false, "mustard"))
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.mehndi), false, "mehndi"))
        colorList.add(
            ColorModel(
                ContextCompat.getColor(
                    this,
                    R.color.shallowPink
                ), false, "shallowPink"
            )
        )
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.accent), false, "accent"))
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.move), false, "move"))
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.skin), false, "skin"))
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.seagreen), false, "seagreen"))
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.orange), false, "orange"))
        colorList.add(
            ColorModel(
                ContextCompat.getColor(
                    this,
                    R.color.darkSeaGreen
                ), false, "darkSeaGreen"
            )
        )
        colorList.add(
            ColorModel(
                ContextCompat.getColor(
                    this,
                    R.color.darkRoyalBlue
                ), false, "darkRoyalBlue"
            )
        )
        colorList.add(ColorModel(ContextCompat.getColor(this, R.color.skyBlue), false, "skyBlue"))
        colorList.add(
            ColorModel(
                ContextCompat.getColor(
                    this,
                    R.color.prussianBlue
                ), false, "prussianBlue"
            )
        )
        colorList.add(
            ColorModel(
                ContextCompat.getColor(
                    this,
                    R.color.lightBrown
                ), false, "lightBrown"
            )
        )
        colorList.add(
            ColorModel(
                ContextCompat.getColor(
                    this,
                    R.color.darkSkyBlu
                ), false, "darkSkyBlu"
            )
        )
        colorList.add(
            ColorModel(
                ContextCompat.getColor(
                    this,
                    R.color.brightMehndi
                ), false, "brightMehndi"
            )
        )
        return colorList
    }
}
