/*
 * Shows the user's current subscription, offers the other plans, and runs purchases through Google
 * Play Billing, recording them in PrefManager and the Firebase Realtime Database. onCreate reads
 * the trial flag, starts the billing connection that fills skuList, and asks FirebaseHelper for
 * stored purchases while touches are blocked; onGetPurchases then fills the plan list and unblocks
 * the screen. Tapping a plan sets purchaseTitle and subProductType, which launchBillingPrams and
 * the later purchase callbacks read. onPurchasesUpdated either acknowledges new purchases or
 * re-reads owned ones, and both paths derive an end date from trialAcquired and the plan before
 * writing start date, end date and order id under users/<id>/purchases/<purchaseTitle>.
 */
package com.quatetia.journal.ui.buyPremium

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.firebase.FirebaseDataListener
import com.quatetia.journal.data.firebase.FirebaseHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.aboutTermsPrivacy.DisplayDataByUrlActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.showToast
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Registers itself as the billing PurchasesUpdatedListener in setupBillingClient and as the
 * FirebaseDataListener in FirebaseHelper.getPurchases, so results from both sources arrive in this
 * instance's callbacks and share its fields.
 */
class SubscriptionInfoActivity : BaseActivity(), FirebaseDataListener, PurchasesUpdatedListener {


    //region Variables
    private lateinit var adapter: GenericAdapter<SubItemsHolder>
    /**
     * Built in setupBillingClient, which onCreate calls before wiring any click handler, so later
     * taps and callbacks always find it initialized.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Loaded once in onCreate; true selects the 7/30/365-day terms and a zero-day start offset,
     * false adds three days to each term and to the start date.
     */
    private var trialAcquired = false
    /**
     * Stays null until a plan row is tapped; BASIC sets 1, ADVANCE 0 and PRO 2, and the value is
     * used both as the skuList index and to pick the term in acknowledgePurchase.
     */
    private var subProductType: Int? = null
    /**
     * Holds the purchases kept by the last onGetPurchases; its size decides which PrefManager
     * setter the already-owned path calls.
     */
    private val mPurchaseList = ArrayList<PurchaseHolder>()
    /**
     * Assigned only when the SKU query returns OK with a non-null list, which is why
     * launchBillingPrams checks isInitialized first.
     */
    internal lateinit var skuList: List<SkuDetails>
    /**
     * Set by the row tap and used as the child key under purchases whenever a purchase is recorded
     * in Firebase.
     */
    private var purchaseTitle = ""
    /**
     * Title of the first kept purchase; it chooses which plan is shown as current and removed from
     * the offered list.
     */
    private var subTitle = ""
    /**
     * Plans offered in the RecyclerView, appended by buildSubList each time onGetPurchases finds a
     * kept purchase.
     */
    private val list = ArrayList<SubItemsHolder>()
    //endregion

//region Implementation
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before anything else because the billing callbacks and onGetPurchases branch on it.
        trialAcquired = PrefManager.getTrialAcquired()
        setupBillingClient()
        setListeners()
        setAdapter()
        hideBottomNavigation()
        // Touches stay blocked until onGetPurchases runs, since that callback is the only place
        // that clears the flag.
        showLoadingAndRestrictTouch(true)
        FirebaseHelper.getPurchases(this)
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun getLayout(): Int {
        return R.layout.activity_subscription_info_avtivity
    }

    override fun setToolbarTitle(): String {
        return getString(R.string.sales_page)
    }

    //endregion

    //region Private Functions

    private fun setListeners() {
        // redirect user to manage subscription
        findViewById<AppCompatButton>(R.id.btn_manage_sub).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")
                )
            )
        }
        // The terms and privacy links open the same activity and differ only by the integer "type"
        // extra, 555 here and 557 below.
        findViewById<AppCompatTextView>(R.id.tv_terms_of_use).setOnClickListener {
            val intent = Intent(this, DisplayDataByUrlActivity::class.java)
            intent.putExtra("type", 555)
            startActivity(intent)
        }

        findViewById<AppCompatTextView>(R.id.tv_privacy_policy).setOnClickListener {
            val intent = Intent(this, DisplayDataByUrlActivity::class.java)
            intent.putExtra("type", 557)
            startActivity(intent)
        }
        findViewById<AppCompatTextView>(R.id.tv_restore_purchase).setOnClickListener {
            // Only shows a toast; no billing query is made from this button.
            showToast(this, "Restore subscription automatically restart on login.")
        }
    }

    // Initialize recyclerview and pass data according to subs selected
    private fun setAdapter() {
        // The adapter starts empty; rows appear only once onGetPurchases calls updateAdapter.
        val subList = ArrayList<SubItemsHolder>()
        adapter = object : GenericAdapter<SubItemsHolder>(subList, R.layout.rv_item_subscription) {
            override fun onBindData(holder: RecyclerView.ViewHolder, item: SubItemsHolder) {
                // A title matching none of the three branches leaves purchaseTitle and
                // subProductType as they were, so an earlier selection would be reused.
                holder.itemView.setOnClickListener {
                    if (item.title == "BASIC") {
                        purchaseTitle = "BASIC"
                        subProductType = 1
                    } else if (item.title == "ADVANCE") {
                        purchaseTitle = "ADVANCE"
                        subProductType = 0
                    } else if (item.title == "PRO") {
                        purchaseTitle = "PRO"
                        subProductType = 2
                    }
                    // When the stored user id equals "~", only a toast is shown and no billing
                    // flow starts.
                    if (PrefManager.getLoggedInUserId() == "~") {
                        showToast(this@SubscriptionInfoActivity, "Please Login to purchase subscription.")
                    } else {
                        // let skips the launch while no plan has been matched.
                        subProductType?.let { launchBillingPrams(it) }
                    }
                }
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_sub_type).text = item.title
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_sub_price).text = item.price
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_sub_duration).text =
                    item.duration
            }
        }
        findViewById<RecyclerView>(R.id.rv_sub_items).adapter = adapter
    }

    // Establish a connection to Google Play Billing and query the subscription details
    private fun setupBillingClient() {
        // enablePendingPurchases is set before build, and setListener routes every purchase result
        // to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this@SubscriptionInfoActivity).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any setup code other than OK leaves skuList uninitialized, so plan taps then
                // launch nothing.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val skuIds = ArrayList<String>()
                    skuIds.add("sub_wekly")
                    skuIds.add("sub_monthlly")
                    skuIds.add("sub_yearly")
                    val params =
                        SkuDetailsParams.newBuilder().setSkusList(skuIds)
                            .setType(BillingClient.SkuType.SUBS).build()
                    // The query is asynchronous; a tap made before this callback assigns skuList
                    // does nothing.
                    billingClient.querySkuDetailsAsync(params) { billingResult1, skuDetailsList ->
                        if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                skuList = skuDetailsList
                            } else {
                                Timber.d("Sku List Empty")
                            }
                        } else {
                            Timber.d("Sku Response Empty Code : ${billingResult1.responseCode}")
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {

            }

        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            for (purchase in purchaseList) {
                // Pending or other states are skipped; only PURCHASED entries are acknowledged and
                // recorded.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    acknowledgePurchase(purchase)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The result code of this query is ignored; only the returned list is examined.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, purchasesList ->
                for (purchase in purchasesList) {
                    // Only the owned purchase whose order id equals the one saved in PrefManager
                    // is recorded again.
                    if (PrefManager.getSubOrderId() == purchase.orderId &&
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {
                        // The term comes from the last SKU on the purchase, e.g. sub_monthlly
                        // gives 30 days with the trial flag and 33 without; an unknown SKU gives
                        // an empty end date, and a null result from compareAndCalculateDate throws
                        // at the !!.
                        val endDate = when (purchase.skus.last()) {
                            "sub_wekly" -> {
                                if (trialAcquired) {
                                    Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(),
                                        7
                                    )!!
                                } else {
                                    Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(),
                                        10
                                    )!!
                                }
                            }
                            "sub_monthlly" -> {
                                if (trialAcquired) {
                                    Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(),
                                        30
                                    )!!
                                } else {
                                    Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(),
                                        33
                                    )!!
                                }
                            }
                            "sub_yearly" -> {
                                if (trialAcquired) {
                                    Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(),
                                        365
                                    )!!
                                } else {
                                    Constants.compareAndCalculateDate(
                                        PrefManager.getDefaultPurchaseTime(),
                                        368
                                    )!!
                                }
                            }
                            else -> {
                                ""
                            }
                        }
                        // Two kept purchases store through setSubscribeDetail and three through
                        // setTernaryPackageTime; any other count stores nothing locally, yet the
                        // Firebase writes below still run.
                        when (mPurchaseList.size) {
                            2 -> {
                                purchase.orderId?.let {
                                    PrefManager.setSubscribeDetail(
                                        endDate,
                                        it
                                    )
                                }
                            }
                            3 -> {
                                purchase.orderId?.let {
                                    PrefManager.setTernaryPackageTime(
                                        endDate,
                                        it
                                    )
                                }
                            }
                        }
                        FirebaseHelper.putTrialAcquired(true)
                        // Without the trial flag the start date is shifted three days ahead,
                        // matching the three extra days added to the end term above.
                        val startDate = if (trialAcquired) {
                            Constants.getIncrementedDaysCurrentDateTimeString(0)
                        } else {
                            Constants.getIncrementedDaysCurrentDateTimeString(3)
                        }

                        // The three setValue calls are separate writes to
                        // users/<id>/purchases/<purchaseTitle>, so each field is stored on its
                        // own.
                        val dbRef = Firebase.database.reference.child("users")
                            .child(PrefManager.getLoggedInUserId()).child("purchases")
                        dbRef.child(purchaseTitle).child("startDate")
                            .setValue(startDate)
                        dbRef.child(purchaseTitle).child("endDate")
                            .setValue(endDate)
                        dbRef.child(purchaseTitle).child("orderId")
                            .setValue(purchase.orderId)
                    }
                }
            }
        } else {
            Timber.d("")
        }
    }

    /**
     * Acknowledges a newly bought subscription, then computes and records its term without waiting
     * for the acknowledgement result.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken).build()
        // The callback's result is not acted on; the lines below run immediately after the request
        // is issued.
        billingClient.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            }
            billingResult.debugMessage
        }
        // purchaseTime is in milliseconds, so dividing by 1000 gives seconds, e.g. 1,234,567,000
        // ms becomes 1,234,567.
        val date = Constants.epochToDateString(purchase.purchaseTime / 1000)
        // The term comes from the tapped plan: type 1 gives 7 days with the trial flag or 10
        // without, type 0 gives 30 or 33, type 2 gives 365 or 368.
        val endDate = if (trialAcquired) {
            when (subProductType) {
                1 -> {
                    Constants.getCalculatedDate(date, 7)
                }
                0 -> {
                    Constants.getCalculatedDate(date, 30)
                }
                2 -> {
                    Constants.getCalculatedDate(date, 365)
                }
                else -> {
                    // With no recognised type, 0 days are added to the purchase date.
                    Constants.getCalculatedDate(date, 0)
                }
            }
        } else {
            when (subProductType) {
                1 -> {
                    Constants.getCalculatedDate(date, 10)
                }
                0 -> {
                    Constants.getCalculatedDate(date, 33)
                }
                2 -> {
                    Constants.getCalculatedDate(date, 368)
                }
                else -> {
                    Constants.getCalculatedDate(date, 0)
                }
            }
        }
        // A null end date skips all storage and keeps the activity open.
        if (endDate != null) {
            // A purchase without an order id is not saved locally, though the Firebase writes
            // below still run.
            purchase.orderId?.let { PrefManager.setSubscribeDetail(endDate, it) }

            FirebaseHelper.putTrialAcquired(true)
            val startDate = if (trialAcquired) {
                Constants.getIncrementedDaysCurrentDateTimeString(0)
            } else {
                Constants.getIncrementedDaysCurrentDateTimeString(3)
            }

            val dbRef = Firebase.database.reference.child("users")
                .child(PrefManager.getLoggedInUserId()).child("purchases")
            dbRef.child(purchaseTitle).child("startDate")
                .setValue(startDate)
            dbRef.child(purchaseTitle).child("endDate")
                .setValue(endDate)
            dbRef.child(purchaseTitle).child("orderId")
                .setValue(purchase.orderId)
            // Closes the screen once the writes have been issued, without waiting for them to
            // complete.
            finish()
        }
    }

    // Launch billing flow according to user selection
    private fun launchBillingPrams(forProduct: Int) {
        // Nothing happens until the SKU query has filled a non-empty skuList.
        if (::skuList.isInitialized && skuList.isNotEmpty()) {
            val flowParam =
                BillingFlowParams.newBuilder().setSkuDetails(skuList[forProduct]).build()
            billingClient.launchBillingFlow(this@SubscriptionInfoActivity, flowParam)
        }
    }

    /**
     * Appends in the order BASIC, ADVANCE, PRO, which the removeAt indices in onGetPurchases rely
     * on.
     */
    private fun buildSubList() {
        list.add(SubItemsHolder("BASIC", "$1.99", "/week"))
        list.add(SubItemsHolder("ADVANCE", "$3.99", "/month"))
        list.add(SubItemsHolder("PRO", "$20.99", "/year"))
    }
//endregion

    //region Overrides

    override fun onGetPurchases(purchaseList: ArrayList<PurchaseHolder>) {
        // An empty result skips straight to unblocking the screen and leaves the plan list empty.
        if (purchaseList.isNotEmpty()) {
            mPurchaseList.clear()
            for (item in purchaseList) {
                // Purchases for which compareDate(endDate) is true are deleted from Firebase and
                // not kept.
                if (Constants.compareDate(item.endDate)) {
                    FirebaseHelper.deleteUserPurchase(item.purchaseTitle)
                } else {
                    mPurchaseList.add(item)
                }
            }
            // Unblocks and returns early when nothing is left to show.
            if (mPurchaseList.isEmpty()) return showLoadingAndRestrictTouch(false)
            subTitle = mPurchaseList[0].purchaseTitle
            val endDate = mPurchaseList[0].endDate
            val dateBilling = Constants.dateFormat.parse(endDate)

            Timber.d("timeTrail$trialAcquired")
            // The reference moment is now, or three days ahead when the trial flag is false.
            val currentDateGetFormat = if (trialAcquired) {
                Constants.getIncrementedDaysCurrentDateTimeString(0)
            } else {
                Constants.getIncrementedDaysCurrentDateTimeString(3)
            }

            // Milliseconds are reduced to whole days, e.g. 864,000,000 ms gives 864,000 s, 14,400
            // min, 240 h and 10 days.
            val diff = (dateBilling.time - Constants.dateFormat.parse(currentDateGetFormat).time)
            val seconds = diff / 1000
            val minutes = seconds / 60
            val hours = minutes / 60
            // The % 365 wraps long spans, so 400 days would display as 35.
            val days = hours / 24 % 365
            findViewById<AppCompatTextView>(R.id.tv_sub_biling_date).text = formatDate(endDate)
            findViewById<AppCompatTextView>(R.id.tv_sub_days_left).text = "Days left: $days"
            buildSubList()
            // Drops the current plan from the offered list by its position and fills the
            // current-plan panel with its text.
            when (subTitle) {
                "PRO" -> {
                    list.removeAt(2)
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_duration).text = "/year"
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_item).text = getString(R.string.pro)
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_price).text = "$20.99"
                }
                "ADVANCE" -> {
                    list.removeAt(1)
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_duration).text = "/month"
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_item).text = getString(R.string.advance)
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_price).text = "$3.99"
                }
                "BASIC" -> {
                    list.removeAt(0)
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_duration).text = "/week"
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_item).text = getString(R.string.basic)
                    findViewById<AppCompatTextView>(R.id.tv_sub_info_price).text = "$1.99"
                }
            }
            // Pushes the rebuilt list to the RecyclerView.
            adapter.updateAdapter(list)
        }
        // Reached on every path except the early return above, which unblocks on its own.
        showLoadingAndRestrictTouch(false)
    }

    /**
     * FLAG_NOT_TOUCHABLE on the window blocks all touch input while the loader is visible, and
     * clearFlags restores it.
     */
    private fun showLoadingAndRestrictTouch(showLoader: Boolean) {
        if (showLoader) {
            showLoading()
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            hideLoading()
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    /**
     * Converts a stored timestamp for display, e.g. a yyyy-MM-dd HH:mm:ss value for day 05 of
     * month 03 shows as "5 Mar, " followed by the year; a string that does not match throws.
     */
    private fun formatDate(dateStr: String): String {
        val currentFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val desiredFormat = SimpleDateFormat("d MMM, yyyy", Locale.US)
        val date = Date(currentFormat.parse(dateStr)!!.time)
        return desiredFormat.format(date).toString()
    }

    //endregion
}
