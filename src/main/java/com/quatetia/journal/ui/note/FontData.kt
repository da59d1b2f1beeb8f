/*
 * Mutable text style settings for a note, each with a default.
 */
package com.quatetia.journal.ui.note

data class FontData(
	var fontSize: Int = 24, var fontFamily: String = "serif",
	var fontColor: Int = -15658735, var selectedColorPosition: Int = 16
)
