/*
 * Shows the subscription sales screen, lets the user pick one of three plans and runs a Google
 * Play Billing subscription purchase for it. onCreate connects the BillingClient, which loads the
 * subscription SkuDetails into skuList asynchronously. Tapping a plan row sets purchaseTitle and
 * subProductType, and the activate button then launches the billing flow with
 * skuList[subProductType]. Play reports the outcome to onPurchasesUpdated, which either
 * acknowledges new purchases or, for an already-owned item, rebuilds the end date from stored
 * preferences. Both paths save the end date and order id in PrefManager, write startDate, endDate
 * and orderId under users/<id>/purchases/<purchaseTitle>, and set the trial flag in Firebase.
 */
package com.quatetia.journal.ui.buyPremium

import android.content.Intent
import android.os.Bundle
import android.view.View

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
import com.quatetia.journal.utils.showToast
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_buy_premium.*

import timber.log.Timber

class BuyPremiumActivity : BaseActivity(), View.OnClickListener, PurchasesUpdatedListener,
    FirebaseDataListener {
    override fun getLayout(): Int = R.layout.activity_buy_premium
    private lateinit var billingClient: BillingClient
    /**
     * Index into skuList set by the plan rows: 1 for BASIC, 0 for ADVANCE, 2 for PRO. It stays
     * null until a row is tapped, so the activate button does nothing before then.
     */
    private var subProductType: Int? = null
    /**
     * Read once in onCreate. When false, expiry dates get three extra days, the start date is
     * moved three days ahead, and the button text changes to the trial label.
     */
    private var trialAcquired = false
    /**
     * Firebase child key under purchases for the plan being bought; it stays empty until a plan
     * row is tapped.
     */
    private var purchaseTitle: String = ""
    /**
     * Assigned only inside the querySkuDetailsAsync callback, so it can still be uninitialized
     * when the user taps activate.
     */
    lateinit var skuList: List<SkuDetails>
    override fun setToolbarTitle(): String = getString(R.string.sales_page)
    override fun isToolbarRequired(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setListeners()
        setupBillingClient()
        hideBottomNavigation()
        // The result comes back through onGetPurchases, since this activity is passed as the
        // FirebaseDataListener.
        FirebaseHelper.getPurchases(this)

        trialAcquired = PrefManager.getTrialAcquired()
        if (!trialAcquired) btn_subscription_activate.text = getString(R.string.start_trial)
    }

    /**
     * If Firebase returns any stored purchase, calls clearUserPurchases and resets the local
     * subscribe detail to empty strings; an empty list changes nothing.
     */
    override fun onGetPurchases(purchaseList: ArrayList<PurchaseHolder>) {
        if (purchaseList.isNotEmpty()) {
            FirebaseHelper.clearUserPurchases()
            PrefManager.setSubscribeDetail("", "")
        }
    }


    private fun setListeners() {

        tv_terms_of_use.setOnClickListener(this)
        tv_privacy_policy.setOnClickListener(this)
        tv_restore_purchase.setOnClickListener(this)
        btn_subscription_activate.setOnClickListener(this)
        layout_item_advance.setOnClickListener(this)
        layout_item_basic.setOnClickListener(this)
        layout_item_pro.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            tv_terms_of_use -> {
                val intent = Intent(this, DisplayDataByUrlActivity::class.java)
                // DisplayDataByUrlActivity gets only this type extra, keyed by the R.string.type
                // text, to choose which page to show; the privacy policy link below passes 557.
                intent.putExtra(getString(R.string.type), 555)
                startActivity(intent)
            }

            tv_privacy_policy -> {
                val intent = Intent(this, DisplayDataByUrlActivity::class.java)
                intent.putExtra(getString(R.string.type), 557)
                startActivity(intent)
            }

            tv_restore_purchase -> {
                showToast(this, "Restore subscription automatically restart on login.")
            }

            layout_item_basic -> {
                purchaseTitle = "BASIC"
                // Turns all three check icons grey first, so only the tapped row shows the active
                // check.
                removeSelected()
                tv_check_basic.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_check_active,
                    0,
                    0,
                    0
                )
                // The same value later selects the 10-day or 7-day expiry in acknowledgePurchase.
                subProductType = 1
            }

            layout_item_advance -> {
                purchaseTitle = "ADVANCE"
                removeSelected()
                tv_check_advance.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_check_active,
                    0,
                    0,
                    0
                )
                subProductType = 0
            }

            layout_item_pro -> {
                purchaseTitle = "PRO"
                removeSelected()
                tv_check_pro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_active, 0, 0, 0)
                subProductType = 2
            }

            btn_subscription_activate -> {
                // A stored user id of "~" is treated as not logged in. When no plan row has been
                // tapped, subProductType is null and the tap is ignored.
                if (PrefManager.getLoggedInUserId() == "~") {
                    showToast(this, "Please Login to purchase subscription.")
                } else {
                    subProductType?.let {
                        launchBillingPrams(it)
                    }
                }
            }
        }
    }

    private fun removeSelected() {
        tv_check_advance.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_check_grey,
            0,
            0,
            0
        )
        tv_check_pro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_grey, 0, 0, 0)
        tv_check_basic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_grey, 0, 0, 0)
    }

    private fun setupBillingClient() {
        // This activity is the PurchasesUpdatedListener, so every result of launchBillingFlow
        // comes back to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        val billingClientStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // Indices 0, 1 and 2 used later by launchBillingPrams are positions in the
                    // list returned for these three ids.
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("sub_wekly", "sub_monthlly", "sub_yearly"))
                        .setType(BillingClient.SkuType.SUBS)
                        .build()

                    billingClient.querySkuDetailsAsync(params) { skuDetailsResult, list ->
                        if (skuDetailsResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // A null list leaves skuList uninitialized, and launchBillingPrams
                            // checks for that before using it.
                            if (list != null) {
                                skuList = list
                            } else
                                Timber.d("Sku List Empty")
                        } else {
                            Timber.d("Sku Response Empty Code : " + skuDetailsResult.responseCode)
                        }
                    }
                }
            }

            // Disconnects are ignored; startConnection is called only once, from onCreate.
            override fun onBillingServiceDisconnected() {}

        }

        billingClient.startConnection(billingClientStateListener)
    }


    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {

        // Only purchases in the PURCHASED state are acknowledged and recorded; pending entries in
        // the same list are skipped.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    acknowledgePurchase(purchase)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // For an already-owned subscription, lists the current subscriptions and handles only
            // the one whose orderId matches the order id saved by an earlier purchase.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billResult, purchaseList ->
                for (purchase in purchaseList) {
                    if (purchase.orderId == PrefManager.getSubOrderId() &&
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {
                        // Days are chosen by the purchase's last sku id, not by the selected row.
                        // For example, sub_monthlly without a trial gives the default purchase
                        // time plus 33 days, and an unknown id gives an empty end date.
                        val endDate = when (purchase.skus.last()) {
                            "sub_wekly" -> {
                                if (trialAcquired) Constants.compareAndCalculateDate(
                                    PrefManager.getDefaultPurchaseTime(),
                                    7
                                )!!
                                else Constants.compareAndCalculateDate(
                                    PrefManager.getDefaultPurchaseTime(),
                                    10
                                )!!
                            }

                            "sub_monthlly" -> {
                                if (trialAcquired) Constants.compareAndCalculateDate(
                                    PrefManager.getDefaultPurchaseTime(),
                                    30
                                )!!
                                else Constants.compareAndCalculateDate(
                                    PrefManager.getDefaultPurchaseTime(),
                                    33
                                )!!

                            }

                            "sub_yearly" -> {
                                if (trialAcquired) Constants.compareAndCalculateDate(
                                    PrefManager.getDefaultPurchaseTime(),
                                    365
                                )!!
                                else Constants.compareAndCalculateDate(
                                    PrefManager.getDefaultPurchaseTime(),
                                    368
                                )!!
                            }

                            else -> {
                                ""
                            }
                        }


                        // Local detail is saved only when the purchase has an order id.
                        purchase.orderId?.let {
                            PrefManager.setSubscribeDetail(endDate, it)
                        }
                        // Without a trial, the recorded start date is three days from now, offset
                        // by the same three days that were added to the end date.
                        val startDate = if (trialAcquired) Constants.getIncrementedDaysCurrentDateTimeString(0) else Constants.getIncrementedDaysCurrentDateTimeString(
                            3
                        )
                        // purchaseTitle, the row chosen in this session, becomes the child key, so
                        // the record is filed under the selected plan name.
                        val userPurchasePath = Firebase.database.reference.child("users")
                            .child(PrefManager.getLoggedInUserId()).child("purchases")
                        userPurchasePath.child(purchaseTitle).child("startDate").setValue(startDate)
                        userPurchasePath.child(purchaseTitle).child("endDate").setValue(endDate)
                        userPurchasePath.child(purchaseTitle).child("orderId").setValue(purchase.orderId)

                        // The trial flag is set to true after every recorded purchase, whether or
                        // not this purchase used the trial.
                        FirebaseHelper.putTrialAcquired(true)
                        FirebaseHelper.getTrialAcquired()

                    }
                }
            }
        } else {
            // Cancelled or failed results only log an empty debug line and store nothing.
            Timber.d("")
        }

    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Acknowledgement runs asynchronously; the dates below are computed and saved without
        // waiting for its result.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->

            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage

        }


        // purchaseTime is in milliseconds, so it is divided by 1000 to get epoch seconds, e.g.
        // 1700000000000 becomes 1700000000.
        val purchaseDateTime = Constants.epochToDateString(purchase.purchaseTime / 1000)
        // Example: BASIC (subProductType 1) without a trial gives the purchase date plus 10 days,
        // and with a trial plus 7. A null selection falls to else and adds 0 days.
        val expiryDate = if (!trialAcquired) {
            when (subProductType) {
                1 -> Constants.getCalculatedDate(purchaseDateTime, 10)
                0 -> Constants.getCalculatedDate(purchaseDateTime, 33)
                2 -> Constants.getCalculatedDate(purchaseDateTime, 368)
                else -> Constants.getCalculatedDate(purchaseDateTime, 0)
            }
        } else {
            when (subProductType) {
                1 -> Constants.getCalculatedDate(purchaseDateTime, 7)
                0 -> Constants.getCalculatedDate(purchaseDateTime, 30)
                2 -> Constants.getCalculatedDate(purchaseDateTime, 365)
                else -> Constants.getCalculatedDate(purchaseDateTime, 0)
            }
        }

        // If getCalculatedDate returns null, nothing is saved and the activity stays open.
        expiryDate?.let { string ->
            purchase.orderId?.let { orderId ->
                PrefManager.setSubscribeDetail(string, orderId)
            }
            val startDate = if (trialAcquired) Constants.getIncrementedDaysCurrentDateTimeString(0) else Constants.getIncrementedDaysCurrentDateTimeString(
                3
            )
            val userPurchasePath = Firebase.database.reference.child("users")
                .child(PrefManager.getLoggedInUserId()).child("purchases")
            userPurchasePath.child(purchaseTitle).child("startDate").setValue(startDate)
            userPurchasePath.child(purchaseTitle).child("endDate").setValue(expiryDate)
            userPurchasePath.child(purchaseTitle).child("orderId").setValue(purchase.orderId)
            FirebaseHelper.putTrialAcquired(true)
            FirebaseHelper.getTrialAcquired()
            // Closes the sales screen only after the purchase has been recorded locally and in
            // Firebase.
            finish()
        }

    }

    /**
     * forProduct is used directly as a list index, so it must be below skuList.size.
     */
    private fun launchBillingPrams(forProduct: Int) {
        // Sku details arrive asynchronously after the billing connection is set up
        if (::skuList.isInitialized && skuList.isNotEmpty()) {
            val flowParams: BillingFlowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuList[forProduct]).build()
            billingClient.launchBillingFlow(this, flowParams)
        }

    }

}
