// Stand-in for MPAndroidChart's axis and chart components (com.github.mikephil.charting.components),
// which no registry serves. Written from this app's calls only: the chart views in charts/ read
// these settings when they draw. No limit lines are ever added by the app, so the limit-line calls
// have nothing to act on.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

open class ComponentBase {
    var isEnabled = true
}

/** The stand-in draws no description text; callers only switch it off. */
class Description : ComponentBase()

/** The stand-in draws no legend; callers only switch it off. */
class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    /** NaN means "follow the data". */
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    internal var gridLines = true
    internal var axisLine = true
    internal var labels = true

    fun setDrawGridLines(enabled: Boolean) { gridLines = enabled }
    fun setDrawAxisLine(enabled: Boolean) { axisLine = enabled }
    fun setDrawLabels(enabled: Boolean) { labels = enabled }
    fun setDrawLimitLinesBehindData(enabled: Boolean) {}
    fun removeAllLimitLines() {}
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var valueFormatter: IndexAxisValueFormatter? = null
}

class YAxis : AxisBase() {
    /** Extra room below and above the data, in value units, used when the bound follows the data. */
    var spaceMin = 0f
    var spaceMax = 0f
    internal var zeroLine = false

    fun setDrawZeroLine(enabled: Boolean) { zeroLine = enabled }
}
