/*
 * Shows a three-column grid of moods and hands the tapped mood back to the calling screen as an
 * activity result. The grid is built from a fixed set of default moods followed by the stored
 * moods from MoodViewModel. A Play Billing connection starts in onCreate. Once subscription SKU
 * details have loaded, each touch-down queries subscriptions, and the purchase matching the stored
 * order id has its expiry written to PrefManager. The add button checks that purchase state and
 * the stored purchase time, then opens either AddNewMoodActivity or BuyPremiumActivity. Edit and
 * delete go through NoteListDialog and an alert, acting on the shared fields moodList and mood,
 * and results come back in onActivityResult.
 */
package com.quatetia.journal.ui.note.mood

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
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
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.NoteListDialog
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import timber.log.Timber

/**
 * Implements the callbacks of the mood adapter, the option dialog, the confirm alert and the
 * billing client, so every user action on this screen ends up in one of the methods below.
 */
class MoodListActivity : BaseActivity(), MoodAdapter.OnMoodClick, AlertDialogListener,
    NoteListDialog.OnOKClickListener, PurchasesUpdatedListener {
    /**
     * Built in setupBillingClient during onCreate, before any touch reaches dispatchTouchEvent,
     * which reads it.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var viewModel: MoodViewModel
    /**
     * Starts empty; it is fed moodList in setUpAdapter and again on every change to the list.
     */
    private var adapter = MoodAdapter(ArrayList())
    /**
     * Holds section header rows, default moods and custom moods in display order; the view model
     * observer rebuilds it on each emission.
     */
    private var moodList = ArrayList<Mood>()
    /**
     * The mood whose option dialog was opened last; the edit, delete and edit-result handling all
     * act on it.
     */
    private var mood = Mood()

    /**
     * Becomes true only after the SKU query succeeds with a non-null list. It is cleared after the
     * first non-empty purchase list is processed, so the matching loop runs once per successful
     * setup.
     */
    private var isBillingSetup = false
    private var skuList: MutableList<SkuDetails>? = null
    /**
     * Latest subscription list from queryPurchasesAsync. It stays null until the first touch-down
     * query returns, and the add button reads it.
     */
    private var purchasesResult: MutableList<Purchase>? = null
    /**
     * Set to true when a returned purchase's orderId equals PrefManager.subOrderId; nothing in
     * this class sets it back to false.
     */
    private var purchaseOrderIdFind = false

    override fun getLayout(): Int {
        return R.layout.activity_mood_list

    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun setToolbarTitle(): String {
        return getString(R.string.edit_moods)
    }

    /**
     * Order matters: the view model must exist before setUpViewModel observes it, and the adapter
     * is attached before the observer can push data into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<AppCompatTextView>(R.id.base_toolbar_done).hide()
        hideBottomNavigation()
        viewModel = ViewModelProvider(this).get(MoodViewModel::class.java)
        setupBillingClient()
        setUpAdapter()
        setUpViewModel()
        setListener()
    }


    /**
     * Every ACTION_DOWN starts an asynchronous subscription query. The answer arrives later, so
     * the click handler for the same tap may still see the previous result.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {

            // The raw result is stored even before billing setup completes, so the add button
            // always sees the latest list.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, mutableList ->

                purchasesResult = mutableList
                if (!isBillingSetup) {
                    return@queryPurchasesAsync
                } else {

                    if (!mutableList.isNullOrEmpty()) {
                        // Clearing the flag before looping means later touches still store results
                        // but skip the matching loop.
                        isBillingSetup = false
                        for (purchase in purchasesResult!!) {
                            if (purchase.orderId == PrefManager.subOrderId) {
                                purchaseOrderIdFind = true
                                if (purchase.orderId == PrefManager.subOrderId) {
                                    // The last SKU of the matching purchase picks the period in
                                    // days passed with the stored purchase time to
                                    // Constants.compareAndCalculateDate. For example, skus
                                    // ["sub_yearly"] gives 365, and the result is saved together
                                    // with the order id.
                                    when (purchase.skus.last()) {
                                        "sub_wekly" -> {
                                            PrefManager.setSubscribeDetail(
                                                Constants.compareAndCalculateDate(
                                                    PrefManager.defaultPurchaseTime,
                                                    7
                                                )!!,
                                                purchase.orderId ?: continue
                                            )
                                        }
                                        "sub_monthlly" -> {
                                            PrefManager.setSubscribeDetail(
                                                Constants.compareAndCalculateDate(
                                                    PrefManager.defaultPurchaseTime,
                                                    30
                                                )!!,
                                                purchase.orderId ?: continue
                                            )

                                        }
                                        "sub_yearly" -> {
                                            PrefManager.setSubscribeDetail(
                                                Constants.compareAndCalculateDate(
                                                    PrefManager.defaultPurchaseTime,
                                                    365
                                                )!!,
                                                purchase.orderId ?: continue
                                            )

                                        }
                                        else -> {
                                            // An SKU outside the three known ids stores an empty
                                            // date with the order id.
                                            PrefManager.setSubscribeDetail(
                                                "",
                                                purchase.orderId ?: continue
                                            )
                                        }
                                    }
                                }
                            } else {
                                // Purchases whose order id differs from the stored one are
                                // skipped.
                                continue
                            }

                        }

                    }

                }

            }

        }

        // The event is always passed on, so the billing check never consumes a touch.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Creates the client with pending purchases enabled and this activity as the purchases
     * listener, then connects asynchronously.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // A disconnect is only logged; no reconnect is attempted here.
                Timber.d("billing disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {


                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Asks for details of the three subscription ids that dispatchTouchEvent later
                    // matches by name.
                    val skuDetails = SkuDetailsParams.newBuilder().setSkusList(
                            listOf(
                                    "sub_wekly",
                                    "sub_monthlly",
                                    "sub_yearly"
                            )
                    ).setType(BillingClient.SkuType.SUBS)
                            .build()

                    // Only an OK response with a non-null list marks billing as set up; any other
                    // outcome just logs.
                    billingClient.querySkuDetailsAsync(skuDetails) { skuResult, mutableList ->
                        if (skuResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (mutableList != null) {
                                skuList = mutableList
                                isBillingSetup = true
                            } else {
                                Timber.d("Sku List Empty")
                            }

                        } else {
                            Timber.d("Sku Response Empty Code : " + skuResult.responseCode)
                        }
                    }
                }


            }
        })
    }

    /**
     * Purchase updates are ignored here; purchase state is read only through the touch-down query.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {

    }

    /**
     * Each emission clears the list, adds the default rows, then appends the stored moods, so
     * defaults always come before custom moods.
     */
    private fun setUpViewModel() {
        viewModel.getAllMoods().observe(this, Observer {
            moodList.clear()
            getDefaultMoods()
            moodList.addAll(it)
            adapter.updateAdapter(moodList)
        })

    }

    private fun setListener() {
        findViewById<FloatingActionButton>(R.id.float_add_mood).setOnClickListener {

            updatePurchasesInPref()

            // A still valid stored purchase time lets the user add moods without a current purchase
            if (!(purchasesResult.isNullOrEmpty() && PrefManager.defaultPurchaseTime!!.isNotEmpty() && !Constants.compareDate(
                            PrefManager.defaultPurchaseTime
                    ))
            ) {
                // With purchases present and the stored order id found, both inner checks are
                // skipped and the mood editor opens.
                if (purchasesResult?.isNotEmpty() != true || !purchaseOrderIdFind) {
                    // Given the outer condition, this holds whenever the purchase list is null or
                    // empty, and then the premium screen opens.
                    if (purchasesResult?.isNotEmpty() != true || purchaseOrderIdFind) {
                        openActivity(BuyPremiumActivity::class.java)
                        return@setOnClickListener
                    }
                    // Reached only with a non-empty purchase list that has no matching order id.
                    // In that case the stored purchase time decides: if it is empty or
                    // Constants.compareDate returns true, the premium screen opens.
                    if (PrefManager.defaultPurchaseTime!!.isEmpty() || Constants.compareDate(
                                    PrefManager.defaultPurchaseTime
                            )
                    ) {
                        openActivity(BuyPremiumActivity::class.java)
                        return@setOnClickListener
                    }
                }
            }

            // Both branches start the same editor with the same request code; the result arrives
            // in onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                val intent = Intent(this, AddNewMoodActivity::class.java)
                startActivityForResult(intent, NEW_MOOD_REQUEST_CODE, null)
            } else {
                val intent = Intent(this, AddNewMoodActivity::class.java)
                startActivityForResult(intent, NEW_MOOD_REQUEST_CODE)
            }
        }


    }

    /**
     * setup of adapter
     */
    private fun setUpAdapter() {
        // Three columns: header rows fill a whole row and each mood fills one cell.
        val layoutManager = GridLayoutManager(this, 3)

        // Headers span the whole row, mood items take one column
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    MoodAdapter.VIEW_TEXT -> 3
                    MoodAdapter.VIEW_TEXT_WITH_ICON -> 1
                    else -> -1
                }
            }
        }

        val moodRecyclerView = findViewById<RecyclerView>(R.id.rv_mood_list)
        moodRecyclerView.layoutManager = layoutManager
        moodRecyclerView.setHasFixedSize(true)
        moodRecyclerView.adapter = adapter
        // Registers this activity so item taps reach onMoodClick and openDialog.
        adapter.setListener(this)
        adapter.updateAdapter(moodList)

    }

    /**
     * Returns the tapped mood under EXTRA_MOOD and closes the screen.
     */
    override fun onMoodClick(mood: Mood) {
        val intent = Intent()
        intent.putExtra(EXTRA_MOOD, mood)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Remembers the mood first, because the dialog's edit and delete callbacks carry no mood of
     * their own.
     */
    override fun openDialog(mood: Mood) {
        this.mood = mood
        NoteListDialog(2, this).show(
                supportFragmentManager,
                getString(R.string.tag_new_note)
        )
    }

    /**
     * Sends the remembered mood to the editor under EDIT_MOOD; the reply is handled in the
     * EDIT_MOOD_REQUEST_CODE branch.
     */
    override fun onEditClick() {
        val bundle = Bundle().apply {
            putParcelable(AddNewMoodActivity.EDIT_MOOD, mood)
        }
        val newMoodIntent = Intent(
                Constants.context,
                AddNewMoodActivity::class.java
        )
        newMoodIntent.putExtras(bundle)

        startActivityForResult(newMoodIntent, EDIT_MOOD_REQUEST_CODE)
    }

    /**
     * Only asks for confirmation; the actual removal happens in onPositiveClick.
     */
    override fun onDeleteClick() {
        alert(
                getString(R.string.alert),
                getString(R.string.want_to_delete),
                this
        )
    }

    override fun onChangeDateClick() {}

    /**
     * Removes the mood from the local list and refreshes the grid at once, then deletes it through
     * the view model.
     */
    override fun onPositiveClick() {
        moodList.remove(mood)
        adapter.updateAdapter(moodList)
        viewModel.deleteMood(mood)

    }

    override fun onNegativeClick() {

    }

    /**
     * Appends the "Default Moods" header, five built-in moods with points 25, 20, 15, 10 and 5,
     * then the "Custom Moods" header. All of these have isEdit false, while moods added from the
     * editor are set to true.
     */
    private fun getDefaultMoods() {

        moodList.add(
                Mood(
                        moodName = "Default Moods",
                        type = MoodAdapter.MOODS,
                        isEdit = false
                )
        )

        moodList.add(
                Mood(
                        moodIconColor = colorOne,
                        moodIconName = "happy",
                        moodPoint = 25,
                        moodName = "Happy",
                        typeName = "happy",
                        isEdit = false
                )
        )
        moodList.add(
                Mood(
                        moodIconColor = colorTwo,
                        moodIconName = "sad",
                        moodPoint = 20,
                        moodName = "Sad",
                        typeName = "sad",
                        isEdit = false
                )
        )
        moodList.add(
                Mood(
                        moodIconColor = colorThree,
                        moodIconName = "sleepy",
                        moodPoint = 15,
                        moodName = "Sleepy",
                        typeName = "sleepy",
                        isEdit = false
                )
        )
        moodList.add(
                Mood(
                        moodIconColor = colorFour,
                        moodIconName = "angry",
                        moodName = "Angry",
                        moodPoint = 10,
                        typeName = "angry",
                        isEdit = false
                )
        )
        moodList.add(
                Mood(
                        moodIconColor = colorFive,
                        moodIconName = "crying",
                        moodPoint = 5,
                        moodName = "Crying",
                        typeName = "crying",
                        isEdit = false
                )
        )
        moodList.add(
                Mood(
                        moodName = "Custom Moods",
                        type = MoodAdapter.MOODS,
                        isEdit = false
                )
        )

    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {

        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed editor results leave the list untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                NEW_MOOD_REQUEST_CODE -> {
                    // Reads the reply under "mood", the same key as EXTRA_MOOD.
                    val mood = data?.getParcelableExtra<Mood>("mood")
                    // Marks a newly created mood as user-editable, unlike the defaults.
                    mood?.isEdit = true
                    if (mood != null) {
                        moodList.add(mood)

                        Timber.d("moodIcon" + mood.moodIconName)
                        Timber.d("moodIcon" + mood.typeName)
                        Timber.d("moodIcon" + mood.moodIconColor)
                        Timber.d("moodIcon" + mood.moodPoint)
                        viewModel.addMood(mood)
                        adapter.updateAdapter(this.moodList)
                        // Scrolls to the last position, where the new mood was appended.
                        findViewById<RecyclerView>(R.id.rv_mood_list).smoothScrollToPosition(moodList.size - 1)
                    }
                }
                EDIT_MOOD_REQUEST_CODE -> {
                    // Copies the returned fields onto the remembered mood, looks it up with
                    // indexOf (which uses Mood equality), writes it back at that index and passes
                    // the returned mood to updateMood.
                    val mood = data?.getParcelableExtra<Mood>("mood")
                    this.mood?.moodName = mood?.moodName
                    this.mood?.moodIconName = mood?.moodIconName
                    this.mood?.moodIconColor = mood?.moodIconColor
                    this.mood?.typeName = mood?.typeName
                    this.mood?.moodPoint = mood?.moodPoint
                    val moodIndex = moodList.indexOf(this.mood)
                    mood?.let { moodList[moodIndex] = this.mood }
                    mood?.let { viewModel.updateMood(it) }
                    adapter.updateAdapter(moodList)

                }

            }
        }

    }

    /**
     * The two request codes let onActivityResult tell a newly added mood from an edited one.
     */
    companion object {
        const val EXTRA_MOOD = "mood"

        private const val NEW_MOOD_REQUEST_CODE = 190
        private const val EDIT_MOOD_REQUEST_CODE = 200
    }
}
