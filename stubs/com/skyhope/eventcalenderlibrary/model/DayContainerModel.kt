// Stand-in for the event calendar library's day model (com.skyhope.eventcalenderlibrary), which no
// registry serves. date is the tapped day as "d MMMM yyyy" with English month names, e.g. "5 March 2021".
package com.skyhope.eventcalenderlibrary.model

class DayContainerModel(val date: String)
