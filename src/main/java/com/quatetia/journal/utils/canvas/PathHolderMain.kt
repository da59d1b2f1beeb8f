/*
 * Pairs a built Path with the color, fill and width to draw it.
 */
package com.quatetia.journal.utils.canvas

import android.graphics.Path

data class PathHolderMain(
    val color: Int,
    val fillColor: Int? = null,
    val strokeWidth: Float,
    val path: Path
) {

}
