/*
 * Besides the tabs, this screen checks the subscription. setupBillingClient connects at creation
 * and flags isBillingSetup once the three subscription SKUs load. Each touch-down then queries
 * subscription purchases. On the first answer after setup that holds any purchases, the order
 * matching PrefManager.subOrderId gets its end time stored. entriesFragment is kept as one
 * instance, so back navigation can recognise the entries tab. The other tabs are built anew on
 * each tap.
 */
package com.quatetia.journal.ui.main

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.fragment.CalendarFragment
import com.quatetia.journal.ui.fragment.EntriesByDateFragment
import com.quatetia.journal.ui.fragment.EntriesFragment
import com.quatetia.journal.ui.fragment.SettingsFragment
import com.quatetia.journal.ui.fragment.StatsFragment
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.DatePicker
import kotlinx.android.synthetic.main.activity_base.*
import kotlinx.android.synthetic.main.layout_main_tabs.*
import timber.log.Timber
import java.util.Calendar

/**
 * The home screen. Its tabs (entries, calendar, stats, settings) sit behind the bottom bar in
 * activity_base's layout_linear. The floating button opens the today / yesterday / other day
 * menu, which sets selectedDate and shows EntriesByDateFragment.
 */
class MainActivity : BaseActivity(), PurchasesUpdatedListener,
    DatePicker.OnDateTimePickerClickListener {

    /**
     * onBackPressed compares the fragment in frame_main with this instance by reference. The
     * entries tab must therefore be shown through this field, as onCreate and the entries tab
     * already do.
     */
    val entriesFragment = EntriesFragment.getInstance()

    /**
     * The day shown by EntriesByDateFragment, as Date.toString() (Constants.format).
     */
    var selectedDate = ""

    /**
     * True while the today / yesterday / other day menu is open; the floating button toggles it
     * and back clears it.
     */
    var isFloatOpen = false

    /**
     * The purchase list from the latest subscription query; it stays null until a touch-down query
     * has answered.
     */
    var purchasesResult: MutableList<Purchase>? = null

    /**
     * Set once a purchase's order id matches PrefManager.subOrderId; nothing here sets it back to
     * false.
     */
    var purchaseOrderIdFind = false

    /**
     * Set when the SKU details load. dispatchTouchEvent clears it after its first non-empty
     * answer, so order matching runs once per setup.
     */
    private var isBillingSetup = false

    /**
     * Built by setupBillingClient, which onCreate calls before anything else. Touches that reach
     * dispatchTouchEvent therefore find it set.
     */
    private lateinit var billingClient: BillingClient

    override fun getLayout() = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBillingClient()
        // Attaching the tabs layout to layout_linear creates the tab and floating views. The
        // listeners below can be set only after this line.
        layoutInflater.inflate(R.layout.layout_main_tabs, layout_linear, true)
        tab_entries.setOnClickListener(this)
        tab_calendar.setOnClickListener(this)
        tab_stats.setOnClickListener(this)
        tab_settings.setOnClickListener(this)
        floating_button.show()
        floating_button.setOnClickListener(this)
        fab_today.setOnClickListener(this)
        fab_yesterday.setOnClickListener(this)
        fab_other.setOnClickListener(this)
        loadFragment(entriesFragment)
    }

    fun loadFragment(fragment: Fragment) {
        // replace keeps at most one fragment in frame_main. That single fragment is what
        // onBackPressed checks.
        supportFragmentManager.beginTransaction().replace(R.id.frame_main, fragment).commit()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tab_entries -> loadFragment(entriesFragment)
            R.id.tab_calendar -> loadFragment(CalendarFragment.getInstance())
            R.id.tab_stats -> loadFragment(StatsFragment.getInstance())
            R.id.tab_settings -> loadFragment(SettingsFragment.getInstance())
            R.id.floating_button -> {
                if (isFloatOpen) closeFab() else openFab()
                isFloatOpen = !isFloatOpen
            }
            // Date.toString() of the current moment, the same format selectedDate documents.
            R.id.fab_today -> onDateTimeOkClick(Calendar.getInstance().time.toString())
            R.id.fab_yesterday -> {
                val calendar = Calendar.getInstance()
                // Calendar rolls the month or year when needed. On 1 March this gives the last day
                // of February.
                calendar.add(Calendar.DATE, -1)
                onDateTimeOkClick(calendar.time.toString())
            }
            // This activity is the picker's listener, so a picked day arrives through
            // onDateTimeOkClick like the buttons above.
            R.id.fab_other -> DatePicker(this, null, this).getDateFromPicker()
            else -> super.onClick(v)
        }
    }

    /**
     * The picked day (today, yesterday or one from the picker) is shown by EntriesByDateFragment.
     */
    override fun onDateTimeOkClick(date: String) {
        selectedDate = date
        loadFragment(EntriesByDateFragment.getInstance())
    }

    /**
     * Back closes the floating menu first, then returns to the entries tab, then leaves.
     */
    override fun onBackPressed() {
        if (isFloatOpen) {
            closeFab()
            isFloatOpen = false
        } else if (supportFragmentManager.findFragmentById(R.id.frame_main) != entriesFragment) {
            loadFragment(entriesFragment)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * As on the other screens with a billing client, every touch-down refreshes purchasesResult
     * for the premium check of EntriesByDateFragment.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // The callback sets purchasesResult on every touch-down, even before billing setup has
            // finished.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, purchases ->
                purchasesResult = purchases
                if (isBillingSetup && !purchases.isNullOrEmpty()) {
                    isBillingSetup = false
                    for (purchase in purchases) {
                        if (purchase.orderId == PrefManager.subOrderId) {
                            purchaseOrderIdFind = true
                            // The period in days follows the purchase's last SKU: 7 for weekly, 30
                            // for monthly, 365 for yearly. That period and the stored purchase
                            // time go to compareAndCalculateDate. Any other SKU stores an empty
                            // time.
                            val time = when (purchase.skus.last()) {
                                "sub_wekly" -> Constants.compareAndCalculateDate(PrefManager.defaultPurchaseTime, 7)!!
                                "sub_monthlly" -> Constants.compareAndCalculateDate(PrefManager.defaultPurchaseTime, 30)!!
                                "sub_yearly" -> Constants.compareAndCalculateDate(PrefManager.defaultPurchaseTime, 365)!!
                                else -> ""
                            }
                            // A null orderId skips to the next purchase without storing anything.
                            PrefManager.setSubscribeDetail(time, purchase.orderId ?: continue)
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun setupBillingClient() {
        // setListener(this) routes purchase updates to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The SKU query starts only on a successful connection. If it fails,
                // isBillingSetup stays false and no order is ever matched.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("sub_wekly", "sub_monthlly", "sub_yearly"))
                        .setType(BillingClient.SkuType.SUBS).build()
                    billingClient.querySkuDetailsAsync(skuDetailsParams) { skuResult, skuDetails ->
                        // Orders are matched only once the SKU details have loaded.
                        if (skuResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                            isBillingSetup = true
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                Timber.d("billing disconnected")
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }
}
