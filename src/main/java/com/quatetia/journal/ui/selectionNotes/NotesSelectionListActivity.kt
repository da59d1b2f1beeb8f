/*
 * Lets the user pick notes or a backup and moves them between the device's note store and
 * Firebase, in one of four modes set by the "type" intent extra: sync, fetch, backup or restore.
 * onCreate reads the mode first, then sets the toolbar title and decides which list is shown and
 * where its data comes from. Sync and backup list the local notes from NotesViewModel. Fetch and
 * restore ask FirebaseHelper for cloud notes or backup points and handle the results in the
 * FirebaseDataListener methods below. Selection state lives in selectableNotesList, which the
 * adapter shows and which onNoteSelected and the select-all button both change. The done button
 * then runs handleData for the mode. Before notes are written to either side, titles that match a
 * note with a different id are listed in an alert, so the user can replace or skip them.
 */
package com.quatetia.journal.ui.selectionNotes

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.firebase.FirebaseDataListener
import com.quatetia.journal.data.firebase.FirebaseHelper
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.utils.makeGone
import com.quatetia.journal.utils.makeVisible
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.NotesViewModel
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Serves as the item listener for both selection adapters and as the FirebaseDataListener, so
 * every adapter and FirebaseHelper call here is given this instance as its callback target.
 */
class NotesSelectionListActivity : BaseActivity(),
    NotesSelectionAdapter.OnNoteItemSelectListener,
    FirebaseDataListener,
    BackupSelectionAdapter.OnBackupItemClickListener {

    /**
     * Gate for the toolbar done button. onClick runs handleData only while this is true, then sets
     * it false. onNoteSelected and the select-all button set it true again, so after one Done tap
     * the selection must change before Done acts again.
     */
    var isClickAble = true
    /**
     * Mode read from the "type" extra. A missing extra gives 0, which makes setToolbar and
     * handleData show ERROR!. A value matching no Constants type leaves the screen with no list
     * set up.
     */
    private var screenType = 0

    /**
     * Assigned in initRecyclerView for sync and backup, and in onNotesDownloaded for fetch.
     * Restore never assigns it; its notes list stays hidden.
     */
    private lateinit var adapter: NotesSelectionAdapter
    /**
     * Backing list of the notes adapter. onNoteSelected, the select-all button and handleData all
     * read or change isSelected on these same model objects.
     */
    private val selectableNotesList = ArrayList<SelectableNoteModel>()
    /**
     * Backups shown in restore mode, newest first. onBackupClick looks up an entry by adapter
     * position, so this list must keep the adapter's order.
     */
    private val backupList = ArrayList<BackupNotesModel>()
    private lateinit var viewModel: NotesViewModel
    /**
     * Copy of every note on the device, replaced on each emission from getAllNotes. Fetch and
     * restore compare against it to find title clashes.
     */
    private val localNotesList = ArrayList<Note>()
    /**
     * True while the button reads Deselect All. onNoteSelected and the select-all click keep it in
     * step with the actual selections.
     */
    private var isAllSelected = false
    /**
     * Set only by the sync branch of handleData and read by onSyncedNotesDownload. Reading it
     * before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedNotesList: ArrayList<Note>


    override fun getLayout(): Int = R.layout.activity_notes_selectable_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be read before setToolbar and initRecyclerView, because both branch on screenType.
        screenType = intent.getIntExtra("type", 0)
        setListeners()
        hideBottomNavigation()
        setToolbar()
        initRecyclerView()
    }

    /**
     * Called by the notes adapter when one row's selection changes. It updates the model, keeps
     * the select-all label consistent and rebinds that row.
     */
    override fun onNoteSelected(position: Int, isSelected: Boolean) {
        // Posting runs the update after the current event or layout pass, so notifyItemChanged is
        // not called while the RecyclerView may still be laying out rows.
        findViewById<RecyclerView>(R.id.rv_notesSelection).post {
            selectableNotesList[position].isSelected = isSelected
            val filterFalse = selectableNotesList.filter {
                !it.isSelected
            }
            val filterTrue = selectableNotesList.filter {
                it.isSelected
            }
            // With three notes all selected, deselecting one leaves filterFalse with one entry, so
            // the label returns to Select All. With two of three selected, selecting the third
            // makes filterTrue.size 3, equal to the list size, so the label becomes Deselect All.
            if (isAllSelected) {
                if (filterFalse.isNotEmpty()) {
                    isAllSelected = false
                    findViewById<AppCompatButton>(R.id.btn_select_all).text = "Select All"
                }
            } else {
                if (filterTrue.size == selectableNotesList.size) {
                    isAllSelected = true
                    findViewById<AppCompatButton>(R.id.btn_select_all).text = "Deselect All"
                }
            }
            // Any selection change re-enables the done button.
            isClickAble = true
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Tells the clicked view apart by comparing it with each view looked up by id.
     */
    override fun onClick(v: View?) {
        when {
            v == findViewById<AppCompatTextView>(R.id.base_toolbar_done) -> {
                Timber.d("click>>click")
                // A second tap is ignored until isClickAble becomes true again. preventTwoClick is
                // applied here and also at the end of handleData.
                if (isClickAble) {
                    handleData()
                    findViewById<AppCompatTextView>(R.id.base_toolbar_done).preventTwoClick()
                    Timber.d("click>>false")
                    isClickAble = false
                }
            }
            v == findViewById<AppCompatImageView>(R.id.base_back) -> {
                onBackPressed()
            }
            v == findViewById<AppCompatButton>(R.id.btn_select_all) -> {
                // Re-enables Done even when the list is empty.
                isClickAble = true
                // The empty-list guard also keeps adapter untouched in fetch mode before
                // onNotesDownloaded has assigned it.
                if (selectableNotesList.size > 0) {
                    isAllSelected = !isAllSelected
                    if (isAllSelected) {
                        findViewById<AppCompatButton>(R.id.btn_select_all).text = "Deselect All"
                    } else {
                        findViewById<AppCompatButton>(R.id.btn_select_all).text = "Select All"
                    }
                    for (model in selectableNotesList) {
                        model.isSelected = isAllSelected
                    }
                    // Every model changes at once, so the whole adapter is refreshed rather than
                    // single rows.
                    adapter.updateAdapter(selectableNotesList)
                }
            }
        }
    }

    /**
     * Leaving is blocked while FirebaseHelper.isProcessing is true. Otherwise the loading view is
     * hidden and touches are re-enabled before finishing.
     */
    override fun onBackPressed() {
        if (FirebaseHelper.isProcessing) {
            showToast("Please wait until Upload Finishes.")
        } else {
            showLoadingAndRestrictTouch(false)
            super.onBackPressed()
        }

    }

    /**
     * Fetch mode. Shows the cloud notes for selection. An empty list only shows the toast and the
     * no-entries text.
     */
    override fun onNotesDownloaded(notesList: ArrayList<SelectableNoteModel>) {
        if (notesList.size == 0) {
            showToast("No Data Found!")
            findViewById<AppCompatTextView>(R.id.tv_no_entries).makeVisible()
        } else {
            // The second date is compared with the first, so the list ends up newest
            // first. Every note must carry an uploadedDate in this US-locale pattern, or the
            // comparison throws.
            notesList.sortWith(Comparator { first, second ->
                val simpleDateFormat = SimpleDateFormat("EEE yyyy-MM-dd hh:mm:ss a", Locale.US)
                val secondDate = simpleDateFormat.parse(second.note?.uploadedDate!!)
                val firstDate = simpleDateFormat.parse(first.note?.uploadedDate!!)
                secondDate!!.compareTo(firstDate)
            })
            // The cloud notes are copied into selectableNotesList, so the select-all button and
            // handleData work on the same objects the new adapter shows. The adapter is created
            // here because fetch mode has none until now.
            selectableNotesList.clear()
            selectableNotesList.addAll(notesList)
            adapter = NotesSelectionAdapter(selectableNotesList, this)
            findViewById<RecyclerView>(R.id.rv_notesSelection).adapter = adapter
            findViewById<RecyclerView>(R.id.rv_notesSelection).layoutManager =
                LinearLayoutManager(this)
        }
    }

    /**
     * Restore mode. The parameter shadows the field, so this.backupList is the stored copy. An
     * empty result shows the no-entries text without a toast.
     */
    override fun onBackupsDownload(backupList: ArrayList<BackupNotesModel>) {
        if (backupList.size == 0) {
            findViewById<AppCompatTextView>(R.id.tv_no_entries).makeVisible()
        } else {
            // Same newest-first order as onNotesDownloaded, but on dateStr with a literal 'at' and
            // no seconds. A dateStr not in this pattern makes parse throw.
            backupList.sortWith(Comparator { first, second ->
                val simpleDateFormat = SimpleDateFormat("EEE yyyy-MM-dd 'at' hh:mm a", Locale.US)
                val secondDate = simpleDateFormat.parse(second.dateStr)
                val firstDate = simpleDateFormat.parse(first.dateStr)
                secondDate!!.compareTo(firstDate)
            })
            this.backupList.clear()
            this.backupList.addAll(backupList)
            findViewById<RecyclerView>(R.id.rv_backup_selection).adapter =
                BackupSelectionAdapter(this.backupList, this)
            findViewById<RecyclerView>(R.id.rv_backup_selection).layoutManager =
                LinearLayoutManager(this)
        }
    }

    /**
     * Sync mode, second step after getAllSyncedNotes in handleData. A selected note clashes when a
     * cloud note has the same title but a different id.
     */
    override fun onSyncedNotesDownload(allSyncedNotes: ArrayList<Note>) {
        val buffer = StringBuffer()
        selectedNotesList.forEach { note ->
            val isNotePresent = allSyncedNotes.any {
                it.title == note.title && it.id != note.id
            }
            if (isNotePresent)
                buffer.append(note.title + ",")
        }

        // With no clashes the upload starts at once. With clashes, OK uploads the whole selection,
        // clashing notes included, and Cancel uploads nothing. The backup branch of handleData
        // makes the same call with true.
        if (buffer.isEmpty()) {
            FirebaseHelper.uploadNotesToFirebase(
                selectedNotesList,
                this@NotesSelectionListActivity, false
            )
        } else {
            alert(
                "",
                "Note(s) : " + buffer + " are already synced on the Cloud and contain different data. Hit OK to replace these notes on the Cloud or CANCEL to discard the Sync Process.\n*You can also separately Backup these notes so that you can restore them at a later stage.",
                object : AlertDialogListener {
                    override fun onPositiveClick() {
                        FirebaseHelper.uploadNotesToFirebase(
                            selectedNotesList,
                            this@NotesSelectionListActivity, false
                        )
                    }

                    override fun onNegativeClick() {
                    }
                }
            )
        }
    }

    /**
     * Restore mode. After confirmation, writes the chosen backup's notes to the device and then
     * requests those titles from FirebaseHelper with the flag true.
     */
    override fun onBackupClick(position: Int) {
        alert(
            "Restore",
            "Restore Notes from this Backup?",
            object : AlertDialogListener {
                override fun onPositiveClick() {
                    // ViewModelProvider on this activity returns the same NotesViewModel instance
                    // that getAllLocalNotes stored in the field.
                    val viewModel =
                        ViewModelProvider(this@NotesSelectionListActivity).get(NotesViewModel::class.java)
                    val notesList = backupList[position].noteList
                    val commonNotesToLocal = ArrayList<Note>()
                    val selectedNoteTitlesList = ArrayList<String>()
                    // With a local note Work of id 3, a backup note Home of id 3 has its id
                    // cleared. A backup note Work of id 7 marks the local Work as a clash.
                    localNotesList.forEach { note ->

                        // Clears the id of backup notes that share it with a differently titled local note
                        val isContain = notesList.any {
                            if (it.title != note.title) {
                                if (it.id == note.id) {
                                    it.id = null
                                }
                            }
                            it.title == note.title && it.id != note.id
                        }

                        if (isContain) {
                            commonNotesToLocal.add(note)
                        }
                    }
                    // An empty backup ends here without any call. Every backup note needs a
                    // non-null title, since all titles are collected for the Firebase request.
                    if (notesList.size > 0) {
                        notesList.forEach { note ->
                            selectedNoteTitlesList.add(note.title!!)
                        }

                        if (commonNotesToLocal.size > 0) {
                            val buffer = StringBuffer()
                            commonNotesToLocal.forEach { it ->
                                buffer.append(it.title + ", ")
                            }
                            alert(
                                "",
                                "Note(s): " + buffer + " are already present on your device.\nHit OK to replace the Notes or Cancel drop these notes and fetch other notes.",
                                object : AlertDialogListener {
                                    // OK removes the clashing local notes, adds every backup note
                                    // and requests all backup titles.
                                    override fun onPositiveClick() {
                                        commonNotesToLocal.forEach { note ->
                                            viewModel.deleteNote(note)
                                            Timber.d("dddddddddddddd ${note.title} noteDetailSize ${note.noteDetail?.size}")
                                        }
                                        notesList.forEach { note ->
                                            viewModel.addNote(note)
                                        }
                                        FirebaseHelper.getNotesFromFirebase(
                                            selectedNoteTitlesList,
                                            this@NotesSelectionListActivity, true
                                        )
                                    }

                                    // Cancel drops the clashing titles from the request and
                                    // requests the rest.
                                    override fun onNegativeClick() {
                                        commonNotesToLocal.forEach { note ->
                                            note.title?.let { selectedNoteTitlesList.remove(it) }
                                        }
                                        FirebaseHelper.getNotesFromFirebase(
                                            selectedNoteTitlesList,
                                            this@NotesSelectionListActivity, true
                                        )
                                    }
                                }
                            )
                        } else {
                            // No clashes: every backup note is added and all titles are requested.
                            notesList.forEach { note ->
                                viewModel.addNote(note)
                            }
                            FirebaseHelper.getNotesFromFirebase(
                                selectedNoteTitlesList,
                                this@NotesSelectionListActivity, true
                            )
                        }
                    }
                }

                override fun onNegativeClick() {
                }
            }
        )
    }

    /**
     * Runs the done action for the current mode after a network check. Restore has no branch,
     * because setToolbar hides the done button in that mode.
     */
    private fun handleData() {
        if (Constants.isNetworkAvailable()) {
            if (screenType != 0) {
                when (screenType) {
                    Constants.TYPE_SYNC_DATA -> {
                        // Sync Data
                        selectedNotesList = ArrayList<Note>()
                        selectableNotesList.forEach { it ->
                            if (it.isSelected)
                                selectedNotesList.add(it.note!!)
                        }
                        // Only 1 to 15 notes go on to the clash check. For example, 16 selected
                        // notes give the limit toast and nothing is sent.
                        if (selectedNotesList.size > 0) {
                            if (selectedNotesList.size <= 15) {
                                FirebaseHelper.getAllSyncedNotes(this@NotesSelectionListActivity)
                            } else {
                                showToast("Max 15 Entries can be Selected!")
                            }
                        } else {
                            showToast("Please Select at least one Entry!")
                        }
                    }
                    Constants.TYPE_FETCH_DATA -> {
                        // A local that shadows the field; fetch never touches the field.
                        val selectedNotesList = ArrayList<Note>()
                        val commonNotesToLocal = ArrayList<Note>()
                        val selectedNoteTitlesList = ArrayList<String>()
                        selectableNotesList.forEach {
                            if (it.isSelected) {
                                selectedNotesList.add(it.note!!)
                                // Every selected cloud note needs a non-null note and title here.
                                selectedNoteTitlesList.add(it.note!!.title!!)
                            }
                        }
                        // Same clash rule as onBackupClick, applied to the selected cloud notes. A
                        // selected note with a local note's title but a different id puts that
                        // local note in commonNotesToLocal.
                        localNotesList.forEach { note ->

                            // Clears the id of selected notes that share it with a differently titled local note
                            val isContain = selectedNotesList.any {
                                if (it.title != note.title) {
                                    if (it.id == note.id) {
                                        it.id = null
                                    }
                                }
                                it.title == note.title && it.id != note.id
                            }

                            if (isContain) {
                                commonNotesToLocal.add(note)
                            }
                        }
                        // Fetch has no 15-note limit. The clash scan above runs even with nothing
                        // selected, and then finds nothing.
                        if (selectedNotesList.size > 0) {
                            if (commonNotesToLocal.size > 0) {
                                val buffer = StringBuffer()
                                commonNotesToLocal.forEach { it ->
                                    buffer.append(it.title + ", ")
                                }
                                alert(
                                    "",
                                    "Note(s): " + buffer + " are already present on your device.\nHit OK to replace the Notes or Cancel drop these notes and fetch other notes.",
                                    object : AlertDialogListener {
                                        // OK deletes the clashing local notes and requests every
                                        // selected title. Unlike restore, nothing is added locally
                                        // here.
                                        override fun onPositiveClick() {
                                            val viewModel =
                                                ViewModelProvider(this@NotesSelectionListActivity).get(
                                                    NotesViewModel::class.java
                                                )
                                            commonNotesToLocal.forEach { note ->
                                                viewModel.deleteNote(note)
                                                Timber.d("dddddddddddddd ${note.title} noteDetailSize ${note.noteDetail?.size}")
                                            }
                                            FirebaseHelper.getNotesFromFirebase(
                                                selectedNoteTitlesList,
                                                this@NotesSelectionListActivity,
                                                false
                                            )
                                        }

                                        // Cancel keeps the local versions and requests only the
                                        // titles that did not clash. If every title clashed, the
                                        // list passed is empty.
                                        override fun onNegativeClick() {
                                            commonNotesToLocal.forEach { note ->
                                                note.title?.let { selectedNoteTitlesList.remove(it) }
                                            }
                                            FirebaseHelper.getNotesFromFirebase(
                                                selectedNoteTitlesList,
                                                this@NotesSelectionListActivity,
                                                false
                                            )
                                        }
                                    }
                                )
                            } else {
                                FirebaseHelper.getNotesFromFirebase(
                                    selectedNoteTitlesList,
                                    this,
                                    false
                                )
                            }
                        } else {
                            showToast("Please Select at least one Entry!")
                        }
                    }
                    // Backup uploads the selection directly with the flag true. It has the same 1
                    // to 15 limit as sync but no clash check.
                    Constants.TYPE_BACKUP_DATA -> {
                        // Backup Data
                        val backupNotesList = ArrayList<Note>()

                        selectableNotesList.forEach { it ->
                            if (it.isSelected)
                                backupNotesList.add(it.note!!)
                        }
                        if (backupNotesList.size > 0) {
                            if (backupNotesList.size <= 15) {
                                FirebaseHelper.uploadNotesToFirebase(
                                    backupNotesList,
                                    this@NotesSelectionListActivity, true
                                )
                            } else {
                                showToast("Max 15 entries can be selected!")
                            }
                        } else {
                            showToast("Please select at least one Entry!")
                        }
                    }
                }
            } else {
                // Reached when the type extra was missing.
                showToast("ERROR!")
            }
        } else {
            showToast("Network not available!")
        }
        // Runs for every outcome, including the toast-only ones.
        findViewById<AppCompatTextView>(R.id.base_toolbar_done).preventTwoClick()
    }

    /**
     * Sets the title for the mode. Restore also hides the done button, so Done cannot be tapped in
     * that mode.
     */
    private fun setToolbar() {
        showToobar()
        if (screenType != 0) {
            when (screenType) {
                Constants.TYPE_SYNC_DATA -> findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.sync_data)
                Constants.TYPE_FETCH_DATA -> findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.fetch_data)
                Constants.TYPE_BACKUP_DATA -> findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.backup_data)
                Constants.TYPE_RESTORE_DATA -> {
                    findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.restore_data)
                    findViewById<AppCompatTextView>(R.id.base_toolbar_done).makeGone()
                }
            }
        } else {
            showToast("ERROR!")
        }
    }

    /**
     * Assigns viewModel and observes all device notes; each emission replaces localNotesList. With
     * true (sync and backup), it also rebuilds the selectable list with nothing selected. Any
     * later change to the stored notes therefore clears the user's selections, and adapter must
     * already be assigned when the observer first runs.
     */
    private fun getAllLocalNotes(initializeSelectableNotesList: Boolean) {
        viewModel = ViewModelProvider(this).get(NotesViewModel::class.java)
        viewModel.getAllNotes().observe(this, Observer {
            localNotesList.clear()
            localNotesList.addAll(it)
            if (initializeSelectableNotesList) {

                selectableNotesList.clear()
                localNotesList.forEach {
                    selectableNotesList.add(SelectableNoteModel(it, false))
                }
                adapter.updateAdapter(selectableNotesList)
            }
            // The no-entries text is only shown here, never hidden again.
            if (selectableNotesList.size == 0 && initializeSelectableNotesList) {
                findViewById<AppCompatTextView>(R.id.tv_no_entries).makeVisible()
            }
        })
    }

    private fun initRecyclerView() {
        when (screenType) {
            Constants.TYPE_SYNC_DATA, Constants.TYPE_BACKUP_DATA -> {
                findViewById<AppCompatButton>(R.id.btn_select_all).makeVisible()
                findViewById<RecyclerView>(R.id.rv_backup_selection).makeGone()
                // The observer registered here calls adapter.updateAdapter, and adapter is
                // assigned on the next lines.
                getAllLocalNotes(true)
                adapter = NotesSelectionAdapter(selectableNotesList, this)
                findViewById<RecyclerView>(R.id.rv_notesSelection).adapter = adapter
                findViewById<RecyclerView>(R.id.rv_notesSelection).layoutManager =
                    LinearLayoutManager(this)
            }

            Constants.TYPE_FETCH_DATA -> {
                // Local notes are loaded only for the clash check. The list itself comes from
                // getNotesOnlyFromFirebase.
                getAllLocalNotes(false)
                findViewById<AppCompatButton>(R.id.btn_select_all).makeVisible()
                findViewById<RecyclerView>(R.id.rv_backup_selection).makeGone()
                findViewById<RecyclerView>(R.id.rv_notesSelection).makeVisible()
                FirebaseHelper.getNotesOnlyFromFirebase(this)
            }

            Constants.TYPE_RESTORE_DATA -> {
                // As in fetch, local notes serve only the clash check in onBackupClick. The backup
                // list comes from getBackupPointsFromFirebase.
                getAllLocalNotes(false)
                findViewById<RecyclerView>(R.id.rv_notesSelection).makeGone()
                findViewById<RecyclerView>(R.id.rv_backup_selection).makeVisible()
                FirebaseHelper.getBackupPointsFromFirebase(this)
            }
        }
    }

    /**
     * True shows the loading view and sets FLAG_NOT_TOUCHABLE, so the window ignores all touches;
     * false reverses both. In this class it is called only from onBackPressed, with false.
     */
    private fun showLoadingAndRestrictTouch(showLoading: Boolean) {
        if (showLoading) {
            showLoading()
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
        } else {
            hideLoading()
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    /**
     * Routes select-all clicks to onClick, which also handles the done and back views.
     */
    private fun setListeners() {
        findViewById<AppCompatButton>(R.id.btn_select_all).setOnClickListener(this)
    }
}
