// Stand-in for MPAndroidChart's IndexAxisValueFormatter, which no registry serves: an axis value is
// read as an index into the given labels.
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

class IndexAxisValueFormatter(private val values: List<String>) {
    fun getFormattedValue(value: Float): String = values.getOrNull(value.roundToInt()) ?: ""
}
