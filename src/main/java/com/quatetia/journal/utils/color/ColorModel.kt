/*
 * A color resource id and whether its swatch is selected.
 */
package com.quatetia.journal.utils.color

data class ColorModel(
    var color: Int,
    var isSelected: Boolean
)
