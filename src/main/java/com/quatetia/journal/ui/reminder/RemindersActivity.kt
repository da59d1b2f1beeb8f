/*
 * Shows the saved reminders in a list, lets the user add, edit, delete and toggle them, and
 * schedules one daily repeating alarm per enabled reminder. Reminders arrive from
 * ReminderViewModel's LiveData into the shared list, which the adapter binds and the add buttons
 * size-check. Adding past the first reminder depends on subscription state: billing connects in
 * onCreate, loaded SKU details arm a one-time purchase match in dispatchTouchEvent, and the click
 * handlers read the flags and stored preferences that match leaves behind. Edits and additions go
 * through AddReminderActivity with request code 1001 and come back in onActivityResult, where
 * index tells an edit from an add.
 */
package com.quatetia.journal.ui.reminder

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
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
import com.quatetia.journal.data.dataBase.entity.Reminder
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.review.ReviewDialog
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.ReminderBroadCastReceiver
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.show
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.viewModel.ReminderViewModel
import kotlinx.android.synthetic.main.activity_base.base_toolbar_done
import kotlinx.android.synthetic.main.activity_reminders.*
import kotlinx.android.synthetic.main.item_reminders.view.*
import timber.log.Timber

/**
 * Acts as its own PurchasesUpdatedListener because the billing client is built with
 * setListener(this).
 */
class RemindersActivity : BaseActivity(), PurchasesUpdatedListener {

    override fun getLayout(): Int {
        return R.layout.activity_reminders
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun setToolbarTitle(): String {
        return getString(R.string.reminders)
    }

    /**
     * Created once in setAdapter with an empty backing list; rows arrive only through
     * updateAdapter calls.
     */
    private lateinit var adapter: GenericAdapter<Reminder>
    /**
     * Local copy of the reminders last emitted by the view model; the add buttons compare its size
     * with 1 and onBindData uses it to find the last row, so it must be refreshed before
     * updateAdapter is called.
     */
    private val list = ArrayList<Reminder>()
    private lateinit var viewModel: ReminderViewModel
    private lateinit var billingClient: BillingClient
    private var skuList: MutableList<SkuDetails>? = null
    /**
     * Latest subscription list from queryPurchasesAsync; stays null until the first query answers,
     * which the premium check treats like an empty list.
     */
    private var purchasesResult: MutableList<Purchase>? = null
    /**
     * Set once SKU details load and cleared by the first non-empty purchase query, so the order
     * matching in dispatchTouchEvent runs at most once per successful setup.
     */
    private var isBillingSetup = false
    /**
     * Becomes true when a queried purchase carries the stored subscription order id; only
     * dispatchTouchEvent assigns it, so it stays true for the life of this activity instance.
     */
    private var purchaseOrderIdFind = false
    /**
     * The reminder last tapped for editing; onActivityResult copies the editor's result into it
     * and uses its id to cancel and update the stored row.
     */
    private var reminder = Reminder()
    /**
     * -1 means the next editor result is a new reminder; any other value is the adapter position
     * of the row being edited.
     */
    private var index = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ReminderViewModel::class.java)
        // Must run before any touch, because dispatchTouchEvent uses the lateinit billingClient on
        // every touch-down.
        setupBillingClient()
        createNotificationChannel()
        hideBottomNavigation()
        base_toolbar_done.text = getString(R.string.add)
        setAdapter()
        setViewModel()

        img_no_notes_by_date.setOnClickListener {

            when {
                // With no reminders yet, the editor opens without any subscription check, so one
                // reminder is always free.
                list.size < 1 -> {
                    val intent = Intent(this, AddReminderActivity::class.java)
                    // The three-argument overload with an options Bundle exists only from API 16;
                    // passing null gives the same launch as the older two-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivityForResult(intent, 1001, null)
                    } else {
                        startActivityForResult(intent, 1001)
                    }
                }
                else -> {

                    // Beyond the first reminder, adding is only allowed for premium users
                    updatePurchasesInPref()
                    ((this.purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                        PrefManager.defaultPurchaseTime
                    )) ||
                            (this.purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind) ||
                            (this.purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                                PrefManager.defaultPurchaseTime
                            ))).let {
                        // Access is granted in three cases: no purchases known but a stored
                        // purchase time for which compareDate is false; purchases known and the
                        // stored order id matched; or purchases known, no match, and the same
                        // stored-time test passing. For example, a non-empty purchase list with
                        // purchaseOrderIdFind true opens the editor regardless of the stored time.
                        if (it) {
                            val intent = Intent(this, AddReminderActivity::class.java)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                startActivityForResult(intent, 1001, null)
                            } else {
                                startActivityForResult(intent, 1001)
                            }
                        } else {
                            // Any other combination, such as a stored time for which compareDate
                            // returns true, sends the user to the purchase screen instead.
                            openActivity(BuyPremiumActivity::class.java)
                        }
                    }
                }
            }
            img_no_notes_by_date.preventTwoClick()
            // Resetting after the launch still takes effect first, because the editor's result
            // only arrives later in onActivityResult, which then treats it as an add.
            index = -1
        }
        img_no_notes_by_date.setBackgroundResource(R.drawable.ic_add_color)
    }

    /**
     * Refreshes subscription state on every touch-down so the add buttons see recent data; the
     * query is asynchronous, so a click in the same gesture may still read the previous
     * purchasesResult. The event itself is always passed on to the superclass.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, purchases ->
                this.purchasesResult = purchases
                // Matching runs only while isBillingSetup is true and is disarmed right away, so
                // later touches update purchasesResult but do not rewrite the stored plan.
                if (isBillingSetup && !purchases.isNullOrEmpty()) {
                    isBillingSetup = false
                    for (purchase in purchasesResult!!) {
                        if (purchase.orderId == PrefManager.subOrderId) {
                            purchaseOrderIdFind = true
                            if (purchase.orderId == PrefManager.subOrderId) {
                                // The purchase's last SKU picks the day count passed to
                                // compareAndCalculateDate: 7 for sub_wekly, 30 for sub_monthlly,
                                // 365 for sub_yearly, and an empty string for any other SKU.
                                val dataPlanOfLastPurchase = when (purchase.skus.last()) {
                                    "sub_wekly" -> Constants.compareAndCalculateDate(
                                        PrefManager.defaultPurchaseTime,
                                        7
                                    )!!
                                    "sub_monthlly" -> Constants.compareAndCalculateDate(
                                        PrefManager.defaultPurchaseTime,
                                        30
                                    )!!
                                    "sub_yearly" -> Constants.compareAndCalculateDate(
                                        PrefManager.defaultPurchaseTime,
                                        365
                                    )!!
                                    else -> ""
                                }
                                // Stores the computed date together with the order id; a null
                                // order id skips the save for that purchase through continue.
                                PrefManager.setSubscribeDetail(
                                    dataPlanOfLastPurchase,
                                    purchase.orderId ?: continue
                                )
                            }
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Builds the client with this activity as purchase listener and connects; only a successful
     * connection followed by a successful SKU query arms the purchase matching.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Timber.d("billing disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The three subscription ids queried here are the same ones dispatchTouchEvent
                    // maps to plan lengths.
                    val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(
                            listOf(
                                "sub_wekly",
                                "sub_monthlly",
                                "sub_yearly"
                            )
                        )
                        .setType(BillingClient.SkuType.SUBS)
                        .build()
                    billingClient.querySkuDetailsAsync(
                        skuDetailsParams
                    ) { billingResultSku, skuDetailsList ->

                        if (billingResultSku.responseCode == BillingClient.BillingResponseCode.OK) {
                            // isBillingSetup is set only when the detail list is non-null, so a
                            // failed query or a null list leaves purchase matching disarmed.
                            if (skuDetailsList != null) {
                                skuList = skuDetailsList
                                isBillingSetup = true
                            } else Timber.d("Sku List Empty")
                        } else Timber.d("Sku Response Empty Code : ${billingResultSku.responseCode}")
                    }
                }
            }
        })
    }

    private fun setViewModel() {
        // Each emission replaces the list wholesale, so additions, deletes and updates made
        // through the view model show up here without editing the list by hand.
        viewModel.getAllReminders().observe(this, Observer {
            list.clear()
            list.addAll(it)
            adapter.updateAdapter(list)
            setNoIcon()
        })
    }

    /**
     * Switches between the empty-state layout, whose add image opens the editor, and the reminder
     * list.
     */
    private fun setNoIcon() {
        tv_no_note_by_date.text = getString(R.string.no_reminder)
        tv_to_add.text = getString(R.string.to_add_reminder)
        if (list.size == 0) {
            layout_no_reminder.show()
            rv_reminders.hide()
        } else {
            layout_no_reminder.hide()
            rv_reminders.show()
        }
    }


    private fun setAdapter() {
        // The bind parameter named reminder shadows the activity field of the same name, which is
        // why the click handler writes through this@RemindersActivity.
        adapter = object : GenericAdapter<Reminder>(ArrayList(), R.layout.item_reminders) {
            override fun onBindData(holder: RecyclerView.ViewHolder, reminder: Reminder) {
                holder.itemView.tv_time_reminders.text = reminder.time
                holder.itemView.tv_description_reminders.text = reminder.description
                reminder.status?.let { holder.itemView.sw_reminders.isChecked = it }

                // The divider is hidden only under the last row; with three reminders, position 2
                // equals list.size - 1 and shows no divider.
                if (holder.adapterPosition == list.size - 1)
                    holder.itemView.view_reminders.hide()
                else
                    holder.itemView.view_reminders.show()

                // A saved edit comes back with status false, so onActivityResult cancels the
                // existing alarm then; backing out of the editor keeps it.
                holder.itemView.setOnClickListener {
                    this@RemindersActivity.reminder = reminder
                    // Recording the position puts onActivityResult into edit mode for this
                    // reminder.
                    index = holder.adapterPosition
                    val intent = Intent(this@RemindersActivity, AddReminderActivity::class.java)
                    intent.putExtra(AddReminderActivity.EXTRA_GET_REMINDER_VALUE, reminder)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivityForResult(intent, 1001, null)
                    } else {
                        startActivityForResult(intent, 1001)
                    }
                    holder.itemView.preventTwoClick()
                }

                // One anonymous object serves as both long-click listener and dialog listener, so
                // the confirm button deletes exactly the reminder bound to this row.
                holder.itemView.setOnLongClickListener(object : View.OnLongClickListener,
                    AlertDialogListener {
                    override fun onLongClick(v: View?): Boolean {
                        alert(
                            getString(R.string.alert),
                            getString(R.string.want_to_delete),
                            this
                        )
                        // Returning true consumes the long press so the ordinary click, which
                        // opens the editor, does not also fire.
                        return true
                    }

                    override fun onPositiveClick() {
                        removeItem(reminder)
                    }

                    override fun onNegativeClick() {
                    }
                })

                holder.itemView.sw_reminders.setOnClickListener {
                    // The new switch state is saved first, then the alarm is scheduled or
                    // cancelled to match it.
                    reminder.status = holder.itemView.sw_reminders.isChecked
                    viewModel.updateReminder(reminder)

                    when {
                        holder.itemView.sw_reminders.isChecked -> {
                            setReminder(reminder)
                            showToast("Reminder set")
                        }
                        else -> {
                            cancelReminder(reminder)
                        }
                    }
                }

            }
        }

        rv_reminders.adapter = adapter
        adapter.updateAdapter(list)
    }

    private fun setReminder(item: Reminder) {
        val alarmIntent: PendingIntent?
        val intent = Intent(this, ReminderBroadCastReceiver::class.java)
        // The receiver gets the text to show through the description extra.
        intent.putExtra(
            "description",
            item.description
        )
        // The reminder id doubles as the PendingIntent request code, giving each reminder its own
        // alarm; a reminder with a null id gets no PendingIntent.
        alarmIntent = item.id?.let {
            PendingIntent.getBroadcast(
                this,
                it,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // item.date must match Constants.format; seconds are zeroed so the alarm lands on the
        // start of the minute.
        val date = Constants.format.parse(item.date)
        date.seconds = 0
        // Example: a reminder saved for 08:00 on an earlier day, checked at 09:30 today, is moved
        // forward one day at a time until it lands on 08:00 tomorrow.
        var timeInMilliSeconds = date.time
        // A time already passed moves on by whole days to its next occurrence.
        while (timeInMilliSeconds <= System.currentTimeMillis()) timeInMilliSeconds += AlarmManager.INTERVAL_DAY

        Timber.d("time" + timeInMilliSeconds + "  " + System.currentTimeMillis())

        // After the step above the time is always in the future, so the alarm is scheduled.
        if (timeInMilliSeconds > System.currentTimeMillis()) {
            // Each branch repeats every INTERVAL_DAY after the first trigger; the inexact variants
            // let the system shift delivery to batch alarms, while setRepeating on older releases
            // asks for exact times.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    timeInMilliSeconds,
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    timeInMilliSeconds,
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent
                )
            } else {
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    timeInMilliSeconds,
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent
                )
            }
        }

    }

    /**
     * Builds a PendingIntent equal to the one setReminder registered; matching uses the target
     * component and the request code and ignores extras, so a changed description does not stop
     * the cancel.
     */
    private fun cancelReminder(item: Reminder) {
        val alarmIntent: PendingIntent?
        val intent = Intent(this, ReminderBroadCastReceiver::class.java)
        intent.putExtra(
            "description",
            item.description
        )
        alarmIntent = item.id?.let {
            PendingIntent.getBroadcast(
                this,
                it,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent)
    }

    /**
     * The alarm is cancelled before the row is deleted, so no alarm stays scheduled for a reminder
     * that no longer exists.
     */
    fun removeItem(item: Reminder) {
        cancelReminder(item)
        viewModel.deleteReminder(item)
    }

    /**
     * Follows the same rules as the empty-state image in onCreate: the first reminder is free,
     * later ones must pass the same subscription test, and index ends at -1 so the result counts
     * as an add.
     */
    override fun onDoneClick() {
        when {
            list.size < 1 -> {
                val intent = Intent(this, AddReminderActivity::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivityForResult(intent, 1001, null)
                } else {
                    startActivityForResult(intent, 1001)
                }
            }
            else -> {

                // Beyond the first reminder, adding is only allowed for premium users
                updatePurchasesInPref()
                ((this.purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                    PrefManager.defaultPurchaseTime
                )) ||
                        (this.purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind) ||
                        (this.purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                            PrefManager.defaultPurchaseTime
                        ))).let {
                    if (it) {
                        val intent = Intent(this, AddReminderActivity::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            startActivityForResult(intent, 1001, null)
                        } else {
                            startActivityForResult(intent, 1001)
                        }
                    } else {
                        openActivity(BuyPremiumActivity::class.java)
                    }
                }
            }
        }
        img_no_notes_by_date.preventTwoClick()
        index = -1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("index$index")
        // Results from other request codes, or from an editor closed without saving, leave the
        // list and alarms untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {

            // The editor supplies only date, time and description here; in edit mode the id stays
            // the one held by the reminder field.
            val returnedReminder: Reminder? = data?.getParcelableExtra(AddReminderActivity.EXTRA_SET_REMINDER_VALUE)
            reminder.date = returnedReminder?.date
            reminder.time = returnedReminder?.time
            reminder.description = returnedReminder?.description
            // Every saved add or edit comes back switched off; the user turns it on with the
            // switch, which schedules the new time.
            reminder.status = false

            // Add mode inserts the returned object as a new row; edit mode cancels the old alarm
            // through the kept id, which still matches because extras are ignored, and then
            // updates the row.
            if (index == -1) {
                returnedReminder?.status = false
                returnedReminder?.let { viewModel.addReminder(it) }
            } else {
                cancelReminder(reminder)
                viewModel.updateReminder(reminder)
            }

            // The review prompt follows every saved add or edit until the preference records it as
            // done.
            if (!PrefManager.reviewDone) {
                openReviewDialog()
            }

        }
    }

    private fun openReviewDialog() {
        val dialog = ReviewDialog(this, null)
        dialog.show(supportFragmentManager, "review")
    }

    /**
     * Channels exist only from API 26; creating the channel again with the same id on later
     * launches does not add a second channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Journal"
            val descriptionText = "Journal"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("Journal", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Required by PurchasesUpdatedListener; this activity reads subscription state through
     * queryPurchasesAsync in dispatchTouchEvent instead.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
    }

}
