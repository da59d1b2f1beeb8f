/*
 * Lists journal notes for either one calendar day or the favourites, depending on which intent
 * extra starts it, with search, two sort toggles, per-row edit, date and delete actions, and an
 * add button gated by a subscription check. getNoteData observes the NotesViewModel and fills
 * entryList with every note and noteList with this screen's rows; search, sorting and the keyboard
 * listener all redraw from noteList. Each emission also runs the achievement counters and the
 * review prompt. Once the BillingClient loads SKU details, the next touch down matches purchases
 * to the stored order id, and onClick reads that result.
 */
package com.quatetia.journal.ui.noteByDate

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.NoteActivity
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
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.NotesViewModel
import kotlinx.android.synthetic.main.activity_note_by_date.*
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

class NoteByDateActivity : BaseActivity(), SortNoteListener, PurchasesUpdatedListener {

    /**
     * Rows for the current screen: only notes of the selected day or only favourites, in reverse
     * of the order the observer delivered them. The adapter is built on this same list, and
     * search, sort and the keyboard listener restore the view from it.
     */
    private val noteList = ArrayList<Note>()

    /**
     * Every note from the last emission, unfiltered; used for the review prompt count and for the
     * one-entry-per-day check in onClick.
     */
    private val entryList = ArrayList<Note>()

    private var skuList: List<SkuDetails>? = null

    /**
     * Latest result of queryPurchasesAsync; it stays null until the first touch down, and onClick
     * treats null the same as an empty list.
     */
    private var purchasesResult: List<Purchase>? = null

    /**
     * Set true only after SKU details load; dispatchTouchEvent clears it on the first non-empty
     * purchase result, so the order-id matching runs once per successful setup.
     */
    private var isBillingSetup = false

    /**
     * Becomes true when a purchase's orderId equals PrefManager.subOrderId and is never reset
     * while the activity lives.
     */
    private var purchaseOrderIdFind = false

    private lateinit var adapter: GenericAdapter<Note>

    lateinit var viewModel: NotesViewModel

    /**
     * Holds the calendar date extra; it is parsed with formatter in getNoteData and onClick, so it
     * must follow that pattern. An empty string means no day was chosen.
     */
    private var selectedDate = ""

    /**
     * Holds the value of whichever screen extra was received; binding and filtering compare it
     * with "extra_calendar_value" and "extra_favourite_value". When neither matches, noteList
     * stays empty.
     */
    var screenType = ""

    private lateinit var billingClient: BillingClient

    /**
     * Toggle flags: true means the next call sorts, false means the next call shows noteList
     * again.
     */
    private var sortByName = true

    private var sortByDate = true

    /**
     * Pattern with a full month name; Locale.US keeps the month names English whatever the device
     * locale is.
     */
    val formatter: SimpleDateFormat =
        SimpleDateFormat("dd MMMM yyyy", Locale.US)

    override fun getLayout(): Int {
        return R.layout.activity_note_by_date
    }

    override fun isToolbarRequired(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBillingClient()
        findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = ""
        hideBottomNavigation()
        viewModel = ViewModelProvider(this)[NotesViewModel::class.java]

        // receive calendar date value from intent
        intent.getStringExtra("extra_calendar")?.let { it ->
            screenType = it
            // If the calendar extra is present, the date extra is required, because the !! throws
            // when it is absent.
            selectedDate = intent.getStringExtra("extra_calendar_date")!!
        }

        // receive favourite value from intent
        intent.getStringExtra("extra_favourite")?.let { it ->
            screenType = it
            tv_title.text = "Favourites"
            img_add_note_by_date.hide()
        }
        hideToolbar()
        listeners()
        // setUpAdapter must run before getNoteData, because the observer calls
        // adapter.updateAdapter and the lateinit adapter would throw if it were not yet set.
        setUpAdapter()
        getNoteData()
        searchOfNotes()

        // keep focus on the search field while the keyboard is shown; restore the title when it closes with an empty query
        cl_note_by_date.viewTreeObserver.addOnGlobalLayoutListener {
            // The difference between the root view height and the visible window frame height is
            // the part covered by the keyboard, in pixels.
            val heightDiff = cl_note_by_date.rootView.height -
                    (cl_note_by_date.run {
                        val rect = Rect()
                        getWindowVisibleDisplayFrame(rect)
                        rect.bottom - rect.top
                    })
            // For example, a 2000-pixel root with a 1200-pixel visible frame gives 800 and counts
            // as keyboard open; a difference of 0 falls to the else branch.
            if (heightDiff > 100) { // Value should be less than keyboard's height
                et_date_by_entry.requestFocus()
            } else if (et_date_by_entry != null && et_date_by_entry.hasFocus() && et_date_by_entry.text.toString() == "") {
                et_date_by_entry.clearFocus()
                et_date_by_entry.hide()
                tv_title.show()
                img_search_note_by_date.show()
                adapter.updateAdapter(noteList)
                if (noteList.isEmpty())
                    tv_no_entry_found.show() else
                        tv_no_entry_found.hide()
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // This runs on every touch down and refreshes purchasesResult for the add check.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, purchases ->
                purchasesResult = purchases
                if (isBillingSetup) {
                    if (purchasesResult.isNullOrEmpty().not()) {
                        isBillingSetup = false
                        // Only a purchase whose orderId equals the stored subOrderId is processed;
                        // the inner identical check passes whenever the outer one does.
                        purchasesResult?.forEach { purchases ->
                            if (purchases.orderId == PrefManager.subOrderId) {
                                purchaseOrderIdFind = true
                                if (purchases.orderId == PrefManager.subOrderId) {
                                    // The last SKU of the purchase picks a day count of 365, 30 or
                                    // 7, which compareAndCalculateDate combines with the stored
                                    // purchase time. Any other SKU stores an empty time.
                                    val time = when (purchases.skus.last()) {
                                        "sub_yearly" -> {
                                            Constants.compareAndCalculateDate(
                                                PrefManager.defaultPurchaseTime,
                                                365
                                            )!!
                                        }
                                        "sub_monthlly" -> {
                                            Constants.compareAndCalculateDate(
                                                PrefManager.defaultPurchaseTime,
                                                30
                                            )!!
                                        }
                                        "sub_wekly" -> {
                                            Constants.compareAndCalculateDate(
                                                PrefManager.defaultPurchaseTime,
                                                7
                                            )!!
                                        }
                                        else -> ""
                                    }
                                    // Saves the computed time with the order id; a null orderId
                                    // skips the save.
                                    purchases.orderId?.let { PrefManager.setSubscribeDetail(time, it) }
                                }
                            }
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun setupBillingClient() {
        // The activity itself is the purchase listener, and enablePendingPurchases is set before
        // build.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // SKU details are requested only when the connection reports OK; any other
                    // setup code leaves isBillingSetup false, so dispatchTouchEvent never runs its
                    // matching.
                    val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("sub_wekly", "sub_monthlly", "sub_yearly"))
                        .setType(BillingClient.SkuType.SUBS).build()

                    billingClient.querySkuDetailsAsync(skuDetailsParams) { skuResult, skuDetails ->
                        if (skuResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetails != null) {
                                skuList = skuDetails
                                isBillingSetup = true
                            } else {
                                Timber.d("Sku List Empty")
                            }
                        } else {
                            Timber.d("Sku Response Empty Code : ${skuResult.responseCode}")
                        }
                    }
                }
            }

            // Disconnection is only logged; the client is not reconnected here.
            override fun onBillingServiceDisconnected() {
                Timber.d("billing disconnected")
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }

    private fun searchOfNotes() {
        et_date_by_entry.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // trimStart and trimEnd strip surrounding whitespace, so a query of only spaces
                // counts as empty and shows the whole noteList.
                if (s?.trimStart()?.trimEnd() != "") {
                    val filterList = ArrayList<Note>()
                    noteList.forEach { note ->
                        if (note.title?.lowercase(Locale.ROOT)?.contains(s.toString().trimStart().trimEnd().lowercase(Locale.ROOT))!!) {
                            filterList.add(note)
                        }
                    }
                    // Filtered results go to the adapter only; noteList is not changed, so
                    // clearing the query restores every row.
                    adapter.updateAdapter(filterList)
                    if (filterList.isEmpty())
                        tv_no_entry_found.show() else
                            tv_no_entry_found.hide()
                } else {
                    adapter.updateAdapter(noteList)
                    if (noteList.isEmpty())
                        tv_no_entry_found.show() else
                            tv_no_entry_found.hide()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun getNoteData() {
        // Each emission rebuilds noteList from scratch, which also discards any sort order or
        // search filter applied before.
        viewModel.getAllNotes().observe(this, { list ->
            noteList.clear()
            entryList.clear()
            entryList.addAll(list)
            // The achievement checks run on the full list, not on this screen's rows.
            openAchievementsDialog(list as ArrayList<Note>)
            openAchievementsComplicated(list)
            openAchievementsDedicated(list)
            // The review dialog opens only on an emission with exactly three notes while the
            // stored flag equals "One Time PopUp" and no review is recorded. Clearing the flag
            // stops repeats, and any emission with a different count sets it again.
            if (entryList.size == 3) {
                if (PrefManager.oneTimeReviewPopUp == "One Time PopUp" && !PrefManager.reviewDone) {
                    PrefManager.clearOneTimeReviewPopUp()
                    openReviewDialog()
                }
            } else (PrefManager.setOneTimeReviewPopUp())
            if (screenType == "extra_calendar_value") {
                list.forEach { note ->
                    val dateFromDatabase = Constants.simpleFormat.format(Constants.format.parse(note.createdDate!!)!!)
                    if (dateFromDatabase == Constants.simpleFormat.format(
                            formatter.parse(
                                selectedDate
                            )!!
                        )
                    ) {
                        noteList.add(note)
                    }
                }
            }
            if (screenType == "extra_favourite_value") {
                list.forEach { note ->
                    if (note.favourite == 1) {
                        noteList.add(note)
                    }
                }
            }
            // Reverses the delivered order; a list of A, B, C shows as C, B, A.
            noteList.reverse()
            adapter.updateAdapter(noteList)
            // The empty-state text is shown whenever no rows remain after filtering.
            if (noteList.isEmpty())
                tv_no_entry_found.show() else
                    tv_no_entry_found.hide()
        })
    }

    private fun openReviewDialog() {
        val dialog = ReviewDialog(this, null)
        dialog.show(supportFragmentManager, "review")
    }

    /**
     * Every button routes through the onClick override below.
     */
    private fun listeners() {
        img_back_entries_by_dates.setOnClickListener(this)
        img_add_note_by_date.setOnClickListener(this)
        img_search_note_by_date.setOnClickListener(this)
        img_sort_note_by_date.setOnClickListener(this)
        img_no_notes_by_date.setOnClickListener(this)
        // The empty-state image also adds a note, because onClick handles it with the add button.
        img_no_notes_by_date.setBackgroundResource(R.drawable.ic_edit)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_sort_note_by_date -> {
                openSortBottomSheet()
            }
            R.id.img_search_note_by_date -> {
                // Swaps the title and search icon for the search field; the global layout listener
                // reverses this once the keyboard closes with an empty query.
                tv_title.hide()
                img_search_note_by_date.hide()
                et_date_by_entry.show()
            }
            R.id.img_add_note_by_date,
            R.id.img_no_notes_by_date -> {
                updatePurchasesInPref()
                // open the note screen directly if the user has an active subscription
                if (purchasesResult.isNullOrEmpty() &&
                    PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(PrefManager.defaultPurchaseTime)
                    ||
                    purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind
                ) {
                    val cal: Calendar = Calendar.getInstance()
                    if (selectedDate != "") {
                        // The chosen day overrides the current time, so a note added from a
                        // calendar day is dated that day.
                        cal.time = formatter.parse(selectedDate)
                    }
                    openActivity(
                        NoteActivity::class.java,
                        extras = {
                            putString("add_note_date", cal.time.toString())
                        }
                    )
                } else if (purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind.not() &&
                    PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(PrefManager.defaultPurchaseTime)
                ) {
                    val cal: Calendar = Calendar.getInstance()
                    if (selectedDate != "") {
                        cal.time = formatter.parse(selectedDate)
                    }
                    openActivity(
                        NoteActivity::class.java,
                        extras = {
                            putString("add_note_date", cal.time.toString())
                        }
                    )
                } else {
                    // without a subscription only one entry per day is allowed
                    var dateFromDatabase: String
                    val list = ArrayList<Note>()
                    // Counts entries whose entryCreation falls on today's month, day and year. An
                    // entry with no entryCreation keeps the Calendar.getInstance() value, so it
                    // counts as today.
                    entryList.forEach {
                        val createdDate = Calendar.getInstance()
                        it.entryCreation?.let { it1 ->
                            createdDate.time = Constants.format.parse(it1)!!
                        }
                        // Month name and day of month use the device locale on both sides, so the
                        // text comparison below matches like for like.
                        dateFromDatabase =
                            "${createdDate.getDisplayName(
                                Calendar.MONTH,
                                Calendar.LONG,
                                Locale.getDefault()
                            )} ${createdDate[Calendar.DAY_OF_MONTH]}"

                        val year = createdDate[Calendar.YEAR]

                        val calendar = Calendar.getInstance()

                        val currentDate = "${calendar.getDisplayName(
                            Calendar.MONTH,
                            Calendar.LONG,
                            Locale.getDefault()
                        )} ${calendar[Calendar.DAY_OF_MONTH]}"

                        val currentYear = calendar[Calendar.YEAR]

                        // The month test repeats what the month-and-day string already checks;
                        // together with the year test, a note from the same day of an earlier year
                        // does not count.
                        if (currentDate == dateFromDatabase &&
                            calendar.getDisplayName(
                                Calendar.MONTH,
                                Calendar.LONG,
                                Locale.getDefault()
                            ) == createdDate.getDisplayName(
                                Calendar.MONTH,
                                Calendar.LONG,
                                Locale.getDefault()
                            ) && currentYear == year
                        ) {
                            list.add(it)
                        }
                    }
                    // One matching entry today is enough to send the user to BuyPremiumActivity
                    // instead of the editor.
                    if (list.isNotEmpty()){
                        openActivity(BuyPremiumActivity::class.java)
                    }
                    else {
                        val cal: Calendar = Calendar.getInstance()
                        if (selectedDate != "") {
                            cal.time = formatter.parse(selectedDate)
                        }
                        openActivity(
                            NoteActivity::class.java,
                            extras = {
                                putString("add_note_date", cal.time.toString())
                            }
                        )
                    }
                }
                img_no_notes_by_date.preventTwoClick()
                img_add_note_by_date.preventTwoClick()
            }
            R.id.img_back_entries_by_dates -> {
                onBackPressed()
            }
        }
    }

    @Throws(ParseException::class)
    private fun openAchievementsDialog(noteList: ArrayList<Note>) {
        var sameDateInt = 0
        // sameDateInt is reset for every i, so after the loops it holds how many notes share the
        // last note's day, that note included. Notes on days 1, 2, 2 and 2 give 3.
        for (i in noteList.indices) {
            sameDateInt = 0
            for (j in noteList.indices) {
                if (Constants.simpleFormat.format(Constants.format.parse(noteList[i].createdDate))
                    == Constants.simpleFormat.format(Constants.format.parse(noteList[j].createdDate))
                )
                    sameDateInt++
            }
        }
        // Exactly three triggers the popup if the flag is not yet set; below three clears
        // "hat_trick"; above three changes nothing.
        if (sameDateInt == 3) {
            if (!PrefManager.hatTrick) {
                openAchievementPopUp(Constants.HAT_TRICK_EARN)
            }
        } else if (sameDateInt < 3) {
            PrefManager.clearValue("hat_trick")
        }
    }

    private fun openAchievementsComplicated(noteList: ArrayList<Note>) {
        var complicated = 0
        for (i in noteList.indices) {
            // Counts detail entries across all notes that have type 7 and a non-empty moodName;
            // two notes with two such entries each reach 4.
            noteList[i].noteDetail?.forEach { noteDetail ->
                if (noteDetail.type != null && noteDetail.type == 7 && noteDetail.moodName != null && noteDetail.moodName != "") {
                    complicated++
                }
            }
        }
        // The popup fires at exactly 4; a count above 4 neither fires it nor clears the stored
        // value.
        if (complicated == 4) {
            if (!PrefManager.complicated) {
                openAchievementPopUp(Constants.COMPLICATED_EARN)
            }
        } else if (complicated < 4) {
            PrefManager.clearValue("complicated")
        }
    }

    private fun openAchievementsDedicated(noteList: ArrayList<Note>) {
        val listOfDates = ArrayList<Date>()
        for (i in noteList.indices) {
            val createdDate = noteList[i].createdDate
            if (createdDate != null) {
                try {
                    // Each createdDate goes through simpleFormat and back, so notes from the same
                    // day become equal Date values.
                    val strSDate = Constants.simpleFormat.format(Constants.format.parse(createdDate))
                    listOfDates.add(Constants.simpleFormat.parse(strSDate))
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    showToast("Date exception occurs.")
                }
            }
        }
        // Putting the dates through LinkedHashSet drops repeated days and keeps first-seen order,
        // so the size is the number of distinct days.
        val uniqueSetOfDate = LinkedHashSet<Date>()
        uniqueSetOfDate.addAll(listOfDates)
        listOfDates.clear()
        listOfDates.addAll(uniqueSetOfDate)
        // Each milestone fires only at its exact count of distinct days (7, 40, 320) while its
        // flag is unset; a lower count clears that milestone's stored value.
        if (listOfDates.size == 7) {
            if (!PrefManager.dedicated) {
                openAchievementPopUp(Constants.DEDICATED_EARN)
            }
        } else if (listOfDates.size < 7) {
            PrefManager.clearValue("dedicated")
        }
        if (listOfDates.size == 40) {
            if (!PrefManager.goingStrong) {
                openAchievementPopUp(Constants.GOING_STRING_EARN)
            }
        } else if (listOfDates.size < 40) {
            PrefManager.clearValue("going_strong")
        }
        if (listOfDates.size == 320) {
            if (!PrefManager.whataYear) {
                openAchievementPopUp(Constants.WHAT_A_YEAR_EARN)
            }
        } else if (listOfDates.size < 320) {
            PrefManager.clearValue("what_a_year")
        }
    }

    /**
     * Shows the dialog and then records the achievement of this type as true in PrefManager.
     */
    private fun openAchievementPopUp(type: Int) {
        val dialog = AchievementsDialog(this, type)
        dialog.show(supportFragmentManager, dialog.tag)
        PrefManager.setAchievements(true, type)
    }

    private fun setUpAdapter() {
        // The adapter starts on the same noteList instance that getNoteData later fills.
        adapter = object : GenericAdapter<Note>(noteList, R.layout.item_by_note_date) {
            override fun onBindData(holder: RecyclerView.ViewHolder, item: Note) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_title_note_by_date).text =
                    item.title
                // cal stays at the current time when the chosen date field is null; that row then
                // shows today's month, day and year with an empty time.
                val cal = Calendar.getInstance()
                // Favourite rows take their date from createdDate and calendar rows from
                // modifiedDate, matching the two labels set below.
                val time = if (screenType == "extra_favourite_value") {
                    item.createdDate?.let { mDate ->
                        cal.time = Constants.format.parse(mDate)!!
                        Constants.timeFormat.format(Constants.format.parse(mDate)!!)
                    } ?: ""
                } else if (screenType == "extra_calendar_value") {
                    item.modifiedDate?.let { mDate ->
                        cal.time = Constants.format.parse(mDate)!!
                        Constants.timeFormat.format(Constants.format.parse(mDate)!!)
                    } ?: ""
                } else {
                    ""
                }
                val date =
                    "${cal.getDisplayName(
                        Calendar.MONTH,
                        Calendar.LONG,
                        Locale.getDefault()
                    )} ${cal[Calendar.DAY_OF_MONTH]}"
                val year = cal[Calendar.YEAR]
                if (screenType == "extra_favourite_value") {
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_modified_at_note_by_date).text =
                        "Created at $date,$year at $time"
                } else if (screenType == "extra_calendar_value") {
                    holder.itemView.findViewById<AppCompatTextView>(R.id.tv_modified_at_note_by_date).text =
                        "Last Modified on $date,$year at $time"
                }
                holder.itemView.setOnClickListener {
                    openActivity(NoteActivity::class.java, extras = {
                        // pass over item to NoteActivity
                        putParcelable("extra_note", item)
                    })
                    it.preventTwoClick()
                }
                // One anonymous object is the long-click handler and also the listener for every
                // dialog opened from it, so each callback acts on this row's item.
                holder.itemView.setOnLongClickListener(object : View.OnLongClickListener,
                    NoteListDialog.OnOKClickListener, DatePicker.OnDateTimePickerClickListener,
                    NoteTitleDialog.OnOKClickListener, AlertDialogListener {

                    override fun onLongClick(v: View?): Boolean {
                        // The note list dialog reports back through onEditClick, onChangeDateClick
                        // or onDeleteClick on this same object.
                        NoteListDialog(this).show(supportFragmentManager, getString(R.string.tag_new_note))
                        return true
                    }

                    override fun onEditClick() {
                        // Title edit is offered only when the note has a title; with no title no
                        // dialog appears.
                        val dialog = item.title?.let { NoteTitleDialog(it, 1, this) }
                        dialog?.show(supportFragmentManager, getString(R.string.tag_new_note))
                    }

                    override fun onChangeDateClick() {
                        DatePicker(this@NoteByDateActivity, item.createdDate, this).getDateFromPicker()
                    }

                    override fun onDeleteClick() {
                        alert(getString(R.string.alert), getString(R.string.want_to_delete), this)
                    }

                    override fun onDateTimeOkClick(date: String) {
                        // The row is not redrawn here; getNoteData rebuilds noteList whenever the
                        // observed notes emit again.
                        item.createdDate = date
                        viewModel.updateNote(item)
                    }

                    override fun onOkClick(name: String, dialogType: Int) {
                        item.title = name
                        // Renaming also stamps modifiedDate with the current time, which the
                        // calendar screen shows on the row.
                        item.modifiedDate = Calendar.getInstance().time.toString()
                        viewModel.updateNote(item)
                    }

                    override fun onPositiveClick() {
                        // Deletes the note's local files first, then asks the view model to delete
                        // the note.
                        FilesHelper.deleteLocalFilesOfNote(item)
                        viewModel.deleteNote(item)
                        notifyDataSetChanged()
                    }

                    override fun onCancelClick() {
                    }

                    override fun onDateCancelClick() {
                    }

                    override fun onNegativeClick() {
                    }
                })
            }
        }
        rv_note_by_date.adapter = adapter
    }

    private fun openSortBottomSheet() {
        // The bottom sheet calls back into sortByName or sortByDate through SortNoteListener.
        val dialog = SortNoteBottomSheet(this, themeType)
        dialog.show(supportFragmentManager, dialog.tag)
    }

    override fun sortByName() {
        // The first call sorts noteList in place by title; the next call only flips the flag back
        // and shows noteList as it now stands.
        if (sortByName) {
            sortByName = false
            if (noteList.size > 1)
                // Only a list of two or more notes is sorted.
                noteList.sortBy {
                    it.title
                }
            adapter.updateAdapter(noteList)
        } else {
            sortByName = true
            adapter.updateAdapter(noteList)
        }
    }

    override fun sortByDate() {
        if (sortByDate) {
            sortByDate = false
            val listOfDates = ArrayList<Date?>()
            noteList.forEach { note ->
                listOfDates.add(Constants.format.parse(note.createdDate))
            }
            if (listOfDates.isNotEmpty())
                // Ascending order puts the oldest note first.
                listOfDates.sortWith { date1, date2 -> date1?.compareTo(date2)!! }
            // Removing repeated timestamps keeps notes that share one timestamp from being added
            // twice in the loop below.
            val uniqueSetOfDate = LinkedHashSet<Date?>()
            uniqueSetOfDate.addAll(listOfDates)
            listOfDates.clear()
            listOfDates.addAll(uniqueSetOfDate)

            val listOfSortedNotes = ArrayList<Note>()
            // Each distinct date collects every note with that timestamp; times 10:00, 09:00,
            // 10:00 give the order 09:00, then both 10:00 notes.
            listOfDates.forEach { date ->
                noteList.forEach { note ->
                    if (date == Constants.format.parse(note.createdDate)) {
                        listOfSortedNotes.add(note)
                    }
                }
            }
            // The sorted rows go into a separate list, so noteList keeps its order and the next
            // call restores it.
            adapter.updateAdapter(listOfSortedNotes)
        } else {
            sortByDate = true
            adapter.updateAdapter(noteList)
        }
    }
}
