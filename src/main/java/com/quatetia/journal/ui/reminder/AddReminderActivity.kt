/*
 * Screen for adding or editing a reminder, which it returns to the caller as an activity result.
 * If the intent carries a reminder, it is loaded into the fields and the screen counts as an edit.
 * The time field opens a TimePicker, whose OK callback writes the time and date into the reminder.
 * All reminders are observed from ReminderViewModel into a local list. onDoneClick uses that list
 * to reject a reminder whose time and description match another one before it sets the result and
 * finishes.
 */
package com.quatetia.journal.ui.reminder

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Reminder
import com.quatetia.journal.utils.TimePicker
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.ReminderViewModel

class AddReminderActivity : BaseActivity(), TimePicker.OnTimePickerClickListener
{

    companion object
    {
        const val EXTRA_GET_REMINDER_VALUE = "reminder_value_data"
        const val EXTRA_SET_REMINDER_VALUE = "set_reminder"
        const val EXTRA_GET_REMINDER_DATA = 1001
    }

    private var isEdited = false
    override fun setToolbarTitle(): String = getString(R.string.set_new_reminder)
    override fun getLayout(): Int = R.layout.activity_add_reminder
    override fun isToolbarRequired(): Boolean = true
    private lateinit var viewModel: ReminderViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[ReminderViewModel::class.java]
        setViewModel()

        hideBottomNavigation()
        getIntentData()
        listeners()
    }

    // Filled by the observer in setViewModel; until the data arrives, the duplicate check finds no
    // match.
    private val list = ArrayList<Reminder>()
    private fun setViewModel() {

        viewModel.getAllReminders().observe(this){ it ->
            list.clear()
            list.addAll(it)
        }

    }

    private fun listeners() {
        findViewById<AppCompatEditText>(R.id.et_add_time_reminder).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.et_add_time_reminder -> {
                TimePicker(this, reminder.date, this).getTimeFromPicker()
            }

        }
    }


    private var reminder: Reminder = Reminder()
    private fun getIntentData() {
        if (intent.hasExtra(EXTRA_GET_REMINDER_VALUE)) {
            reminder = intent.getParcelableExtra(EXTRA_GET_REMINDER_VALUE)!!
            setDataInField()
            isEdited = true
        }
    }

    private fun setDataInField(){
        findViewById<AppCompatEditText>(R.id.et_add_time_reminder).setText(reminder.time)
        findViewById<AppCompatEditText>(R.id.et_add_description_reminder).setText(reminder.description)
    }
    override fun onDoneClick() {

        setDataInReminder()
        // Field text has just been copied into the reminder, so this check sees whatever the time
        // field shows.
        if (reminder.time != "" && reminder.time != null) {
            checkDuplicateReminder()
        } else {
            showToast("Please enter time first.")
        }
    }

    private fun setDataInReminder() {
        reminder.time = findViewById<AppCompatEditText>(R.id.et_add_time_reminder).text.toString()
        reminder.description =
            findViewById<AppCompatEditText>(R.id.et_add_description_reminder).text.toString()
                .trimStart().trimEnd()
        // Every reminder saved from this screen is marked active.
        reminder.status = true
    }

    private fun checkDuplicateReminder() {
        // The reminder's own id is excluded, so saving an edited reminder unchanged is not flagged
        // as its own duplicate. For example, an existing reminder with time T and description
        // "Walk" blocks a new T/"Walk" but not a T/"Run".
        val filteredList =
            list.filter { item -> item.id != reminder.id && item.time == reminder.time && item.description == reminder.description }

        if (filteredList.isEmpty()) {
            // setIntent sets RESULT_OK with the reminder and calls finish before the base class's
            // onDoneClick runs.
            setIntent()
            super.onDoneClick()
        } else {
            showToast("Duplicate! Please add another reminder.")
        }
    }


    private fun setIntent() {
        val intent = Intent()
        intent.putExtra(EXTRA_SET_REMINDER_VALUE, reminder)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onTimeOkClick(time: String,date: String) {
        reminder.time = time
        reminder.date = date
        findViewById<AppCompatEditText>(R.id.et_add_time_reminder).setText(time)
    }

    override fun onTimeCancelClick() {

    }


}
