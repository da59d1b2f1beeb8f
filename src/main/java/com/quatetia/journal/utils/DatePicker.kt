/*
 * Shows a system date-picker dialog that starts at a previously chosen date, or at today, and
 * reports the result through a listener. A confirmed date is passed on as the Calendar's
 * Date.toString() text, which Constants.format can parse back on the next call. Cancelling calls
 * the listener's cancel callback instead.
 */
package com.quatetia.journal.utils

import android.app.DatePickerDialog
import android.content.Context

import java.util.Calendar

open class DatePicker(
    var context: Context,
    var previousDate: String? = null,
    var listener: OnDateTimePickerClickListener
) {

    open fun getDateFromPicker() {
        val cal = Calendar.getInstance()

        // A null or empty previousDate leaves the calendar at now.
        if ( !(previousDate == null || previousDate == "") )
            cal.time = Constants.format.parse(previousDate)

        val day = cal.get(Calendar.DAY_OF_MONTH)
        val month = cal.get(Calendar.MONTH)
        val year = cal.get(Calendar.YEAR)

        // The dialog's month is zero-based, like Calendar.MONTH, so it is stored without
        // adjustment.
        val dateDialog = DatePickerDialog(context, { datePicker, yr, mnth, dayOfMonth ->
            cal.set(Calendar.YEAR, yr)
            cal.set(Calendar.MONTH, mnth)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // Only the date fields change, so the hour, minute and second come from previousDate
            // or from the current time.
            val selectedDate = cal.time.toString()
            listener.onDateTimeOkClick(selectedDate)

        }, year, month, day)

        dateDialog.show()
        dateDialog.setOnCancelListener {
            listener.onDateCancelClick()
        }
    }

    /**
     * Both methods have empty defaults, so an implementer overrides only the callback it needs.
     */
    interface OnDateTimePickerClickListener {
        fun onDateTimeOkClick(date: String) {}
        fun onDateCancelClick() {}
    }
}
