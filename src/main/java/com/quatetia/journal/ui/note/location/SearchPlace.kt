/*
 * One search result: a readable address with its latitude and longitude.
 */
package com.quatetia.journal.ui.note.location

data class SearchPlace(
    var address : String,
    var lat : Double,
    var long : Double
)
