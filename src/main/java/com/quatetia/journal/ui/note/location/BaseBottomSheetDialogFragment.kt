/*
 * Bottom sheet base class that finds the sheet container when its dialog is shown and opens it
 * fully expanded. The constructor flags choose whether the container is stretched to its parent's
 * full height and whether a fixed peek height is set. Both flags are applied in the show listener,
 * where the container is looked up by the Material design_bottom_sheet id.
 */
package com.quatetia.journal.ui.note.location

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup

import com.quatetia.journal.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BaseBottomSheetDialogFragment(
    private val fullHeight: Boolean = true,
    private val draggable: Boolean = true,
    private val setPeekHeight: Boolean = false,
) : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // theme is the fragment's theme resource, so subclasses can restyle the dialog by
        // overriding getTheme.
        return BottomSheetDialog(requireContext(), theme).apply {
            setOnShowListener { dialogInterface ->
                (dialogInterface as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
                    ?.let { bottomSheet ->
                        val behavior = BottomSheetBehavior.from(bottomSheet)
                        // The height is changed before the state is set, so the expanded sheet
                        // fills the parent.
                        if (fullHeight) {
                            setupFullHeight(bottomSheet)
                        }
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        if (setPeekHeight) {
                            // Peek height is in pixels, not dp, so 400 gives a different physical
                            // height on each screen density.
                            behavior.peekHeight = 400
                        }
                    }
            }
        }
    }


    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)
            val dimDrawable = GradientDrawable()
            val navigationBarDrawable = GradientDrawable()
            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)
            val windowBackground = LayerDrawable(layers)
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)
            window.setBackgroundDrawable(windowBackground)
        }
    }


    /**
     * Changes only the height in the existing layout params and assigns them back so the view lays
     * out again.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheet.layoutParams = layoutParams
    }
}
