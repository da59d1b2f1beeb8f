/*
 * Edits the note text format (font size, font family and color) and saves it back to preferences.
 * onCreate loads a FontData from PrefManager, shows its values in the selection labels and binds
 * the bottom-sheet behaviors. Taps on the size or family triggers open a sheet whose options
 * change that same FontData in memory, and the color dialog reports back through onColorItemClick.
 * A touch outside an expanded sheet collapses it. The edits are written back only in
 * onBackPressed, and only once no family or size sheet is expanded.
 */
package com.quatetia.journal.ui.note

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.clickWithDebounce
import com.quatetia.journal.utils.color.ColorSelectionDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.activity_font_formatting.*

class FontFormattingActivity : BaseActivity(), View.OnClickListener,
    ColorSelectionDialog.OnColorDialogClickListener {

    // Assigned in onCreate. dispatchTouchEvent, onBackPressed and the toggle helpers read them, so
    // onCreate must run before any of those.
    private lateinit var fontFamilySheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var fontSizeSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var colorSelectionSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    // Working copy read from PrefManager. Every picker changes it in place, and nothing is
    // persisted until onBackPressed calls setTextFormat.
    private lateinit var fontData:FontData
    override fun getLayout(): Int {
        return R.layout.activity_font_formatting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fontData = PrefManager.getTextFormat()
        // Only the four sizes that setTextFontSize can store (18, 24, 32, 44) have labels. Any
        // other stored value leaves the label as the layout defines it.
        when(fontData.fontSize){
            18->{
                tv_font_size_selection.text = getString(R.string.small)
            }
            24->{
                tv_font_size_selection.text = getString(R.string.normal)

            }
            32->{
                tv_font_size_selection.text = getString(R.string.large)

            }
            44->{
                tv_font_size_selection.text = getString(R.string.huge)

            }

        }
        tv_font_family_selection.text = fontData.fontFamily
        img_color.setBackgroundColor(fontData.fontColor)

        // It is fine to attach listeners before the behaviors are assigned, because the click
        // callbacks cannot run until onCreate has returned.
        setListeners()
        colorSelectionSheetBehavior =
            BottomSheetBehavior.from(bottomsheet_color_selection)
        fontFamilySheetBehavior =
            BottomSheetBehavior.from(bottomsheet_font_family)
        fontSizeSheetBehavior =
            BottomSheetBehavior.from(bottomsheet_font_size)


        // The dialog gets the stored selectedColorPosition, and its choice comes back through
        // onColorItemClick.
        tv_font_color.clickWithDebounce {
            ColorSelectionDialog(
                this,fontData.selectedColorPosition
            ).show(supportFragmentManager, "color_dialog")
        }

    }

    private fun setListeners() {
        tv_font_size.setOnClickListener(this)
        tv_font_family.setOnClickListener(this)
        tv_font_color.setOnClickListener(this)
    }

    // Each tap toggles its sheet and then binds that sheet's option listeners again. The other
    // trigger is made unclickable for 300 ms, so a quick tap on it in that window is ignored and
    // cannot toggle the second sheet straight away.
    override fun onClick(view: View?) {

        if (view == tv_font_size) {
            openCloseFontSizeBottomSheet()
            setTextFontSize()
            tv_font_family.isClickable = false
            Handler().postDelayed({
                tv_font_family.isClickable = true
            }, 300)

        } else if (view == tv_font_family) {
            openCloseFontFamilyBottomSheet()
            setTextFontFamily()
            tv_font_size.isClickable = false
            Handler().postDelayed({
                tv_font_size.isClickable = true
            }, 300)


        }

    }

    // A View holds one OnClickListener, so calling this again replaces the earlier listeners
    // rather than stacking them. Each option toggles the sheet, which is expanded at that moment,
    // so it collapses. It then stores the size and updates the label; for example, tv_large stores
    // 32 and shows the large string.
    private fun setTextFontSize() {
        tv_small.setOnClickListener {
            openCloseFontSizeBottomSheet()
            fontData.fontSize = 18
            tv_font_size_selection.text = getString(R.string.small)
        }
        tv_normal.setOnClickListener {
            openCloseFontSizeBottomSheet()
            fontData.fontSize = 24
            tv_font_size_selection.text = getString(R.string.normal)
        }
        tv_large.setOnClickListener {
            openCloseFontSizeBottomSheet()
            fontData.fontSize = 32
            tv_font_size_selection.text = getString(R.string.large)
        }
        tv_huge.setOnClickListener {
            openCloseFontSizeBottomSheet()
            fontData.fontSize = 44

                tv_font_size_selection.text = getString(R.string.huge)
        }

    }

    // The family is stored as the localized display string, the same text written to
    // tv_font_family_selection. That is why onCreate can show fontData.fontFamily directly.
    private fun setTextFontFamily() {

        tv_sans_serif.setOnClickListener {
            openCloseFontFamilyBottomSheet()
            fontData.fontFamily = getString(R.string.serif)
            tv_font_family_selection.text = getString(R.string.serif) }

        tv_monospace.setOnClickListener {
            openCloseFontFamilyBottomSheet()
            fontData.fontFamily = getString(R.string.monospace)
            tv_font_family_selection.text = getString(R.string.monospace) }

        tv_cursive.setOnClickListener {
            openCloseFontFamilyBottomSheet()
            fontData.fontFamily = getString(R.string.cursive)
            tv_font_family_selection.text = getString(R.string.cursive)
        }
        tv_roboto.setOnClickListener {
            openCloseFontFamilyBottomSheet()
            fontData.fontFamily = getString(R.string.roboto)
            tv_font_family_selection.text = getString(R.string.roboto)
        }
        tv_casual.setOnClickListener {
            openCloseFontFamilyBottomSheet()
            fontData.fontFamily = getString(R.string.casual)
            tv_font_family_selection.text = getString(R.string.casual)
        }
    }

    // color is a resource id resolved through ContextCompat. The position is kept so the dialog
    // can be opened with it next time.
    override fun onColorItemClick(color: Int, position: Int) {
        fontData.selectedColorPosition = position
       // zero-padded to six digits so colors with a small red part still parse
       val colorHex= String.format(
           "#%06X",
           ContextCompat.getColor(
               this,
               color
           ) and 0x00ffffff
       )
            // parseColor on a six-digit value gives an opaque color. For example, a resolved
            // 0x80112233 is masked to "#112233" and becomes 0xFF112233, so any alpha in the
            // resource is dropped.
            val colorInt = Color.parseColor(colorHex)
            img_color.setBackgroundColor(colorInt)
        fontData.fontColor = colorInt
    }

    // Acts only on ACTION_DOWN and checks the family, size and color sheets in that order,
    // handling just the first expanded one. Raw screen coordinates are compared with the sheet's
    // global visible rect. The event is always passed to super, so the tap still reaches the view
    // under it.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (fontFamilySheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                val outRect = Rect()
                bottomsheet_font_family.getGlobalVisibleRect(outRect)

                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    //touch event outside the bottom sheet
                    fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            } else if (fontSizeSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                val outRect = Rect()
                bottomsheet_font_size.getGlobalVisibleRect(outRect)

                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    //touch event outside the bottom sheet
                    fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            else if (colorSelectionSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                val outRect = Rect()
                bottomsheet_color_selection.getGlobalVisibleRect(outRect)

                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    //touch event outside the bottom sheet
                    colorSelectionSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    // Any state other than expanded, such as collapsed, hidden or dragging, is switched to
    // expanded.
    private fun openCloseFontFamilyBottomSheet() {
        if (fontFamilySheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        }

    }

    // Same toggle as the family sheet. The option listeners rely on it to close the sheet after a
    // choice.
    private fun openCloseFontSizeBottomSheet() {
        if (fontSizeSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

    }
    // Back first collapses an expanded family or size sheet and stays on the screen. Only when
    // neither is expanded is fontData saved and the activity finished, so leaving by any other
    // route does not persist the edits.
    override fun onBackPressed() {
        if (fontFamilySheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            fontFamilySheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }else if (fontSizeSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            fontSizeSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else{
            PrefManager.setTextFormat(fontData)
            super.onBackPressed()
        }

    }
}
