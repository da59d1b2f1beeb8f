// Stand-in for MPAndroidChart's data classes (com.github.mikephil.charting.data), which no registry
// serves. They keep the values and styling the app gives; the chart views in charts/ draw them.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

open class Entry(var x: Float, var y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

open class DataSet<T : Entry>(val entries: List<T>, val label: String) {
    var color = Color.rgb(140, 234, 255)
    /** Text size of the value drawn beside each point; 0 draws none. */
    var valueTextSize = 17f
    var formLineWidth = 1f
    var formSize = 8f
}

class LineDataSet(entries: List<Entry>, label: String) : DataSet<Entry>(entries, label), ILineDataSet {
    var lineWidth = 2.5f
    var circleRadius = 4f
    var fillColor = Color.rgb(140, 234, 255)
    var fillDrawable: Drawable? = null
    internal var circleFill = Color.rgb(140, 234, 255)
    internal var circleHole = true
    internal var filled = false

    fun setDrawIcons(enabled: Boolean) {}
    fun setCircleColor(color: Int) { circleFill = color }
    fun setDrawCircleHole(enabled: Boolean) { circleHole = enabled }
    fun setDrawFilled(enabled: Boolean) { filled = enabled }
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label), IBarDataSet {
    /** One colour per entry, by index; empty means every bar takes color. */
    var colors: MutableList<Int> = mutableListOf()
}

class LineData(val dataSets: List<ILineDataSet>)

class BarData(vararg sets: IBarDataSet?) {
    val dataSets = sets.filterNotNull()
    var barWidth = 0.85f
}
