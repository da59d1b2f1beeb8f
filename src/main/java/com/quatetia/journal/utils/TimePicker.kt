/*
 * Shows a 12-hour TimePickerDialog and reports the chosen time to the listener. The dialog starts
 * at previousTime, parsed with Constants.format, when one is given. On confirm, the hour and
 * minute go into the calendar with seconds zeroed. onTimeOkClick then gets an "hh:mm AM/PM" label
 * and the calendar's Date.toString() text. Cancelling calls onTimeCancelClick.
 */
package com.quatetia.journal.utils

import android.app.TimePickerDialog
import android.content.Context
import java.util.Calendar

class TimePicker(var context: Context, private val previousTime: String? = null, var listener: OnTimePickerClickListener) {

    interface OnTimePickerClickListener {
        fun onTimeOkClick(time: String, date: String)
        fun onTimeCancelClick()
    }

    private var amPm = ""

    fun getTimeFromPicker() {
        val c = Calendar.getInstance()
        // A null or empty previousTime leaves the calendar at the current time, so the dialog
        // opens at now.
        if (previousTime != null && previousTime != "") {
            c.time = Constants.format.parse(previousTime)
        }

        val hour: Int = c.get(Calendar.HOUR_OF_DAY)
        val minute: Int = c.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(
            context,
            TimePickerDialog.OnTimeSetListener { view, hour1, minute1 ->
                c[Calendar.HOUR_OF_DAY] = hour1
                c[Calendar.MINUTE] = minute1
                c[Calendar.SECOND] = 0
                val shownTime: String = showTime(hour1, c[Calendar.MINUTE])
                val time = c.time.toString()
                listener.onTimeOkClick(shownTime, time)
            },
            hour, minute, false
        )

        timePickerDialog.setOnCancelListener {
            listener.onTimeCancelClick()
        }

        timePickerDialog.show()

    }

    /**
     * Converts a 24-hour hour to 12-hour form and sets amPm to match, e.g. 13:05 gives "01:05 PM"
     * and 0:30 gives "12:30 AM".
     */
    private fun showTime(hour: Int, min: Int): String {
        var hour = hour
        if (hour == 0) {
            hour += 12
            amPm = "AM"
        } else if (hour == 12) {
            amPm = "PM"
        } else if (hour > 12) {
            hour -= 12
            amPm = "PM"
        } else {
            amPm = "AM"
        }

        return String.format("%02d:%02d %s", if (hour == 0) 12 else hour, min, amPm)
    }
}
