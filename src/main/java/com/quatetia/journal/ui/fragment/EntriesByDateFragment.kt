/*
 * Shows the journal notes created on the day that MainActivity holds as selectedDate, in a
 * RecyclerView with title search, two sort toggles and a long-press menu to rename, redate or
 * delete a note. onViewCreated wires the click listeners, builds the adapter and then observes the
 * view model's note list. Each emission rebuilds noteList (that day's notes) and entryCreationList
 * (every note), runs the achievement and review-prompt checks and refreshes the list. Search and
 * sorting never change noteList: they give the adapter a filtered or sorted copy, and clearing the
 * search or toggling a sort again gives noteList back. The add buttons open NoteActivity or
 * BuyPremiumActivity depending on the activity's purchase state and on whether a note was already
 * made today.
 */
package com.quatetia.journal.ui.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.base.BaseFragment
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.note.NoteActivity
import com.quatetia.journal.ui.note.NoteDetailAdapter
import com.quatetia.journal.ui.review.ReviewDialog
import com.quatetia.journal.utils.AchievementsDialog
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.DatePicker
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.NoteTitleDialog
import com.quatetia.journal.utils.bottomSheet.SortNoteBottomSheet
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.utils.listeners.SortNoteListener
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.show
import com.quatetia.journal.viewModel.NotesViewModel
import java.text.ParsePosition
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EntriesByDateFragment : BaseFragment(), View.OnClickListener, SortNoteListener {
    /**
     * Created in onViewCreated, scoped to this fragment; it supplies the notes and receives the
     * updates and deletes from the long-press menu.
     */
    lateinit var viewModel: NotesViewModel
    /**
     * Assigned in setUpAdapter; the keyboard listener, the search watcher, the note observer and
     * both sort callbacks all call it, so it must be set before any of them runs.
     */
    private lateinit var adapter: GenericAdapter<Note>
    /**
     * Notes of the selected day, in reverse of the order the view model emits them; the fixed
     * baseline that search and sorting fall back to.
     */
    private val noteList = arrayListOf<Note>()
    /**
     * Every note from the latest emission, unfiltered; used for the review prompt count and the
     * one-note-per-day check in onClick.
     */
    private val entryCreationList = arrayListOf<Note>()
    /**
     * Toggle: true means the next sortByName call sorts, false means it restores noteList. It is
     * independent of sortByDate.
     */
    private var sortByName = true
    private var sortByDate = true
    /**
     * Kept in a field so onDestroyView can unregister the same instance.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    companion object {
        /**
         * Takes no arguments; the day shown is read from MainActivity.selectedDate.
         */
        fun getInstance() = EntriesByDateFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_enteries_by_dates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[NotesViewModel::class.java]
        (activity as MainActivity).hideToolbar()
        setListeners()
        // The adapter must exist before getNoteData, since the observer may call
        // adapter.updateAdapter straight away and an unset lateinit adapter would throw.
        setUpAdapter()
        getNoteData()
        searchOfNotes()

        /*This listener is called when the soft keyboard appears or disappears*/
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // The listener is taken off the window in onDestroyView. Until then it acts only while
            // this view is the fragment's current one.
            if (this@EntriesByDateFragment.view !== view) return@OnGlobalLayoutListener
            // Filled by getWindowVisibleDisplayFrame with the part of the window that is not
            // covered.
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            val screenHeight = view.rootView.height

            // Height of the root view not covered by the visible display frame.
            val keypadHeight = screenHeight - (r.bottom - r.top)

            // Example: a root view 2000 pixels tall with a visible frame from 0 to 1200 gives 800,
            // above 500, so the keyboard counts as open; a frame from 0 to 1900 gives 100 and
            // counts as closed.
            if (keypadHeight > 500) {
                /*when soft keyboard is open*/
                requireView().findViewById<AppCompatEditText>(R.id.et_date_by_entry).requestFocus()
            } else {
                /*when soft keyboard is close*/
                if (requireView().findViewById<AppCompatEditText>(R.id.et_date_by_entry) != null) {
                    // On close, only a focused search field is handled, so a keyboard opened for
                    // other input leaves the search UI alone.
                    if (requireView().findViewById<AppCompatEditText>(R.id.et_date_by_entry).hasFocus()) {
                        val noteText =
                            requireView().findViewById<AppCompatEditText>(R.id.et_date_by_entry)
                                .text.toString()
                        // An empty search field collapses back to the title and search icon; a
                        // field with text stays open with its filtered results.
                        if (noteText == "") {

                            //hide the search field
                            requireView().findViewById<AppCompatEditText>(R.id.et_date_by_entry)
                                .hide()

                            //show the title
                            requireView().findViewById<AppCompatTextView>(R.id.tv_title).show()

                            //show the search icon
                            requireView().findViewById<AppCompatImageView>(
                                R.id.img_search_note_by_date
                            ).show()

                            // Restores the whole day list that the search had narrowed.
                            adapter.updateAdapter(items = noteList)

                            // layout_no_note is the empty state for the day itself, separate from
                            // the search's tv_no_entry_found.
                            if (noteList.isEmpty()) {
                                requireView().findViewById<View>(R.id.layout_no_note).show()
                            } else {
                                requireView().findViewById<View>(R.id.layout_no_note).hide()
                            }
                        }

                    }
                }
            }

        }
        // Fires on every layout pass of the window, not only on keyboard changes, so the body must
        // cope with running repeatedly.
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

    }

    override fun onDestroyView() {
        // The view may already be off the window here, so the listener is taken from the
        // window's own observer.
        requireActivity().window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    /**
     * Filters the day's notes by title as the user types: the query is trimmed at both ends and
     * matched case-insensitively as a substring, so "  Trip " finds a note titled "Summer TRIP".
     * Notes with a null title never match.
     */
    private fun searchOfNotes() {
        requireView().findViewById<AppCompatEditText>(R.id.et_date_by_entry).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    // Text that is empty after trimming takes the else branch and shows the full
                    // day list again.
                    if (p0?.trimStart()?.trimEnd() != "") {
                        val searchItemList = arrayListOf<Note>()
                        for (note in noteList) {
                            if (note.title?.lowercase()
                                    ?.contains(p0.toString().trimStart().trimEnd().lowercase()) == true
                            ) {
                                searchItemList.add(note)
                            }
                        }
                        // The filtered copy goes to the adapter only; noteList keeps every note of
                        // the day for the next query.
                        adapter.updateAdapter(searchItemList)
                        val tvNoEntryFound =
                            requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found)
                        // An empty result shows the no-match message instead of the no-notes
                        // layout.
                        if (searchItemList.isEmpty()) {
                            tvNoEntryFound.show()
                        } else {
                            tvNoEntryFound.hide()
                        }
                    } else {
                        adapter.updateAdapter(noteList)
                        val tvNoEntryFound =
                            requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found)
                        if (noteList.isEmpty()) {
                            tvNoEntryFound.show()
                        } else {
                            tvNoEntryFound.hide()
                        }
                    }
                }
            })
    }


    private fun getNoteData() {
        // Tied to viewLifecycleOwner, so the observer stops with this view; each emission rebuilds
        // both lists from scratch.
        viewModel.getAllNotes().observe(viewLifecycleOwner) {
            noteList.clear()
            entryCreationList.clear()
            entryCreationList.addAll(it)
            // The achievement helpers take an ArrayList, so the emitted list is cast once and
            // passed to all three.
            openAchievementsDialog(it as ArrayList<Note>)
            openAchievementsComplicated(it)
            openAchievementsDedicated(it)
            // The review dialog shows when the total reaches exactly 3, the one-time flag is set
            // and no review is recorded; showing it clears the flag. Any other total sets the flag
            // again. Example: 2 notes set the flag, the third note shows the dialog, and a later
            // emission still at 3 does not show it again.
            if (entryCreationList.size == 3) {
                if (PrefManager.oneTimeReviewPopUp == "One Time PopUp") {
                    if (!PrefManager.reviewDone) {
                        PrefManager.clearOneTimeReviewPopUp()
                        openReviewDialog()
                    }
                }
            } else {
                PrefManager.setOneTimeReviewPopUp()
            }
            // Notes are matched by day: both dates are reduced to simpleFormat text and compared.
            // A note whose createdDate is null or does not parse is skipped, while selectedDate
            // must parse with Constants.format.
            val list = arrayListOf<Note>()
            for (note in it) {
                if (Constants.simpleFormat.format(Constants.format.parse(note.createdDate ?: continue, ParsePosition(0)) ?: continue)
                    == Constants.simpleFormat.format(Constants.format.parse((activity as MainActivity).selectedDate)!!)
                ) {
                    list.add(note)
                }
            }
            noteList.addAll(list)
            // Reverses the emitted order before display, which is the order search and the sort
            // toggles restore.
            noteList.reverse()
            adapter.updateAdapter(noteList)
            if (noteList.isEmpty()) {
                requireView().findViewById<View>(R.id.layout_no_note).show()
            } else {
                requireView().findViewById<View>(R.id.layout_no_note).hide()
            }
            // New data always hides the search's no-match message.
            requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found).hide()
        }

    }

    /**
     * All five image buttons share this fragment as click listener; the empty-state image also
     * gets the edit drawable as its background.
     */
    private fun setListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.img_back_entries_by_dates)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.img_add_note_by_date)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.img_search_note_by_date)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.img_sort_note_by_date)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.img_no_notes_by_date)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.img_no_notes_by_date)
            .setBackgroundResource(R.drawable.ic_edit)
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            // Back returns to the activity's entries fragment instead of popping a back stack.
            R.id.img_back_entries_by_dates -> {
                (activity as MainActivity).loadFragment((activity as MainActivity).entriesFragment)
            }
            R.id.img_add_note_by_date, R.id.img_no_notes_by_date -> {
                val activity = (activity as MainActivity)
                // Three cases open NoteActivity directly: no purchase result with a non-empty
                // defaultPurchaseTime that compareDate rejects; a purchase result whose order id
                // was found; or a purchase result without a found order id but with the same
                // defaultPurchaseTime condition as the first case. Any other state falls to the
                // daily check below.
                if ((activity.purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                        PrefManager.defaultPurchaseTime
                    ))
                    || (activity.purchasesResult?.isNotEmpty() == true && activity.purchaseOrderIdFind)
                    || (activity.purchasesResult?.isNotEmpty() == true && !activity.purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                        PrefManager.defaultPurchaseTime
                    ))
                ) {
                    openActivity(NoteActivity::class.java) {
                        it.putString(
                            "add_note_date",
                            activity.selectedDate
                        )
                    }
                } else {
                    // Collects every note whose entryCreation falls on today; one or more sends
                    // the user to BuyPremiumActivity, none lets them add a note for the selected
                    // day.
                    val list = arrayListOf<Note>()
                    for (note in entryCreationList) {
                        val calender = Calendar.getInstance()
                        if (note.entryCreation != null) calender.time =
                            Constants.format.parse(note.entryCreation!!)!!
                        val entryDateMonth =
                            calender.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                        val entryDate = "$entryDateMonth ${calender.get(Calendar.DATE)}"
                        val entryDateYear = calender.get(Calendar.YEAR)

                        val todayCalender = Calendar.getInstance()
                        val todayMonth =
                            todayCalender.getDisplayName(
                                Calendar.MONTH,
                                Calendar.LONG,
                                Locale.getDefault()
                            )
                        val todayDate = "$todayMonth ${todayCalender.get(Calendar.DATE)}"
                        val todayYear = todayCalender.get(Calendar.YEAR)
                        // The day must match on month name, day of month and year; the month name
                        // comes from the default locale on both sides, so the comparison stays
                        // consistent.
                        if (todayDate == entryDate && todayMonth == entryDateMonth && todayYear == entryDateYear) {
                            list.add(note)
                        }

                    }
                    if (list.isNotEmpty()) {
                        openActivity(BuyPremiumActivity::class.java)
                    } else {
                        openActivity(NoteActivity::class.java) {
                            it.putString("add_note_date", activity.selectedDate)

                        }
                    }
                }
                // Both add buttons are guarded against a quick second tap, whichever of them was
                // pressed.
                requireView().findViewById<AppCompatImageView>(R.id.img_no_notes_by_date)
                    .preventTwoClick()
                requireView().findViewById<AppCompatImageView>(R.id.img_add_note_by_date)
                    .preventTwoClick()
                // Closing the floating menu and clearing isFloatOpen re-enables the long-press
                // menu on list items.
                activity.closeFab()
                activity.isFloatOpen = false
            }
            // Swaps the title and search icon for the search field; the keyboard listener swaps
            // them back when the keyboard closes on an empty field.
            R.id.img_search_note_by_date -> {
                requireView().findViewById<AppCompatTextView>(R.id.tv_title).hide()
                requireView().findViewById<AppCompatImageView>(R.id.img_search_note_by_date).hide()
                requireView().findViewById<AppCompatEditText>(R.id.et_date_by_entry).show()
            }
            R.id.img_sort_note_by_date -> {
                // The bottom sheet reports the choice through sortByName or sortByDate on this
                // fragment.
                openSortBottomSheet()
            }
        }
    }

    /**
     * Awards the hat-trick achievement from a count of notes sharing one creation day. Example:
     * five notes where the last note's day is shared by three of them gives a count of 3 and the
     * popup, unless hatTrick is already set. If the last note has no createdDate, the count stays
     * 0.
     */
    private fun openAchievementsDialog(noteList: ArrayList<Note>) {
        var noteCreationCount = 0
        for (i in 0 until noteList.size) {
            // Only the count for the last note's day is kept.
            noteCreationCount = 0
            for (j in 0 until noteList.size) {
                val created =
                    Constants.simpleFormat.format(Constants.format.parse(noteList[i].createdDate ?: continue, ParsePosition(0)) ?: continue)
                val otherCreated =
                    Constants.simpleFormat.format(Constants.format.parse(noteList[j].createdDate ?: continue, ParsePosition(0)) ?: continue)
                if (created == otherCreated) {
                    noteCreationCount++
                }
            }
        }

        // Exactly 3 earns the award, fewer clears the stored flag so it can be earned again, and
        // more leaves the flag as it is.
        if (noteCreationCount == 3) {
            if (!PrefManager.hatTrick) {
                openAchievementPopUp(Constants.HAT_TRICK_EARN)
            }
        } else if (noteCreationCount < 3) {
            PrefManager.clearValue("hat_trick")
        }
    }

    private fun openReviewDialog() {
        val reviewDialog = ReviewDialog(activity as BaseActivity, null)
        // Shown on the activity's fragment manager under the tag "review".
        reviewDialog.show(activity?.supportFragmentManager!!, "review")
    }

    /**
     * Counts mood items with a non-empty mood name across all notes, not only the selected day;
     * exactly 4 shows the complicated popup once, fewer clears its flag, and more leaves the flag
     * alone.
     */
    private fun openAchievementsComplicated(noteList: ArrayList<Note>) {
        var moodCount = 0
        for (i in 0 until noteList.size) {
            for (item in noteList[i].noteDetail ?: emptyList()) {
                if (item.type != null && item.type == NoteDetailAdapter.TYPE_MOOD && item.moodName != null && item.moodName != "") {
                    moodCount++
                }
            }
        }
        if (moodCount == 4) {
            if (!PrefManager.complicated) {
                openAchievementPopUp(Constants.COMPLICATED_EARN)
            }
        } else if (moodCount < 4) {
            PrefManager.clearValue("complicated")
        }
    }

    /**
     * Awards streak-style achievements from the number of distinct creation days across all notes,
     * with exact thresholds of 7, 40 and 320. Example: 8 distinct days triggers no popup and keeps
     * the dedicated flag, but clears going_strong and what_a_year since 8 is below both of their
     * thresholds.
     */
    private fun openAchievementsDedicated(noteList: ArrayList<Note>) {
        val dateList = arrayListOf<Date>()
        for (i in 0 until noteList.size) {
            val createdDateString = noteList[i].createdDate
            if (createdDateString != null) {
                try {
                    val tempDate =
                        Constants.simpleFormat.format(
                            Constants.format.parse(
                                createdDateString
                            )!!
                        )
                    // Formatting to simpleFormat and parsing back drops the time of day, so two
                    // notes from the same day give equal Date values.
                    val createdDateCurrent = Constants.simpleFormat.parse(tempDate)!!
                    dateList.add(createdDateCurrent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast("Date exception occurs.")
                }
            }
        }
        // The LinkedHashSet removes repeated days while keeping first-seen order, so the size is
        // the number of distinct days.
        val dateHashSet = LinkedHashSet<Date>()
        dateHashSet.addAll(dateList)
        dateList.clear()
        dateList.addAll(dateHashSet)
        if (dateList.size == 7) {
            if (!PrefManager.dedicated) {
                openAchievementPopUp(Constants.DEDICATED_EARN)
            }
        } else if (dateList.size < 7) {
            PrefManager.clearValue("dedicated")
        }
        if (dateList.size == 40) {
            if (!PrefManager.goingStrong) {
                openAchievementPopUp(Constants.GOING_STRING_EARN)
            }
        } else if (dateList.size < 40) {
            PrefManager.clearValue("going_strong")
        }
        if (dateList.size == 320) {
            if (!PrefManager.whataYear) {
                openAchievementPopUp(Constants.WHAT_A_YEAR_EARN)
            }
        } else if (dateList.size < 320) {
            PrefManager.clearValue("what_a_year")
        }
    }

    /**
     * Shows the achievement dialog if the fragment is still attached, then records the achievement
     * in PrefManager so the checks above do not show it again; the record is written even when the
     * dialog could not be shown.
     */
    private fun openAchievementPopUp(achievementType: Int) {
        val achievementsDialog = AchievementsDialog(activity as BaseActivity, achievementType)
        activity?.supportFragmentManager?.let {
            achievementsDialog.show(
                it, achievementsDialog.tag
            )
        }

        PrefManager.setAchievements(true, achievementType)
    }


    /**
     * Builds the list adapter over noteList. Each row shows the title and a line with the modified
     * day, year and time; a tap opens NoteActivity with the note as "extra_note", and a long press
     * opens the note menu.
     */
    private fun setUpAdapter() {
        adapter =
            object : GenericAdapter<Note>(noteList, R.layout.item_by_note_date) {
                override fun onBindData(holder: RecyclerView.ViewHolder, item: Note) {
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_title_note_by_date)
                        .text = item.title
                    // With a null modifiedDate the calendar keeps the current time and the time
                    // part is empty.
                    val extractCalendar = Calendar.getInstance()
                    val lastModifiedTime = item.modifiedDate?.let {
                        extractCalendar.time = Constants.format.parse(it)!!
                        Constants.timeFormat.format(Constants.format.parse(it)!!)!!
                    } ?: ""

                    val pickerCalendarMonth =
                        extractCalendar.getDisplayName(
                            Calendar.MONTH,
                            Calendar.LONG,
                            Locale.getDefault()
                        )
                    val pickerCalendarDate =
                        "$pickerCalendarMonth ${extractCalendar.get(Calendar.DATE)}"
                    val pickerYear = extractCalendar.get(Calendar.YEAR)
                    // last_added gets three values: month name with day of month, the year, and
                    // the modified time from Constants.timeFormat.
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_modified_at_note_by_date)
                        .text = String.format(
                        getString(R.string.last_added),
                        pickerCalendarDate,
                        pickerYear,
                        lastModifiedTime
                    )

                    holder.itemView.setOnClickListener {
                        openActivity(NoteActivity::class.java) {
                            it.putParcelable("extra_note", item)
                        }
                        it.preventTwoClick()
                    }
                    // One object takes all the menu and dialog callbacks for this row, so every
                    // action applies to the note bound here.
                    holder.itemView.setOnLongClickListener(object : View.OnLongClickListener,
                        NoteListDialog.OnOKClickListener, DatePicker.OnDateTimePickerClickListener,
                        NoteTitleDialog.OnOKClickListener, AlertDialogListener {
                        override fun onLongClick(p0: View?): Boolean {
                            // Long press is ignored while the floating menu is open, but it still
                            // returns true so no tap follows.
                            if (!(activity as MainActivity).isFloatOpen) {
                                val noteListDialog = NoteListDialog(this)
                                activity?.supportFragmentManager?.let {
                                    noteListDialog.show(
                                        it,
                                        getString(R.string.tag_new_note)
                                    )
                                }

                            }
                            return true
                        }

                        override fun onEditClick() {
                            // A note with a null title gets no rename dialog.
                            val noteTitleDialog = item.title?.let {
                                NoteTitleDialog(
                                    noteTitle = it,
                                    dialogType = Constants.EDIT_NOTE_DIALOG,
                                    onOKClickListener = this
                                )
                            }
                            if (activity != null) {
                                noteTitleDialog?.show(
                                    activity?.supportFragmentManager!!,
                                    getString(R.string.tag_new_note)
                                )
                            }
                        }

                        override fun onChangeDateClick() {
                            // The picker starts from the note's current createdDate and reports
                            // back through onDateTimeOkClick.
                            DatePicker(
                                activity as MainActivity,
                                item.createdDate,
                                listener = this
                            ).getDateFromPicker()
                        }

                        override fun onDeleteClick() {
                            // Deletion waits for the alert's positive button, which arrives in
                            // onPositiveClick.
                            alert(
                                title = getString(R.string.alert),
                                msg = getString(R.string.want_to_delete),
                                alertDialogListener = (this)
                            )
                        }

                        override fun onDateTimeOkClick(date: String) {
                            item.createdDate = date
                            // The new date is stored through the view model; noteList itself
                            // changes only when getAllNotes emits again.
                            viewModel.updateNote(item)
                        }

                        override fun onOkClick(name: String, dialogType: Int) {
                            item.title = name
                            // Renaming also stamps modifiedDate with the current time as
                            // Date.toString text.
                            item.modifiedDate =
                                Calendar.getInstance().time.toString()
                            viewModel.updateNote(item)
                        }

                        override fun onPositiveClick() {
                            // Local files go first, then the database row; the adapter is then
                            // told to redraw.
                            FilesHelper.deleteLocalFilesOfNote(item)
                            viewModel.deleteNote(item)
                            notifyDataSetChanged()
                        }
                    })
                }
            }
        // Attached after creation so the observer's later updates reach a list that is already on
        // screen.
        requireView().findViewById<RecyclerView>(R.id.rv_note_by_date).adapter = adapter

    }

    private fun openSortBottomSheet() {
        // The sheet gets the activity's theme type and reports back through this fragment's
        // SortNoteListener methods.
        val sortBottomSheet = SortNoteBottomSheet(this, (activity as MainActivity).themeType)
        activity?.supportFragmentManager?.let {
            sortBottomSheet.show(
                it, sortBottomSheet.tag
            )
        }
    }

    /**
     * First call shows a copy sorted by title, with null titles first and a case-sensitive
     * comparison, so "Zoo" comes before "apple"; the next call restores noteList.
     */
    override fun sortByName() {
        if (sortByName) {
            sortByName = false
            val finalList = arrayListOf<Note>()
            finalList.addAll(noteList)
            if (finalList.size > 1) finalList.sortBy { it.title }
            adapter.updateAdapter(finalList)
        } else {
            sortByName = true
            adapter.updateAdapter(noteList)
        }
    }

    /**
     * First call shows the notes oldest first by full createdDate timestamp; the next call
     * restores noteList. Every note of the day must have a createdDate that Constants.format can
     * parse.
     */
    override fun sortByDate() {
        if (sortByDate) {
            sortByDate = false
            val dateList = arrayListOf<Date>()
            for (note in noteList) {
                dateList.add(Constants.format.parse(note.createdDate!!)!!)
            }
            if (dateList.isNotEmpty()) dateList.sortWith { first, second ->
                first.compareTo(
                    second
                )
            }
            // Repeated timestamps are collapsed so the loop below adds the notes sharing one
            // timestamp once, as a group. Example: timestamps t2, t1, t2 give distinct t1, t2 and
            // the result [t1 note, first t2 note, second t2 note].
            val dateHashSet = LinkedHashSet<Date>()
            dateHashSet.addAll(dateList)
            dateList.clear()
            dateList.addAll(dateHashSet)
            val finalList = arrayListOf<Note>()
            for (date in dateList) {
                for (note in noteList) {
                    if (date == Constants.format.parse(note.createdDate!!)) {
                        finalList.add(note)
                    }
                }
            }
            adapter.updateAdapter(finalList)
        } else {
            sortByDate = true
            adapter.updateAdapter(noteList)
        }
    }


}
