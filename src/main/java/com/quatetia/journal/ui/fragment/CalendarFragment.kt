/*
 * Shows a calendar view and reacts to taps on its days and on the toolbar button. Each emission of
 * all notes is turned into Date values from createdDate, and each Date is copied into its own
 * Calendar. Tapping a day opens NoteByDateActivity with the tapped date. The toolbar button opens
 * the quotes category screen.
 */
package com.quatetia.journal.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseFragment
import com.quatetia.journal.ui.QuotesCategory.QuotesCategoryActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.noteByDate.NoteByDateActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.viewModel.NotesViewModel
import com.skyhope.eventcalenderlibrary.CalenderEvent
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class CalendarFragment : BaseFragment() {

    private lateinit var viewModel: NotesViewModel
    /**
     * This is a scratch instance reused for every date. Each list entry is a clone of it.
     */
    private val calendar = Calendar.getInstance()

    companion object {
        fun getInstance() = CalendarFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The provider is scoped to this fragment, so it does not share the activity's view model.
        // Observing with viewLifecycleOwner stops updates once the view is destroyed.
        viewModel = ViewModelProvider(this)[NotesViewModel::class.java]
        setViewModel()
        manageClicks()
    }

    private fun setViewModel() {
        viewModel.getAllNotes().observe(viewLifecycleOwner) {
            val eventsDateList = ArrayList<Date>()
            val calendarList = ArrayList<Calendar>()

            for (note in it) {
                // Notes without a createdDate are skipped. Each date that fails to parse is logged
                // and shows its own toast, so three bad dates give three toasts.
                note.createdDate?.let { date ->
                    try {
                        val eventsDate = Constants.format.parse(date)
                        eventsDateList.add(eventsDate)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast("Date exception occurs.")
                    }
                }
            }
            for (tempDate in eventsDateList) {
                calendar.time = tempDate
                // Without the clone, every entry would be the same object, left holding the last
                // date set.
                calendarList.add(calendar.clone() as Calendar)
            }
        }
    }

    private fun manageClicks(){
        requireView().findViewById<AppCompatTextView>(R.id.calendar_toolbar_done).setOnClickListener{
            openActivity(QuotesCategoryActivity::class.java)
        }

        requireView().findViewById<CalenderEvent>(R.id.calendar_view).initCalderItemClickCallback {
            // The cast requires the fragment to be hosted by MainActivity; any other host would
            // throw here.
            val intent = Intent(activity as MainActivity, NoteByDateActivity::class.java)
            // This extra carries a fixed marker value. The actual day travels in
            // extra_calendar_date, taken from the tapped item.
            intent.putExtra("extra_calendar","extra_calendar_value")
            intent.putExtra("extra_calendar_date",it.date)
            startActivity(intent)

            requireView().findViewById<CalenderEvent>(R.id.calendar_view).preventTwoClick()
        }
    }
}
