// Stand-in for the event calendar library's CalenderEvent view (com.skyhope.eventcalenderlibrary),
// which no registry serves. A plain month view: a header with the month and arrows to the previous
// and next month, then the days in a seven-column grid. Tapping a day hands its date, as
// "d MMMM yyyy", to the callback given to initCalderItemClickCallback.
package com.skyhope.eventcalenderlibrary

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.skyhope.eventcalenderlibrary.listener.CalenderDayClickListener
import com.skyhope.eventcalenderlibrary.model.DayContainerModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CalenderEvent(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val month = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
    private val title = cell("", 18f)
    private val days = GridLayout(context).apply { columnCount = 7 }
    private var callback: CalenderDayClickListener? = null

    init {
        orientation = VERTICAL
        val header = LinearLayout(context)
        header.addView(cell("<", 18f).apply { setOnClickListener { move(-1) } })
        header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(cell(">", 18f).apply { setOnClickListener { move(1) } })
        addView(header)
        addView(days)
        showMonth()
    }

    fun initCalderItemClickCallback(listener: CalenderDayClickListener) {
        callback = listener
    }

    private fun move(months: Int) {
        month.add(Calendar.MONTH, months)
        showMonth()
    }

    private fun cell(text: String, size: Float) = TextView(context).apply {
        this.text = text
        textSize = size
        gravity = Gravity.CENTER
        val pad = (10 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    private fun addCell(view: TextView) {
        days.addView(view, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 })
    }

    private fun showMonth() {
        title.text = SimpleDateFormat("MMMM yyyy", Locale.US).format(month.time)
        days.removeAllViews()
        listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").forEach { addCell(cell(it, 12f)) }
        repeat(month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) { addCell(cell("", 14f)) }
        val today = Calendar.getInstance()
        val day = month.clone() as Calendar
        for (d in 1..month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            day.set(Calendar.DAY_OF_MONTH, d)
            val date = SimpleDateFormat("d MMMM yyyy", Locale.US).format(day.time)
            addCell(cell(d.toString(), 14f).apply {
                if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
                    setTypeface(typeface, Typeface.BOLD)
                // preventTwoClick disables this whole view for a moment; taps wait until it is enabled again
                setOnClickListener { if (this@CalenderEvent.isEnabled) callback?.onGetDay(DayContainerModel(date)) }
            })
        }
    }
}
