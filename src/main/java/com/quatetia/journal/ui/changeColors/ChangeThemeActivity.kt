/*
 * Shows a list of color themes (built-in themes plus custom ones from the view model) and lets the
 * user apply one, edit or delete custom ones, and add new ones when subscription conditions hold.
 * Every emission of the view model's theme list rebuilds themesList from scratch and refreshes the
 * adapter. Choosing a theme writes its position, name and color names to PrefManager, then
 * restarts at MainActivity. A billing client created in onCreate loads SKU details. Each
 * touch-down then queries subscriptions, and the add button reads those results with stored
 * purchase data to pick between AddCustomThemesActivity and BuyPremiumActivity.
 */
package com.quatetia.journal.ui.changeColors

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.quatetia.journal.data.dataBase.entity.ThemeModel
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.main.MainActivity
import com.quatetia.journal.ui.review.ReviewDialog
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.note.EditDeleteSelectionDialog
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.preventTwoClick
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.ChangeThemeViewModel
import timber.log.Timber

/**
 * Acts as the listener for adapter taps, the add button, the edit/delete dialog and billing
 * purchase updates, so all of these callbacks share the fields below.
 */
class ChangeThemeActivity : BaseActivity(), ChangeThemeAdapter.OnThemeItemClickListener,
    View.OnClickListener, EditDeleteSelectionDialog.OnSelectionClickListener,
    PurchasesUpdatedListener {
    /**
     * Index into themesList of the long-pressed item; it is set only for deletable items and
     * cleared after an edit or a confirmed delete.
     */
    private var currentSelectedPos: Int? = null
    private lateinit var viewModel: ChangeThemeViewModel
    /**
     * Row layout after a rebuild: 0 "Current Theme" header, 1 the current-theme slot, 2 "Select
     * New Theme" header, 3 to 8 built-in themes, 9 "Custom Themes" header, and from index 10 the
     * custom themes from the view model.
     */
    private val themesList = ArrayList<ThemeModel>()
    private lateinit var adapter: ChangeThemeAdapter
    private lateinit var billingClient: BillingClient
    /**
     * Holds the last list returned by queryPurchasesAsync; it stays null until the first
     * touch-down query completes.
     */
    private var purchasesResult: MutableList<Purchase>? = null
    /**
     * Set true once a purchase's orderId equals the stored subscription order id; nothing shown
     * here sets it back to false.
     */
    private var purchaseOrderIdFind = false
    private var skuList: MutableList<SkuDetails>? = null
    /**
     * Becomes true only after SKU details load successfully; dispatchTouchEvent clears it, so
     * order matching runs once per successful setup.
     */
    private var isBillingSetup: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order matters: billingClient must exist before any touch, because dispatchTouchEvent
        // uses it. The observer's adapter call is safe because LiveData delivers only once the
        // activity is started, after initRecyclerView has run.
        viewModel = ViewModelProvider(this)[ChangeThemeViewModel::class.java]
        setupBillingClient()
        setUpViewModel()
        hideBottomNavigation()
        setListeners()
        initRecyclerView()
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view) {
            findViewById<AppCompatButton>(R.id.btn_add_custom_theme) -> {
                updatePurchasesInPref()
                // Opens the custom theme screen in three cases. First, no purchases were returned
                // but a stored purchase time exists and compareDate is false for it. Second,
                // purchases exist and the stored order id was found. Third, purchases exist, the
                // id was not found, but the stored-time check passes. Example: purchasesResult is
                // still null and the stored time is empty, so BuyPremiumActivity opens. A null
                // stored time makes the !! throw.
                if ((purchasesResult.isNullOrEmpty() && PrefManager.getDefaultPurchaseTime()!!
                        .isNotEmpty() && !Constants.compareDate(PrefManager.getDefaultPurchaseTime()))
                    || (purchasesResult?.isNotEmpty() == true && purchaseOrderIdFind)
                    || (purchasesResult?.isNotEmpty() == true && !purchaseOrderIdFind && (PrefManager.getDefaultPurchaseTime()!!
                        .isNotEmpty() && !Constants.compareDate(PrefManager.getDefaultPurchaseTime())))
                ) {
                    // Request code 111 is the one onActivityResult matches to add a new custom
                    // theme.
                    startActivityForResult(
                        Intent(
                            this, AddCustomThemesActivity::class.java
                        ), 111
                    )
                } else {
                    openActivity(BuyPremiumActivity::class.java)
                }
                preventTwoClick(findViewById<AppCompatButton>(R.id.btn_add_custom_theme))


            }

        }


    }

    /**
     * Runs on every touch-down before normal dispatch. The query is asynchronous, so the click
     * handler reads whatever the most recent completed query stored in purchasesResult.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS
            ) { billingResult, purchasesList ->
                purchasesResult = purchasesList
                // Matching runs only after SKU details have loaded and only when the list is
                // non-empty. Clearing the flag first stops later touches from repeating it.
                if (isBillingSetup && purchasesList.isNotEmpty()) {
                    isBillingSetup = false
                    purchasesResult!!.forEach {
                        if (it.orderId == PrefManager.getSubOrderId()) {
                            purchaseOrderIdFind = true
                            if (it.orderId == PrefManager.getSubOrderId()) {
                                // The purchase's last SKU picks the count passed with the stored
                                // purchase time: 7 for "sub_wekly", 30 for "sub_monthlly", 365 for
                                // "sub_yearly", and an empty string for any other SKU. The result
                                // and the orderId are then saved through setSubscribeDetail. A
                                // null from compareAndCalculateDate makes the !! throw.
                                val skuAdded = when (it.skus.last()) {
                                    "sub_wekly" -> {
                                        Constants.compareAndCalculateDate(
                                            PrefManager.getDefaultPurchaseTime(), 7
                                        )!!
                                    }

                                    "sub_monthlly" -> {
                                        Constants.compareAndCalculateDate(
                                            PrefManager.getDefaultPurchaseTime(), 30
                                        )!!
                                    }

                                    "sub_yearly" -> {
                                        Constants.compareAndCalculateDate(
                                            PrefManager.getDefaultPurchaseTime(), 365
                                        )!!
                                    }

                                    else -> ""
                                }
                                it.orderId?.let { it1 ->
                                    PrefManager.setSubscribeDetail(skuAdded, it1)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The event is always passed on, so the billing query never consumes touches.
        return super.dispatchTouchEvent(ev)

    }

    /**
     * Tapping position 5 (Energetic) copies that theme into slot 1 and saves position 5, its theme
     * name and its color names under keys "1" to "5". A null color name skips its key, so the
     * earlier stored value remains. finishAffinity then clears this task's activities after
     * MainActivity is launched.
     */
    override fun onThemeClick(position: Int) {
        themesList[1] = themesList[position]
        adapter.notifyItemChanged(1)
        themesList[position].also { themeItem ->
            PrefManager.setDefaultThemePosition(position)
            PrefManager.setCurrentTheme(themesList[position].themeName)
            Timber.d("themeName" + themesList[position].themeName)
            themeItem.color1Name?.let { PrefManager.setThemeColor("1", it) }
            themeItem.color2Name?.let { PrefManager.setThemeColor("2", it) }
            themeItem.color3Name?.let { PrefManager.setThemeColor("3", it) }
            themeItem.color4Name?.let { PrefManager.setThemeColor("4", it) }
            themeItem.color5Name?.let { PrefManager.setThemeColor("5", it) }
        }
        openActivity(MainActivity::class.java)
        finishAffinity()
        finish()
    }

    /**
     * Built-in themes are built with deletable = false, so long-pressing them never opens the
     * edit/delete dialog.
     */
    override fun onThemeLongClick(position: Int) {
        if (themesList[position].deletable) {
            currentSelectedPos = position
            openEditDeleteDialog()
        }
    }

    /**
     * Only shows the confirmation; the removal itself happens in onAlertPositiveClick once the
     * user confirms.
     */
    override fun onDeleteClick() {
        currentSelectedPos?.let {
            alert("", getString(R.string.confirm_delete))
        }
    }

    override fun onAlertPositiveClick() {
        super.onAlertPositiveClick()
        // removeAt returns the removed theme, and that object is passed to the view model so the
        // stored copy is deleted too.
        viewModel.deleteTheme(themesList.removeAt(currentSelectedPos!!))
        adapter.updateAdapter(themesList)
        currentSelectedPos = null
        showToast(this, "Theme deleted!!")
    }

    /**
     * Sends the selected theme under the edit_theme_item key and waits for the edited copy in
     * onActivityResult under EDIT_THEME.
     */
    override fun onEditClick() {
        currentSelectedPos?.let {
            val itemToEdit = themesList[it]
            Intent(this, AddCustomThemesActivity::class.java).apply {
                putExtra(getString(R.string.edit_theme_item), itemToEdit)
                startActivityForResult(this, Constants.EDIT_THEME)
            }
            currentSelectedPos = null
        }
    }

    /**
     * For request 111 a returned theme is added only if no row already has its title. themesList
     * is changed only by the getAllThemes observer, not here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, dataIntent)
        if (requestCode == 111 && resultCode == RESULT_OK) {
            dataIntent?.getParcelableExtra<ThemeModel>(getString(R.string.theme_model))!!
                .also { themeItem ->
                    if (!themeAlreadyExists(themeItem)) {
                        viewModel.addTheme(themeItem)
                    }

                }
            // Scrolls toward the end of the list, where custom themes appear after the built-in
            // rows.
            findViewById<RecyclerView>(R.id.rv_theme).smoothScrollToPosition(themesList.size)
            if (!PrefManager.getReviewDone()) {
                openReviewDialog()
            }
        } else if (requestCode == Constants.EDIT_THEME && resultCode == Constants.EDIT_THEME) {
            dataIntent?.getParcelableExtra<ThemeModel>(getString(R.string.edited_theme_obj))!!
                .also { themeItem ->
                    viewModel.updateTheme(themeItem)
                }
            adapter.updateAdapter(themesList)
        }
    }

    private fun openReviewDialog() {
        ReviewDialog(this, null).show(
            supportFragmentManager,
            getString(R.string.review_dialog)
        )
    }

    /**
     * Connects to billing. When setup returns OK it queries details for the three subscription
     * SKUs, stores them and sets isBillingSetup if the list is non-null. A disconnect is only
     * logged.
     */
    private fun setupBillingClient() {
        billingClient =
            BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Timber.d("billing disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("sub_wekly", "sub_monthlly", "sub_yearly"))
                        .setType(BillingClient.SkuType.SUBS).build()
                    billingClient.querySkuDetailsAsync(
                        params
                    ) { billingSetupResult, skuDetailsList ->
                        if (billingSetupResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                skuList = skuDetailsList
                                isBillingSetup = true
                            } else {
                                Timber.d("Sku List Empty")
                            }

                        } else {
                            Timber.d("Sku Response Empty Code : ${billingSetupResult.responseCode}")
                        }
                    }
                }
            }
        })

    }

    override fun setToolbarTitle(): String = getString(R.string.change_colors)


    override fun getLayout(): Int = R.layout.activity_change_colors

    override fun isToolbarRequired(): Boolean = true
    /**
     * Must run after getDefaultThemesList has filled the fixed indices. A saved position of 5 with
     * 11 rows copies Energetic into slot 1; the sentinel or an out-of-range position copies the
     * built-in Default at index 3 instead.
     */
    private fun setDefaultTheme() {
        val defaultThemePos = PrefManager.getDefaultThemePos()
        // 999999999 means no theme position has been saved yet
        if (defaultThemePos != 999999999 && defaultThemePos < themesList.size) {
            themesList[1] = themesList[defaultThemePos]
        } else {
            themesList[1] = themesList[3]
        }
    }

    private fun initRecyclerView() {
        // The adapter gets the same themesList instance, which the observer clears and refills in
        // place.
        adapter = ChangeThemeAdapter(themesList, this)
        findViewById<RecyclerView>(R.id.rv_theme).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_theme).layoutManager = LinearLayoutManager(this)
    }

    private fun openEditDeleteDialog() {
        EditDeleteSelectionDialog(Constants.EDIT_DELETE, this).show(
            supportFragmentManager,
            "edit_delete_selection"
        )
    }

    private fun setUpViewModel() {
        // Each emission clears the list, adds the fixed header and built-in rows, then appends the
        // stored themes, so custom themes always start after the built-ins. Slot 1 is chosen last.
        viewModel.getAllThemes().observe(this) {
            themesList.clear()
            getDefaultThemesList()
            themesList.addAll(it)
            setDefaultTheme()
            adapter.updateAdapter(themesList)
        }
    }

    private fun setListeners() {
        findViewById<AppCompatButton>(R.id.btn_add_custom_theme).setOnClickListener(this)
    }

    /**
     * Appends ten rows in a fixed order. setDefaultTheme and saved theme positions depend on these
     * indices, so inserting or reordering rows changes which theme a stored position selects.
     */
    private fun getDefaultThemesList() {
        /* Current Theme */
        themesList.add(ThemeModel(themeTitle = "Current Theme"))

        /* Default Theme */
        themesList.add(
            ThemeModel(
                themeTitle = "Default", deletable = false,
                color1 = ContextCompat.getColor(this, R.color.accent), color1Name = "accent",
                color2 = ContextCompat.getColor(this, R.color.mustard), color2Name = "mustard",
                color3 = ContextCompat.getColor(this, R.color.lightBrown), color3Name = "lightBrown",
                color4 = ContextCompat.getColor(this, R.color.parrotGreen), color4Name = "parrotGreen",
                color5 = ContextCompat.getColor(this, R.color.shallowPink), color5Name = "shallowPink",
                themeName = "accent"
            )
        )

        /* Select New Theme */
        themesList.add(ThemeModel(themeTitle = "Select New Theme"))

        /* Default Theme */
        themesList.add(
            ThemeModel(
                themeTitle = "Default", deletable = false,
                color1 = ContextCompat.getColor(this, R.color.accent), color1Name = "accent",
                color2 = ContextCompat.getColor(this, R.color.yellowCircle), color2Name = "yellowCircle",
                color3 = ContextCompat.getColor(this, R.color.redCircle), color3Name = "redCircle",
                color4 = ContextCompat.getColor(this, R.color.greenCircle), color4Name = "greenCircle",
                color5 = ContextCompat.getColor(this, R.color.pinkCircle), color5Name = "pinkCircle",
                themeName = "accent"
            )
        )

        /* Playful Theme */
        themesList.add(
            ThemeModel(
                themeTitle = "Playful", deletable = false,
                color1 = ContextCompat.getColor(this, R.color.dullPink), color1Name = "dullPink",
                color2 = ContextCompat.getColor(this, R.color.lightSkyBlue), color2Name = "lightSkyBlue",
                color3 = ContextCompat.getColor(this, R.color.navyBlue), color3Name = "navyBlue",
                color4 = ContextCompat.getColor(this, R.color.orange), color4Name = "orange",
                color5 = ContextCompat.getColor(this, R.color.brightRed), color5Name = "brightRed",
                themeName = "dullPink"
            )
        )

        /* Energetic Theme */
        themesList.add(
            ThemeModel(
                themeTitle = "Energetic", deletable = false,
                color1 = ContextCompat.getColor(this, R.color.dullRed), color1Name = "dullRed",
                color2 = ContextCompat.getColor(this, R.color.orange), color2Name = "orange",
                color3 = ContextCompat.getColor(this, R.color.mustard), color3Name = "mustard",
                color4 = ContextCompat.getColor(this, R.color.darkSeaGreen), color4Name = "darkSeaGreen",
                color5 = ContextCompat.getColor(this, R.color.prussianBlue), color5Name = "prussianBlue",
                themeName = "dullRed"
            )
        )

        /* Compassion Theme */
        themesList.add(
            ThemeModel(
                themeTitle = "Compassion", deletable = false,
                color1 = ContextCompat.getColor(this, R.color.beetRoot), color1Name = "beetRoot",
                color2 = ContextCompat.getColor(this, R.color.parrotGreen), color2Name = "parrotGreen",
                color3 = ContextCompat.getColor(this, R.color.mediumSky), color3Name = "mediumSky",
                color4 = ContextCompat.getColor(this, R.color.mehndi), color4Name = "mehndi",
                color5 = ContextCompat.getColor(this, R.color.mustard), color5Name = "mustard",
                themeName = "beetRoot"
            )
        )

        /* Harmony Theme */
        themesList.add(
            ThemeModel(
                themeTitle = "Harmony", deletable = false,
                color1 = ContextCompat.getColor(this, R.color.green), color1Name = "green",
                color2 = ContextCompat.getColor(this, R.color.darkRoyalBlue), color2Name = "darkRoyalBlue",
                color3 = ContextCompat.getColor(this, R.color.darkSkyBlu), color3Name = "darkSkyBlu",
                color4 = ContextCompat.getColor(this, R.color.mediumPink), color4Name = "mediumPink",
                color5 = ContextCompat.getColor(this, R.color.lightPink), color5Name = "lightPink",
                themeName = "green"
            )
        )

        /* Loyal Theme */
        themesList.add(
            ThemeModel(
                themeTitle = "Loyal", deletable = false,
                color1 = ContextCompat.getColor(this, R.color.navyBlue), color1Name = "navyBlue",
                color2 = ContextCompat.getColor(this, R.color.dullPink), color2Name = "dullPink",
                color3 = ContextCompat.getColor(this, R.color.quantum_brown), color3Name = "quantum_brown",
                color4 = ContextCompat.getColor(this, R.color.darkSeaGreen), color4Name = "darkSeaGreen",
                color5 = ContextCompat.getColor(this, R.color.dullParrotGreen), color5Name = "dullParrotGreen",
                themeName = "navyBlue"
            )
        )

        /* Custom Themes */
        themesList.add(ThemeModel(themeTitle = "Custom Themes"))
    }

    /**
     * Compares titles against every row, headers and built-ins included, and stops at the first
     * match. Example: a new custom theme titled "Playful" shows the toast and returns true.
     */
    private fun themeAlreadyExists(themeItem: ThemeModel): Boolean {
        themesList.forEach {

            if (it.themeTitle == themeItem.themeTitle) {
                showToast(this, "Theme already exists with this name.")
                return true
            }
        }
        return false
    }

    /**
     * Purchase updates are not handled here; subscription state is read by the touch-down query in
     * dispatchTouchEvent.
     */
    override fun onPurchasesUpdated(
        p0: BillingResult, p1: MutableList<Purchase>?
    ) {
    }


}
