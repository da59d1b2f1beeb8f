// Stand-in for the event calendar library's day-tap callback (com.skyhope.eventcalenderlibrary),
// which no registry serves.
package com.skyhope.eventcalenderlibrary.listener

import com.skyhope.eventcalenderlibrary.model.DayContainerModel

fun interface CalenderDayClickListener {
    fun onGetDay(dayContainerModel: DayContainerModel)
}
