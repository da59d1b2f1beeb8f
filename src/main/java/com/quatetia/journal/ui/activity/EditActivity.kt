/*
 * The shown list is rebuilt on each emission of getAllActivities. selectedActivity links the
 * steps: a long press sets it, and the dialog's edit and delete act on it. onDoneClick clears it,
 * so the answer from AddNewActivity is saved as a new row; otherwise the selected row is changed
 * in place and updated. A delete goes through an alert, and only its positive answer removes the
 * row.
 */
package com.quatetia.journal.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.EditAddActivity
import com.quatetia.journal.ui.note.activity.AddNewActivity
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.utils.openActivityForResult
import com.quatetia.journal.utils.setIcon
import kotlinx.android.synthetic.main.activity_base.*
import kotlinx.android.synthetic.main.activity_edit.*

/**
 * Lists the built-in activities, then the saved ones. A tap answers the caller with the name under
 * "text" and the icon name under "textIcon". The toolbar's Add opens AddNewActivity for a new one;
 * a long press on a saved one offers edit (AddNewActivity with "edit") or delete.
 */
class EditActivity : BaseActivity(), NoteListDialog.OnOKClickListener, AlertDialogListener {
    private lateinit var viewModel: EditActivityViewModel
    private lateinit var adapter: GenericAdapter<EditAddActivity>
    // The adapter holds this same list, both from its constructor and from updateAdapter, so
    // clearing and refilling it here changes what the adapter shows.
    private val activityList = ArrayList<EditAddActivity>()
    // The saved activity being edited or deleted; null while a new one is being added.
    private var selectedActivity: EditAddActivity? = null

    override fun getLayout(): Int = R.layout.activity_edit

    override fun isToolbarRequired(): Boolean = true

    override fun setToolbarTitle(): String = getString(R.string.edit_activities)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigation()
        base_toolbar_done.text = getString(R.string.add)
        viewModel = ViewModelProvider(this).get(EditActivityViewModel::class.java)
        // onBindData sets fresh click listeners on each bind, so each row's listeners capture the
        // item shown at that moment.
        adapter = object : GenericAdapter<EditAddActivity>(activityList, R.layout.item_edit_activity) {
            override fun onBindData(holder: RecyclerView.ViewHolder, item: EditAddActivity) {
                val textView = holder.itemView.findViewById<AppCompatTextView>(R.id.tv_edit_activity)
                textView.text = item.activityName
                textView.setIcon(item.activityIcon)
                textView.setOnClickListener {
                    // The caller reads the chosen name under "text" and the icon name under
                    // "textIcon"; finish() returns control to it right away.
                    setResult(
                        Activity.RESULT_OK,
                        Intent().putExtra("text", item.activityName).putExtra("textIcon", item.activityIcon)
                    )
                    finish()
                }
                // Only saved activities (they have a Room id) can be edited or deleted.
                textView.setOnLongClickListener {
                    if (item.id != null) {
                        selectedActivity = item
                        // The dialog reports the user's choice back through this activity's
                        // onEditClick or onDeleteClick.
                        NoteListDialog(2, this@EditActivity).show(supportFragmentManager, getString(R.string.tag_new_note))
                    }
                    // Returning false for a built-in row leaves the long press unconsumed, so no
                    // dialog opens and selectedActivity is left as it was.
                    item.id != null
                }
            }
        }
        rv_edit_activity.adapter = adapter
        viewModel.getAllActivities().observe(this) {
            // With 14 built-in names and 3 saved rows, the list has 17 entries: built-ins at
            // positions 0 to 13, then the saved rows in the order the query returned them.
            activityList.clear()
            // A built-in activity's icon name is its own name, which setIcon knows.
            defaultActivities.mapTo(activityList) { name -> EditAddActivity(activityName = name, activityIcon = name) }
            activityList.addAll(it)
            adapter.updateAdapter(activityList)
        }
    }

    override fun onDoneClick() {
        // Clearing this sends the coming result down the add branch, even if an earlier long press
        // had selected a row.
        selectedActivity = null
        openActivityForResult<AddNewActivity>(ACTIVITY_REQUEST_CODE)
    }

    override fun onEditClick() {
        // The selected row goes as a Parcelable under "edit", so AddNewActivity can start from its
        // current name and icon.
        openActivityForResult<AddNewActivity>(ACTIVITY_REQUEST_CODE) { putExtra("edit", selectedActivity) }
    }

    override fun onDeleteClick() {
        alert(getString(R.string.alert), getString(R.string.want_to_delete), this)
    }

    override fun onPositiveClick() {
        // A null selection does nothing, so no delete runs without a row chosen by a long press.
        selectedActivity?.let { viewModel.deleteActivity(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // AddNewActivity answers with result code 101.
        if (requestCode == ACTIVITY_REQUEST_CODE && resultCode == 101 && data != null) {
            // The object changed here is the one held in activityList. The row shows its new
            // values once getAllActivities emits again after the update.
            val edited = selectedActivity
            if (edited != null) {
                edited.activityName = data.getStringExtra("text")
                edited.activityIcon = data.getStringExtra("textIcon")
                viewModel.updateActivity(edited)
            } else {
                viewModel.addActivity(
                    EditAddActivity(activityName = data.getStringExtra("text"), activityIcon = data.getStringExtra("textIcon"))
                )
            }
        }
    }

    companion object {
        /**
         * onActivityResult acts only on answers that carry this request code.
         */
        private const val ACTIVITY_REQUEST_CODE = 181
        private val defaultActivities = listOf(
            "Running", "Workout", "Reading", "Studying", "Working", "Meeting", "Driving",
            "Travelling", "Partying", "Playing", "Gaming", "Watching Movie", "Relaxing", "Sleeping"
        )
    }
}
