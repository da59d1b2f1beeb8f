/*
 * Shows the user's journal notes grouped under month headers, with a search field, sort options
 * and per-note actions. Each list the view model emits is copied into finalNoteList, checked
 * against the achievement and review-prompt thresholds, and turned into monthList. To build
 * monthList, creation times are parsed and ordered, mapped to unique month-and-year buckets, and
 * each bucket is filled with its notes. The month adapter binds one header per bucket and builds a
 * nested note adapter that orders that bucket's notes by time or by title. Search, sort and
 * long-press dialogs all rebuild, rebind or write back through the same monthList, finalNoteList
 * and view model.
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
import com.quatetia.journal.data.models.Month
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.QuotesCategory.QuotesCategoryActivity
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
import com.quatetia.journal.utils.setIcon
import com.quatetia.journal.utils.show
import com.quatetia.journal.viewModel.NotesViewModel
import java.text.ParsePosition
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Also acts as the click listener for the empty-state add image and as the SortNoteListener that
 * the sort bottom sheet calls back into.
 */
class EntriesFragment : BaseFragment(), View.OnClickListener, SortNoteListener {
    /**
     * Outer adapter whose items are month buckets. Rebinding it rebuilds every nested note list,
     * so sort changes only need updateAdapter on this adapter.
     */
    private lateinit var monthAdapter: GenericAdapter<Month>
    /**
     * Read inside the month adapter's onBindData on every bind. Toggling it and rebinding switches
     * each bucket between time order and title order.
     */
    private var sortByName = false
    /**
     * Assigned in onViewCreated after setAdapter, so the nested note adapters' callbacks reach it
     * only once the view is set up.
     */
    lateinit var viewModel: NotesViewModel
    /**
     * Set to the long-pressed note when its date is about to be changed. Nothing else in this
     * class reads it back.
     */
    var note = Note()
    /**
     * Month buckets currently shown. The observer, the search watcher and sortByDate all clear and
     * refill this one list in place.
     */
    private val monthList = ArrayList<Month>()
    /**
     * Latest full list from the view model. The search watcher's empty branch and sortByDate
     * rebuild from it instead of from the filtered view.
     */
    private val finalNoteList = ArrayList<Note>()
    /**
     * Direction for the next sortByDate call. Starts true, so the first call switches to oldest
     * month first (see sortByDate).
     */
    private var sortByDate = true
    /**
     * Kept so onDestroyView can remove the exact listener instance that was added.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_enteries, container, false)

    /**
     * setAdapter runs first so monthAdapter exists before the observer's first emission calls
     * updateAdapter on it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setAdapter()

        viewModel = ViewModelProvider(this).get(NotesViewModel::class.java)
        // Runs on every emission of the notes list for as long as the view lifecycle lasts. Each
        // run rebuilds monthList from scratch, so a search filter in effect is replaced by the
        // full grouping.
        viewModel.getAllNotes().observe(viewLifecycleOwner, {

            // Snapshot of the new emission, which the search watcher and sortByDate use later
            // without waiting for the next emission.
            finalNoteList.clear()
            finalNoteList.addAll(it)
            val dateList = ArrayList<Date>()
            val noteList = it as ArrayList<Note>
            // Achievement checks run on every emission. Each one shows its popup only when a count
            // hits its exact threshold and the matching preference is not already set.
            openAchievementsDialog(noteList)
            openAchievementsComplicated(noteList)
            openAchievementsDedicated(noteList)
            // The review dialog can show only when the list has exactly three notes. Any other
            // size calls setOneTimeReviewPopUp, and at three the flag must read "One Time PopUp"
            // with no review recorded; the flag is cleared before the dialog opens.
            if (finalNoteList.size == 3) {
                if (PrefManager.oneTimeReviewPopUp == "One Time PopUp" && !PrefManager.reviewDone){
                    PrefManager.clearOneTimeReviewPopUp()
                    openReviewDialog()
                }
            } else {
                PrefManager.setOneTimeReviewPopUp()
            }
            // Notes without a created date are skipped. The one-argument parse throws or returns
            // null on bad text, and either way the catch drops that note and shows a toast.
            for (i in it.indices) {
                val createdDate = it[i].createdDate
                createdDate?.let {
                    try {
                        dateList.add(Constants.format.parse(it)!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast("Date exception occurs.")
                    }
                }
            }
            // The ascending sort followed by reverse leaves dateList newest first, which fixes the
            // order of the month headers.
            if (dateList.isNotEmpty()) {
                dateList.sortWith { lhs, rhs ->
                    lhs.compareTo(rhs)
                }
            }
            // monthList is emptied before refilling, so buckets from the previous emission or
            // search never carry over.
            monthList.clear()
            dateList.reverse()
            // For each date in order, every note whose parsed time equals it adds a Month entry.
            // Two notes sharing a timestamp make that date appear twice, so the same months are
            // added repeatedly; the LinkedHashSet step below removes the repeats.
            for (date in dateList) {
                for (i in it.indices) {
                    val createdDate = it[i].createdDate
                    createdDate?.let {
                        // The ParsePosition form of parse returns null instead of throwing, so a
                        // bad date just skips this note.
                        val temp = Constants.format.parse(it, ParsePosition(0)) ?: return@let
                        if (date == temp) {
                            val calendar = Calendar.getInstance()
                            calendar.time = temp
                            // Month names are taken in Locale.US so the bucket text and the later
                            // comparison with mMonth use the same spelling whatever the device
                            // locale is.
                            val month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)
                            val year = calendar.get(Calendar.YEAR)
                            val monthModel = Month(month, year)
                            monthList.add(monthModel)
                        }
                    }

                }
            }
            // LinkedHashSet keeps only the first of each equal Month, judged by Month's equals, in
            // insertion order. Example: dates newest first in March, March, February of one year
            // give March, March, February, which collapse to March then February.
            val listSet: MutableSet<Month> = LinkedHashSet(monthList)
            monthList.clear()
            monthList.addAll(listSet)
            // Second pass: every note whose parsed month name and year match a bucket is added to
            // that bucket's noteList, in finalNoteList order. Ordering inside a bucket is left to
            // onBindData.
            for (month in monthList) {
                for (note in noteList) {
                    if (note.createdDate != null) {
                        // A created date that fails to parse is skipped here, matching how the
                        // first passes treated it.
                        val date = Constants.format.parse(note.createdDate!!, ParsePosition(0)) ?: continue
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        val mMonth =
                            calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)
                        val mYear = calendar.get(Calendar.YEAR)
                        if (month.month == mMonth) {
                            if (month.year == mYear) {
                                month.noteList.add(note)
                            }
                        }
                    }
                }
            }
            // After a rebuild, an empty result swaps the list for the no-notes layout. The search
            // path uses tv_no_entry_found instead.
            monthAdapter.updateAdapter(monthList)
            if (monthList.isEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.rv_month_list).hide()
                requireView().findViewById<View>(R.id.layout_no_note_list).show()
            } else {
                requireView().findViewById<RecyclerView>(R.id.rv_month_list).show()
                requireView().findViewById<View>(R.id.layout_no_note_list).hide()
            }
        })
        // The listener is attached only if the floating menu is closed when the view is created.
        // If the menu is open at that moment, the image stays without a click handler for the life
        // of this view.
        if (!(activity as MainActivity).isFloatOpen) {
            requireView().findViewById<AppCompatImageView>(R.id.img_no_notes_by_date).setOnClickListener(this)
        }
        // The background is set whether or not the click listener was attached.
        requireView().findViewById<AppCompatImageView>(R.id.img_no_notes_by_date)
            .setBackgroundResource(R.drawable.ic_add_color)
        // Opens QuotesCategoryActivity.
        requireView().findViewById<AppCompatTextView>(R.id.entry_toolbar_done).setOnClickListener {
            openActivity(QuotesCategoryActivity::class.java)
        }
        // The bottom sheet calls back into sortByName or sortByDate on this fragment.
        requireView().findViewById<AppCompatTextView>(R.id.entry_sort).setOnClickListener {
            openSortBottomSheet()
        }
        requireView().findViewById<AppCompatEditText>(R.id.et_entry)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                // Rebuilds monthList on each text change, using the same parse, sort, reverse,
                // dedupe and fill steps as the observer. The first branch works on a
                // title-filtered list and the second on the whole of finalNoteList.
                override fun afterTextChanged(p0: Editable?) {
                    if (p0?.trimStart()?.trimEnd() != "") {
                        // Title match is a case-insensitive substring test on the trimmed query
                        // with Locale.ROOT. A note with a null title never matches. Example: query
                        // " Trip " becomes "trip" and matches the title "Road TRIP".
                        val list =
                            finalNoteList.filter { note -> note.title?.lowercase(Locale.ROOT)?.contains(p0.toString().trim().lowercase(Locale.ROOT)) == true }
                        // Same steps as the observer, but applied only to the matching notes, so
                        // only months that contain a match get a bucket.
                        val dateList = ArrayList<Date>()
                        for (i in list.indices) {
                            val createdDate = list[i].createdDate
                            createdDate?.let {
                                try {
                                    dateList.add(Constants.format.parse(it)!!)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    showToast("Date exception occurs.")
                                }
                            }
                        }
                        Timber.d("dateList" + dateList.size)
                        if (dateList.isNotEmpty()) {
                            dateList.sortWith { lhs, rhs ->
                                lhs.compareTo(rhs)
                            }
                        }
                        // monthList is shared with the observer and the sort methods, so a later
                        // emission or sort replaces the filtered view.
                        monthList.clear()
                        dateList.reverse()
                        for (date in dateList) {
                            for (i in list.indices) {
                                val createdDate = list[i].createdDate
                                createdDate?.let {
                                    val temp = Constants.format.parse(it, ParsePosition(0)) ?: return@let
                                    if (date == temp) {
                                        val calendar = Calendar.getInstance()
                                        calendar.time = temp
                                        val month = calendar.getDisplayName(
                                            Calendar.MONTH,
                                            Calendar.LONG,
                                            Locale.US
                                        )
                                        val year = calendar.get(Calendar.YEAR)
                                        val monthModel = Month(month, year)
                                        monthList.add(monthModel)
                                    }
                                }
                            }
                        }
                        // Dedupes the month entries by Month equality, keeping newest-first order,
                        // before filling each bucket with the filtered notes only.
                        val listSet: MutableSet<Month> = LinkedHashSet(monthList)
                        monthList.clear()
                        monthList.addAll(listSet)
                        for (month in monthList) {
                            for (note in list) {
                                if (note.createdDate != null) {
                                    val date = Constants.format.parse(note.createdDate!!, ParsePosition(0)) ?: continue
                                    val calendar = Calendar.getInstance()
                                    calendar.time = date
                                    val mMonth = calendar.getDisplayName(
                                        Calendar.MONTH,
                                        Calendar.LONG,
                                        Locale.US
                                    )
                                    val mYear = calendar.get(Calendar.YEAR)
                                    if (month.month == mMonth) {
                                        if (month.year == mYear) {
                                            month.noteList.add(note)
                                        }
                                    }
                                }
                            }
                        }
                        // Shows the month list or the search-specific empty text. It does not
                        // touch layout_no_note_list, which the observer controls.
                        monthAdapter.updateAdapter(monthList)
                        if (monthList.isEmpty()) {
                            requireView().findViewById<RecyclerView>(R.id.rv_month_list).hide()
                            requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found).show()
                        } else {
                            requireView().findViewById<RecyclerView>(R.id.rv_month_list).show()
                            requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found).hide()
                        }
                    } else {
                        // Rebuilds the full grouping from finalNoteList with the same steps, so
                        // clearing the search restores every month.
                        val dateList = ArrayList<Date>()
                        for (i in finalNoteList.indices) {
                            val createdDate = finalNoteList[i].createdDate
                            createdDate?.let {
                                try {
                                    dateList.add(Constants.format.parse(it)!!)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    showToast("Date exception occurs.")
                                }
                            }
                        }
                        Timber.d("dateList" + dateList.size)
                        if (dateList.isNotEmpty()) {
                            dateList.sortWith { lhs, rhs ->
                                lhs.compareTo(rhs)
                            }
                        }
                        monthList.clear()
                        dateList.reverse()
                        for (date in dateList) {
                            for (i in finalNoteList.indices) {
                                val createdDate = finalNoteList[i].createdDate
                                createdDate?.let {
                                    val temp = Constants.format.parse(it, ParsePosition(0)) ?: return@let
                                    if (date == temp) {
                                        val calendar = Calendar.getInstance()
                                        calendar.time = temp
                                        val month = calendar.getDisplayName(
                                            Calendar.MONTH,
                                            Calendar.LONG,
                                            Locale.US
                                        )
                                        val year = calendar.get(Calendar.YEAR)
                                        val monthModel = Month(month, year)
                                        monthList.add(monthModel)
                                    }
                                }

                            }
                        }
                        val listSet: MutableSet<Month> = LinkedHashSet(monthList)
                        monthList.clear()
                        monthList.addAll(listSet)
                        for (month in monthList) {
                            for (note in finalNoteList) {
                                if (note.createdDate != null) {
                                    val date = Constants.format.parse(note.createdDate!!, ParsePosition(0)) ?: continue
                                    val calendar = Calendar.getInstance()
                                    calendar.time = date
                                    val mMonth = calendar.getDisplayName(
                                        Calendar.MONTH,
                                        Calendar.LONG,
                                        Locale.US
                                    )
                                    val mYear = calendar.get(Calendar.YEAR)
                                    if (month.month == mMonth) {
                                        if (month.year == mYear) {
                                            month.noteList.add(note)
                                        }
                                    }
                                }
                            }
                        }
                        // Shows the month list or the search-specific empty text, using the same
                        // visibility rules as the filtered branch.
                        monthAdapter.updateAdapter(monthList)
                        if (monthList.isEmpty()) {
                            requireView().findViewById<RecyclerView>(R.id.rv_month_list).hide()
                            requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found).show()
                        } else {
                            requireView().findViewById<RecyclerView>(R.id.rv_month_list).show()
                            requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found).hide()
                        }
                    }


                }
            })
        // Fires on every layout pass of the window. It compares the root view's height with the
        // visible display frame to tell whether something such as a soft keyboard is covering part
        // of the screen.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // The listener is taken off the window in onDestroyView. Until then it acts only while
            // this view is the fragment's current one.
            if (this@EntriesFragment.view !== view) return@OnGlobalLayoutListener
            // getWindowVisibleDisplayFrame fills r with the part of the window not covered by
            // system windows.
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            val etEntry = requireView().findViewById<AppCompatEditText>(R.id.et_entry)
            // Example: a root height of 2200 px and a visible frame of 1300 px give a difference
            // of 900 px. That is above 500, so the search field takes focus.
            val heightDiff: Int = view.rootView.height - (r.bottom - r.top)
            if (heightDiff > 500) { // if more than 500 pixels, its probably a keyboard...
                etEntry.requestFocus()
            } else {
                //Hide the cursor
                if (etEntry != null && etEntry.hasFocus() && etEntry.getText().toString() == "") {
                    etEntry.clearFocus()
                }
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        requireView().findViewById<AppCompatTextView>(R.id.tv_no_entry_found).hide()

    }

    override fun onDestroyView() {
        // The view may already be off the window here, so the listener is taken from the
        // window's own observer.
        requireActivity().window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }


    /**
     * The fragment passes itself as the SortNoteListener and the activity's theme type. The sheet
     * is shown only if the activity is still attached.
     */
    private fun openSortBottomSheet() {
        val bottomSheet =
            SortNoteBottomSheet(this, (activity as MainActivity).themeType)
        activity?.supportFragmentManager?.let { bottomSheet.show(it, bottomSheet.tag) }
    }

    /**
     * Fires the hat-trick achievement when the day count (see the loop below) is exactly 3 and the
     * preference isn't set yet. A count below 3 clears the stored value, and a count above 3
     * leaves it as it is.
     */
    private fun openAchievementsDialog(noteList: ArrayList<Note>) {
        var sameCount = 0
        for (i in noteList.indices) {
            // sameCount is reset for every note, so after the loop it holds only the count for the
            // last note in the list. That count is how many notes share that note's day under
            // simpleFormat, itself included. Example: three notes, all on the last note's day,
            // give 3. A created date that is missing or fails to parse counts for no day.
            sameCount = 0
            for (x in noteList.indices) {
                // Both times use the null-returning parse, so a note with no date or an
                // unparseable one adds nothing to the count.
                val time1 = Constants.format.parse(noteList[i].createdDate ?: continue, ParsePosition(0)) ?: continue
                val time2 = Constants.format.parse(noteList[x].createdDate ?: continue, ParsePosition(0)) ?: continue
                if (Constants.simpleFormat.format(time1) == Constants.simpleFormat.format(time2)) {
                    sameCount++
                }
            }
        }
        if (sameCount == 3) {
            if (!PrefManager.hatTrick) openAchievementPopUp(Constants.HAT_TRICK_EARN)
        } else if (sameCount < 3) {
            PrefManager.clearValue("hat_trick")
        }
    }

    /**
     * Uses the activity's fragment manager with a non-null assertion, so the fragment must still
     * be attached to an activity.
     */
    private fun openReviewDialog() {
        val dialog = ReviewDialog((activity as BaseActivity),null)
        dialog.show(activity?.supportFragmentManager!!, "review")
    }

    /**
     * Counts mood entries with a non-empty mood name across every note, so one note with several
     * moods adds several. Exactly 4 fires the achievement if its preference isn't set, fewer
     * clears it, and more leaves it unchanged.
     */
    private fun openAchievementsComplicated(noteList: ArrayList<Note>) {
        var complicatedCount = 0
        for (n in noteList) {
            n.noteDetail?.let { noteDetail ->
                for (details in noteDetail) {
                    if (details.type == NoteDetailAdapter.TYPE_MOOD) {
                        if (details.moodName != null && details.moodName != "") {
                            complicatedCount++
                        }
                    }
                }
            }
        }
        if (complicatedCount == 4) {
            if (!PrefManager.complicated) openAchievementPopUp(Constants.COMPLICATED_EARN)
        } else if (complicatedCount < 4) {
            PrefManager.clearValue("complicated")
        }
    }

    /**
     * Counts distinct days that have at least one note and checks them against the three
     * thresholds 7, 40 and 320. Each threshold fires only on an exact match, clears its preference
     * when below, and leaves it when above.
     */
    private fun openAchievementsDedicated(noteList: ArrayList<Note>) {
        val dedicatedList = ArrayList<Date>()
        val calendar = Calendar.getInstance()
        for (note in noteList) {
            val createdDate = note.createdDate
            createdDate?.let {
                try {
                    val date = Constants.format.parse(it)!!
                    val time = Constants.simpleFormat.format(date)
                    // Formatting with simpleFormat and parsing the result back drops whatever
                    // simpleFormat does not keep. Notes with the same simpleFormat text then
                    // become equal Dates and collapse in the set below.
                    dedicatedList.add(Constants.simpleFormat.parse(time)!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast("Date exception occurs.")
                }
            }
        }
        // After this dedupe, dedicatedList.size is the number of distinct simpleFormat values.
        // Example: ten notes spread over seven such values give 7, which triggers the first
        // threshold.
        val listSet: MutableSet<Date> = LinkedHashSet(dedicatedList)
        dedicatedList.clear()
        dedicatedList.addAll(listSet)
        if (dedicatedList.size == 7) {
            if (!PrefManager.dedicated) openAchievementPopUp(Constants.DEDICATED_EARN)
        } else if (dedicatedList.size < 7) {
            PrefManager.clearValue("dedicated")
        }
        if (dedicatedList.size == 40) {
            if (!PrefManager.goingStrong) openAchievementPopUp(Constants.GOING_STRING_EARN)
        } else if (dedicatedList.size < 40) {
            PrefManager.clearValue("going_strong")
        }
        if (dedicatedList.size == 320) {
            if (!PrefManager.whataYear) openAchievementPopUp(Constants.WHAT_A_YEAR_EARN)
        } else if (dedicatedList.size < 320) {
            PrefManager.clearValue("what_a_year")
        }

    }

    /**
     * Shows the achievement dialog if the activity has a fragment manager, then records the
     * achievement with PrefManager.setAchievements(true, type). The checks above read that value
     * to avoid showing the same popup again.
     */
    private fun openAchievementPopUp(type: Int) {
        val dialog = AchievementsDialog((activity as BaseActivity), type)
        activity?.supportFragmentManager?.let { dialog.show(it, dialog.tag) }
        PrefManager.setAchievements(true, type)
    }


    /**
     * Builds the two-level list: a month adapter whose rows each hold their own note RecyclerView.
     * Every bind creates a fresh note adapter for the row.
     */
    private fun setAdapter() {

        monthAdapter =
            object : GenericAdapter<Month>(ArrayList(), R.layout.item_month_list) {
                override fun onBindData(holder: RecyclerView.ViewHolder, item: Month) {
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_note_list_month).text =
                        item.month.plus(" ").plus(item.year)
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_note_list_month).show()
                    holder.itemView.findViewById<View>(R.id.view_note_list).show()
                    holder.itemView.findViewById<View>(R.id.view1_note_list).show()
                    // A new note adapter is created on every bind, so no note adapter state
                    // carries over between rows or rebinds.
                    val adapter = setNoteAdapter()
                    holder.itemView.findViewById<RecyclerView>(R.id.rv_note_list).adapter = adapter
                    // Reverses the bucket's own list in place on every bind. The date sort below
                    // fixes the final order, so this only changes the relative order of notes that
                    // share the exact same timestamp.
                    item.noteList.reverse()
                    val dateList = ArrayList<Date>()
                    val monthItems = ArrayList<Note>()
                    for (index in item.noteList.indices) {
                        val createdDate = item.noteList[index].createdDate
                        createdDate?.let {
                            val parse = Constants.format.parse(it)
                            dateList.add(parse!!)
                        }
                    }
                    // Descending sort, then LinkedHashSet dedupe, gives unique timestamps newest
                    // first. Each timestamp then pulls in every note that has it, so the notes
                    // come out newest first.
                    if (dateList.isNotEmpty()) {
                        dateList.sortWith { lhs, rhs ->
                            rhs.compareTo(lhs)
                        }
                    }
                    // Without this dedupe, two notes sharing a timestamp would each be added twice
                    // by the loop below.
                    val listSet: MutableSet<Date> = LinkedHashSet(dateList)
                    dateList.clear()
                    dateList.addAll(listSet)
                    monthItems.clear()
                    // Collects notes in the order of the sorted timestamps. Notes whose created
                    // date is null never appear here.
                    for (date in dateList) {
                        for (index in item.noteList.indices) {
                            val createdAt = item.noteList[index].createdDate
                            createdAt?.let {
                                if (date == Constants.format.parse(it)) {
                                    monthItems.add(item.noteList[index])
                                }
                            }
                        }
                    }
                    // Title mode reverses the newest-first list to oldest first, then uses a
                    // stable sortBy on title, where null titles sort first. Example: [C newest, A
                    // middle, A oldest] becomes [A oldest, A middle, C], so equal titles stay
                    // oldest first.
                    if (sortByName) {
                        monthItems.reverse()
                        if (monthItems.size > 1) {
                            monthItems.sortBy { it.title }
                        }
                        adapter.updateAdapter(monthItems)
                    } else {
                        adapter.updateAdapter(monthItems)
                    }
                    holder.itemView.findViewById<RecyclerView>(R.id.rv_note_list).show()
                }


                // Builds a note adapter for one month row. Its click and long-press handlers call
                // back into the fragment through this@EntriesFragment.
                fun setNoteAdapter(): GenericAdapter<Note> {
                    return object : GenericAdapter<Note>(
                        ArrayList(),
                        R.layout.item_note_list
                    ) {
                        override fun onBindData(holder: RecyclerView.ViewHolder, item: Note) {
                            holder.itemView.findViewById<AppCompatTextView>(
                                R.id.tv_note_list_discription
                            ).text = item.title

                            // A favourite value of exactly 1 shows the heart image. Any other
                            // value hides it.
                            if (item.favourite == 1)
                                holder.itemView.findViewById<AppCompatImageView>(
                                    R.id.img_note_list_favourite
                                ).show()
                            else
                                holder.itemView.findViewById<AppCompatImageView>(
                                    R.id.img_note_list_favourite
                                ).hide()

                            // With no details at all, both the mood image and the activity label
                            // are hidden.
                            if (item.noteDetail == null) {
                                holder.itemView.findViewById<AppCompatImageView>(
                                    R.id.img_note_list_moods
                                ).hide()
                                holder.itemView.findViewById<AppCompatTextView>(
                                    R.id.tv_activity
                                ).hide()

                            } else {
                                // Only the first detail that has an activity name supplies the
                                // icon. The label is shown here, but this branch never hides it.
                                val activities = item.noteDetail?.filter { it.activityName != null }
                                if (activities?.isNotEmpty() == true) {
                                    holder.itemView.findViewById<AppCompatTextView>(
                                        R.id.tv_activity
                                    ).let {
                                        it.setIcon(
                                            activities[0].activityIcon
                                        )
                                        it.show()
                                    }
                                }
                                val moods = item.noteDetail?.filter { it.moodName != null }
                                if (moods?.isNotEmpty() == true) {
                                    holder.itemView.findViewById<AppCompatImageView>(
                                        R.id.img_note_list_moods
                                    ).let {
                                        it.setIcon(
                                            moods[0].moodIconName, moods[0].moodIconColor
                                        )
                                        it.show()
                                    }
                                } else holder.itemView.findViewById<AppCompatImageView>(
                                    R.id.img_note_list_moods
                                ).background = null

                            }
                            // Hides the divider under the last row of this month's list and shows
                            // it for all other rows.
                            if (holder.adapterPosition == itemCount - 1) holder.itemView.findViewById<View>(
                                R.id.view_last_note_list
                            ).hide()
                            else holder.itemView.findViewById<View>(R.id.view_last_note_list).show()
                            val createdDate = item.createdDate
                            createdDate?.let {
                                val date = Constants.format.parse(it)
                                val calendar = Calendar.getInstance()
                                date?.let {
                                    calendar.time = it
                                }
                                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_note_list_date)
                                    .text =
                                    calendar.get(Calendar.DAY_OF_MONTH).toString()
                                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_note_list_day)
                                    .text =
                                    calendar.getDisplayName(
                                        Calendar.DAY_OF_WEEK,
                                        Calendar.LONG,
                                        Locale.US
                                    )
                                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_note_list_time)
                                    .text =
                                    date?.let { it1 -> Constants.timeFormat.format(it1) }
                            }
                            // If a modified date exists, its time replaces the creation time shown
                            // in tv_note_list_time. The day number and weekday still come from the
                            // created date.
                            val modifiedDate = item.modifiedDate
                            modifiedDate?.let {
                                val date = Constants.format.parse(it)
                                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_note_list_time)
                                    .text =
                                    date?.let { it1 -> Constants.timeFormat.format(it1) }
                            }

                            this@EntriesFragment.let { fragment ->

                                holder.itemView.let { itemView ->
                                    itemView.setOnClickListener { view ->
                                        if (!(fragment.activity as MainActivity).isFloatOpen) {
                                            // Opens the note screen with the note parcelled under
                                            // "extra_note". Nothing happens while the activity's
                                            // floating menu is open.
                                            fragment.openActivity(NoteActivity::class.java) {
                                                putParcelable("extra_note", item)
                                            }
                                        }
                                        // Called after every tap, whether or not the note screen
                                        // was opened.
                                        view.preventTwoClick()
                                    }
                                    // This one object is both the long-click listener and the
                                    // callback for every dialog it opens. The action menu leads to
                                    // the title editor, the date picker or the delete alert, and
                                    // each result comes back to a method below that captures the
                                    // same item.
                                    itemView.setOnLongClickListener(object : View.OnLongClickListener,
                                        NoteListDialog.OnOKClickListener,
                                        DatePicker.OnDateTimePickerClickListener,
                                        NoteTitleDialog.OnOKClickListener,
                                        AlertDialogListener {
                                        override fun onLongClick(p0: View?): Boolean {
                                            if (!(fragment.activity as MainActivity).isFloatOpen) {
                                                val dialog = NoteListDialog(this)
                                                fragment.activity?.supportFragmentManager?.let {
                                                    dialog.show(
                                                        it,
                                                        fragment.getString(R.string.tag_new_note)
                                                    )
                                                }
                                            }
                                            return true
                                        }

                                        // Opens the title editor in EDIT_NOTE_DIALOG mode. If the
                                        // note has no title, no dialog is created and nothing is
                                        // shown.
                                        override fun onEditClick() {
                                            val dialog =
                                                item.title?.let {
                                                    NoteTitleDialog(
                                                        it,
                                                        Constants.EDIT_NOTE_DIALOG, this
                                                    )
                                                }
                                            (fragment.activity as MainActivity).supportFragmentManager?.let {
                                                dialog?.show(
                                                    it,
                                                    fragment.getString(R.string.tag_new_note)
                                                )
                                            }
                                        }

                                        // Records the note on the fragment, then opens the picker
                                        // starting from the note's current created date.
                                        override fun onChangeDateClick() {
                                            note = item
                                            DatePicker(
                                                (fragment.activity as MainActivity),
                                                item.createdDate,
                                                this
                                            ).getDateFromPicker()

                                        }

                                        // The alert reports back through onPositiveClick or
                                        // onNegativeClick on this same object.
                                        override fun onDeleteClick() {
                                            fragment.alert(
                                                getString(R.string.alert),
                                                getString(R.string.want_to_delete),
                                                this
                                            )
                                        }

                                        // Writes the picked date string straight into createdDate.
                                        // updateData then saves it and rebinds the month list.
                                        override fun onDateTimeOkClick(date: String) {
                                            item.createdDate = date
                                            fragment.updateData(item)
                                        }

                                        // Saves the new title, stamps modifiedDate with
                                        // Date.toString() of the current time, and writes the note
                                        // through the view model.
                                        override fun onOkClick(name: String, dialogType: Int) {
                                            item.title = name
                                            item.modifiedDate =
                                                Calendar.getInstance().time.toString()
                                            fragment.viewModel.updateNote(item)
                                        }

                                        // Deletes the note's local files before its database
                                        // record. The notifyDataSetChanged only rebinds this
                                        // month's note adapter, and the month grouping is rebuilt
                                        // when the observer receives the next emission.
                                        override fun onPositiveClick() {
                                            FilesHelper.deleteLocalFilesOfNote(item)
                                            fragment.viewModel.deleteNote(item)
                                            notifyDataSetChanged()
                                        }

                                        override fun onNegativeClick() {

                                        }

                                        override fun onCancelClick() {

                                        }

                                        override fun onDateCancelClick() {

                                        }
                                    })
                                }
                            }
                        }
                    }
                }
            }
        requireView().findViewById<RecyclerView>(R.id.rv_month_list).adapter = monthAdapter
    }

    /**
     * Saves the note through the view model and rebinds every month row straight away, without
     * waiting for the observer to regroup.
     */
    fun updateData(note: Note) {
        viewModel.updateNote(note)
        monthAdapter.notifyDataSetChanged()
    }

    /**
     * Only the empty-state add image is handled. It opens the activity's floating menu and marks
     * the menu as open, which blocks note taps and long-presses until the flag changes.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.img_no_notes_by_date -> {
                (activity as MainActivity).openFab()
                (activity as MainActivity).isFloatOpen = true
            }
        }
    }


    /**
     * Returns a new fragment each time. It takes no arguments, so all state starts at the field
     * defaults.
     */
    companion object {
        fun getInstance(): EntriesFragment {
            return EntriesFragment()
        }
    }

    /**
     * Toggles title sorting and rebinds the existing buckets without regrouping. The actual sort
     * happens in the month adapter's onBindData.
     */
    override fun sortByName() {
        sortByName = !sortByName
        // Updates the adapter with the same monthList instance.
        monthAdapter.updateAdapter(monthList)
        if (monthList.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rv_month_list).hide()
            requireView().findViewById<View>(R.id.layout_no_note_list).show()
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_month_list).show()
            requireView().findViewById<View>(R.id.layout_no_note_list).hide()
        }
    }

    /**
     * Rebuilds the buckets from the full finalNoteList, ignoring any search text, and flips month
     * order on each call. Ordering inside a month stays newest first, because onBindData applies
     * its own sort.
     */
    override fun sortByDate() {
        val dateList = ArrayList<Date>()
        for (i in finalNoteList.indices) {
            val createdDate = finalNoteList[i].createdDate
            createdDate?.let {
                try {
                    dateList.add(Constants.format.parse(it)!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast("Date exception occurs.")
                }
            }
        }

        // With sortByDate true, the dates sort newest first and the months end up oldest first
        // after the final reverse. The next call sorts oldest first and the reverse restores
        // newest-first months. Example: from the initial newest-first view, the first tap shows
        // the oldest month on top.
        if (sortByDate) {
            sortByDate = false
            if (dateList.isNotEmpty()) {
                dateList.sortWith { lhs, rhs ->
                    rhs.compareTo(lhs)
                }
            }

        } else {
            sortByDate = true
            if (dateList.isNotEmpty()) {
                dateList.sortWith { lhs, rhs ->
                    lhs.compareTo(rhs)
                }
            }

        }

        // Months are added in date order. When timestamps repeat, the same months are added again,
        // and those repeats are removed below.
        monthList.clear()
        for (date in dateList) {
            for (i in finalNoteList.indices) {
                val createdDate = finalNoteList[i].createdDate
                createdDate?.let {
                    val temp = Constants.format.parse(it, ParsePosition(0)) ?: return@let
                    if (date == temp) {
                        val calendar = Calendar.getInstance()
                        calendar.time = temp
                        val month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)
                        val year = calendar.get(Calendar.YEAR)
                        val monthModel = Month(month, year)
                        monthList.add(monthModel)
                    }
                }

            }
        }
        // Keeps only the first of each equal Month, in the order the sort produced, before notes
        // are assigned to buckets.
        val listSet: MutableSet<Month> = LinkedHashSet(monthList)
        monthList.clear()
        monthList.addAll(listSet)
        // Fills each bucket with every note from finalNoteList that matches its month name and
        // year, the same way the observer does.
        for (month in monthList) {
            for (note in finalNoteList) {
                if (note.createdDate != null) {
                    val date = Constants.format.parse(note.createdDate!!, ParsePosition(0)) ?: continue
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    val mMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)
                    val mYear = calendar.get(Calendar.YEAR)
                    if (month.month == mMonth) {
                        if (month.year == mYear) {
                            month.noteList.add(note)
                        }
                    }
                }
            }
        }
        // Reversing after the fill inverts the order chosen above, so the displayed month order is
        // the opposite of the sort direction.
        monthList.reverse()
        monthAdapter.updateAdapter(monthList)
        if (monthList.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rv_month_list).hide()
            requireView().findViewById<View>(R.id.layout_no_note_list).show()
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_month_list).show()
            requireView().findViewById<View>(R.id.layout_no_note_list).hide()
        }
    }
}
