/*
 * Dialog that offers a fixed set of color swatches in a grid and returns the chosen one to its
 * caller. onViewCreated builds the list, marks any preselected position, then attaches the
 * adapter, layout manager and spacing. Tapping a swatch marks just that entry and sets the OK
 * button to pass the color resource id and position to the listener, then close. Before any tap,
 * no OK handler is set here, and Cancel only closes. The dialog and its adapter share one
 * colorList, so selection flags set here show up once the adapter is refreshed.
 */
package com.quatetia.journal.utils.color

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R

class ColorSelectionDialog(
    private var listener: OnColorDialogClickListener? = null,
    private var selectedColorPosition: Int? = null
) : DialogFragment(), ColorDialogAdapter.OnItemClickListener {
    /**
     * spanCount sets both the grid's column count and the spacing decoration, keeping the two in
     * agreement.
     */
    var spanCount = 4
    var spacing = 5
    var includeEdge: Boolean = false

    private var colorList = ArrayList<ColorModel>()
    /**
     * Assigned in onViewCreated; taps arrive only through this adapter, so it is set before
     * setSelectedColor uses it.
     */
    lateinit var adapter: ColorDialogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy rebuilt by the system has lost its caller's listener, so it closes.
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_color_selection_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addColors()

        // Runs after addColors because the marking loop walks the freshly built list.
        alreadyColorSelected()

        adapter = ColorDialogAdapter(this, colorList)
        requireView().findViewById<RecyclerView>(R.id.rv_color_dialog).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_color_dialog).layoutManager =
            GridLayoutManager(requireContext(), spanCount, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_color_dialog).addItemDecoration(
            GridSpacingItemDecoration(
                spanCount,
                spacing,
                includeEdge
            )
        )

        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

    }

    interface OnColorDialogClickListener {
        fun onColorItemClick(color: Int, position: Int)
    }

    override fun onColorItemClick(color: Int, position: Int) {
        setSelectedColor(position)

        // Each tap replaces the OK handler, so only the last tapped color and position reach the
        // listener.
        requireView().findViewById<AppCompatTextView>(R.id.tv_ok).setOnClickListener {
            listener?.onColorItemClick(color, position)
            dismiss()
        }
    }

    private fun setSelectedColor(position: Int) {
        for (i in 0 until colorList.size) {
            // Example: position 2 sets index 2 to true and all fifteen other entries to false.
            colorList[i].isSelected = i == position
        }
        adapter.updateAdapter(colorList)
    }

    private fun alreadyColorSelected() {
        // With null every entry stays unselected; a position outside the list leaves every entry
        // false.
        if (selectedColorPosition != null) {
            for (i in 0 until colorList.size) {
                colorList[i].isSelected = i == selectedColorPosition
            }
        }
    }

    private fun addColors() {
        // Positions follow this order, 0 for lightOrange through 15 for lightBlack;
        // selectedColorPosition and the position sent to the listener both index into it.
        colorList.add(ColorModel(R.color.lightOrange, false))
        colorList.add(ColorModel(R.color.orange, false))
        colorList.add(ColorModel(R.color.pink, false))
        colorList.add(ColorModel(R.color.purple, false))
        colorList.add(ColorModel(R.color.violet, false))
        colorList.add(ColorModel(R.color.navyBlue, false))
        colorList.add(ColorModel(R.color.darkSkyBlue, false))
        colorList.add(ColorModel(R.color.lightSkyBlue, false))
        colorList.add(ColorModel(R.color.blueGreen, false))
        colorList.add(ColorModel(R.color.seaGreen, false))
        colorList.add(ColorModel(R.color.parrotGreen, false))
        colorList.add(ColorModel(R.color.green, false))
        colorList.add(ColorModel(R.color.lightGreen, false))
        colorList.add(ColorModel(R.color.yellow, false))
        colorList.add(ColorModel(R.color.white, false))
        colorList.add(ColorModel(R.color.lightBlack, false))
    }

}
