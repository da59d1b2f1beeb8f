/*
 * Shows the locally stored quotes as a scrolling list and lets the user step through them one at a
 * time, share the current one, toggle its favourite flag, and upload quotes to or download them
 * from a remote store. The view model's quote LiveData refills localQuoteList, which also backs
 * the adapter. The shared position field is the cursor for the next and previous buttons, sharing,
 * the favourite toggle and the favourite icon; button presses and the scroll listener both update
 * it. The sync button opens a dialog whose callbacks check the network and sign-in before calling
 * FirebaseHelper, and downloaded quotes come back through onSyncedQuotesDownload. LiveData
 * delivers values only once the activity is started, after onCreate returns, so the adapter is set
 * before the observer uses it, even though the observer is registered first.
 */
package com.quatetia.journal.ui.syncQuotes

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.data.firebase.FirebaseDataListener
import com.quatetia.journal.data.firebase.FirebaseHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.makeGone
import com.quatetia.journal.utils.makeVisible
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.QuotesViewModel

class SyncQuotesActivity : BaseActivity(), View.OnClickListener,
    SyncFetchQuotesDialog.SyncFetchDialogListener, FirebaseDataListener {
    override fun getLayout() = R.layout.activity_sync_quotes
    private lateinit var quotesViewModel: QuotesViewModel
    /**
     * Replaced in place on each database emission and passed to the adapter, so its indexes line
     * up with adapter positions.
     */
    private val localQuoteList = arrayListOf<QuoteEntity>()
    /**
     * Index of the current quote, read when sharing, toggling the favourite flag and binding the
     * icon.
     */
    private var position = 0
    private lateinit var adapter: GenericAdapter<QuoteEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        quotesViewModel = ViewModelProvider(this)[QuotesViewModel::class.java]
        hideBottomNavigation()
        setListeners()
        getLocalQuotes()
        setUpAdapter()
    }

    private fun setListeners() {
        findViewById<AppCompatTextView>(R.id.tv_sync_quotes).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_back_sync_quotes).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_next_quote_sync_quotes).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_previous_quote_sync_quotes).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_share_quote_sync_quotes).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_set_fav_quote_sync_quotes).setOnClickListener(this)
    }

    /**
     * FirebaseHelper.isProcessing is shared state; this activity clears it when a download
     * finishes, and until then leaving the screen is refused.
     */
    override fun onBackPressed() {
        if (FirebaseHelper.isProcessing) {
            showToast("Please wait until Upload finishes!")
        } else
            super.onBackPressed()
    }

    /**
     * A logged-in user id of "~" is treated as signed out, so the upload runs only when both the
     * network and the sign-in checks pass.
     */
    override fun onSyncClicked() {
        if (Constants.isNetworkAvailable()) {
            if (PrefManager.getLoggedInUserId() != "~") {
                FirebaseHelper.syncFavQuotes(this, localQuoteList)
            } else
                showToast("Sign In to Sync quotes!")
        } else
            showToast("Network not available!")
    }

    override fun onFetchClicked() {
        if (Constants.isNetworkAvailable()) {
            if (PrefManager.getLoggedInUserId() != "~") {
                // Passes this activity as the listener, so results arrive later through
                // onSyncedQuotesDownload.
                FirebaseHelper.getSyncedQuotes(this)
            } else
                showToast("Sign In to Fetch quotes!")
        } else
            showToast("Network not available!")
    }

    override fun onSyncedQuotesDownload(syncedQuotes: ArrayList<QuoteEntity>) {

        // Quotes are matched by text against the local list as it was before this loop: with local
        // "A","B" and downloaded "B","C", only "C" is inserted. Because new rows are not added to
        // localQuoteList here, two downloaded quotes with the same text are both inserted.
        // Clearing id keeps the remote row's id out of the local insert.
        syncedQuotes.forEach { syncedQuote ->
            val alreadyExists = localQuoteList.any { it.quote == syncedQuote.quote }
            if (!alreadyExists) {
                syncedQuote.id = null
                quotesViewModel.addQuote(syncedQuote)
            }
        }

        showToast("Download Finished.")
        // Removes the loading state and clears the shared flag, which lets back navigation work
        // again.
        showLoadingAndRestrictTouch(false)
        FirebaseHelper.isProcessing = false
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Each branch compares the clicked view against the view instance that findViewById
        // returns.
        when (v) {

            findViewById<AppCompatTextView>(R.id.tv_sync_quotes) -> SyncFetchQuotesDialog(this).show(
                supportFragmentManager,
                "syncFetchDialog"
            )

            findViewById<AppCompatTextView>(R.id.tv_back_sync_quotes) -> onBackPressed()

            // Moves only if a later index exists: with 3 quotes and position 2, the check 2+1<3
            // fails and "Last Item!" is shown.
            findViewById<AppCompatTextView>(R.id.tv_next_quote_sync_quotes) -> {
                if (localQuoteList.isEmpty())
                    showToast("No Items!")
                else if (position + 1 < localQuoteList.size) {
                    position++
                    findViewById<RecyclerView>(R.id.rv_sync_quotes).scrollToPosition(
                        position
                    )
                } else
                    showToast("Last Item!")
            }

            findViewById<AppCompatTextView>(R.id.tv_previous_quote_sync_quotes) -> {
                if (localQuoteList.isEmpty()) {
                    showToast("No Items!")
                    // This return leaves onClick entirely, not just the branch.
                    return
                }
                if (position == 0) {
                    showToast("First Item!")
                    return
                }

                position -= 1
                findViewById<RecyclerView>(R.id.rv_sync_quotes).scrollToPosition(
                    position
                )

            }

            findViewById<AppCompatTextView>(R.id.tv_share_quote_sync_quotes) -> {
                if (localQuoteList.isEmpty()) {
                    showToast("No Items to share!")
                } else {
                    // Sends the text of the quote at position as plain text through the system
                    // chooser.
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, localQuoteList[position].quote)
                    sendIntent.type = "text/plain"
                    startActivity(
                        Intent.createChooser(
                            sendIntent,
                            null
                        )
                    )
                }

            }

            findViewById<AppCompatTextView>(R.id.tv_set_fav_quote_sync_quotes) -> {
                if (localQuoteList.isNotEmpty()){
                    // Flips the flag on the in-memory entity and rebinds that row; since it is the
                    // current row, onBindData redraws the icon.
                    localQuoteList[position].isFavourite = !localQuoteList[position].isFavourite
                    adapter.updateItem(position)
                    quotesViewModel.deleteQuote(localQuoteList[position])
                }
            }
        }
    }

    private fun setUpAdapter() {

        // Starts empty; getLocalQuotes supplies the items through updateAdapter.
        adapter = object : GenericAdapter<QuoteEntity>(arrayListOf(), R.layout.rv_item_quote_list) {
            override fun onBindData(holder: RecyclerView.ViewHolder, item: QuoteEntity) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_quote_text).text =
                    item.quote
                // A row bound ahead of view (prefetch, a swipe that turns back) leaves the icon
                // alone; only the current row sets it.
                if (holder.adapterPosition != position) return
                if (item.isFavourite)
                    setDrawable(R.drawable.ic_fav)
                else
                    setDrawable(R.drawable.ic_unfav)
            }
        }

        // The current position and icon follow the row under the list's centre.
        findViewById<RecyclerView>(R.id.rv_sync_quotes).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // This also runs for scrollToPosition calls from the buttons. The probe point is the
            // list's centre, for example (200, 400) for a 400×800 list. If no row lies under it,
            // position and the icon stay unchanged.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val row = recyclerView.findChildViewUnder(
                    recyclerView.width / 2f, recyclerView.height / 2f) ?: return
                position = recyclerView.getChildAdapterPosition(row)
                setDrawable(
                    if (localQuoteList[position].isFavourite) R.drawable.ic_fav else R.drawable.ic_unfav)
            }
        })
        findViewById<RecyclerView>(R.id.rv_sync_quotes).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_sync_quotes).isNestedScrollingEnabled = false
        // With no off-screen view cache, a row scrolled back into view is rebound, which reruns
        // onBindData and so refreshes its text.
        findViewById<RecyclerView>(R.id.rv_sync_quotes).setItemViewCacheSize(0)
    }

    /**
     * Puts the drawable in the left compound slot and passes 0 for the top, right and bottom
     * slots.
     */
    private fun setDrawable(drawable: Int) {
        findViewById<AppCompatTextView>(R.id.tv_set_fav_quote_sync_quotes).setCompoundDrawablesWithIntrinsicBounds(
            drawable, 0, 0, 0
        )
    }

    private fun getLocalQuotes() {
        // Clearing and refilling the same list instance keeps the adapter and the click handlers
        // reading the same data.
        quotesViewModel.getAllQuotes().observe(this) {
            localQuoteList.clear()
            localQuoteList.addAll(it)

            if (localQuoteList.isEmpty()) {
                findViewById<AppCompatTextView>(R.id.tv_no_items_sync_quotes).makeVisible()
                // With no rows, no bind resets the icon, so it is reset here.
                setDrawable(R.drawable.ic_unfav)
            } else
                findViewById<AppCompatTextView>(R.id.tv_no_items_sync_quotes).makeGone()

            adapter.updateAdapter(localQuoteList)
        }
    }



    /**
     * @param showLoading show Loading or Stop Loading
     * Shows/hides Loading and also restricts users Touch
     */
    private fun showLoadingAndRestrictTouch(showLoading: Boolean) {
        // Passing FLAG_NOT_TOUCHABLE as both the value and the mask sets only that bit, so the
        // window ignores all touches until clearFlags removes it.
        if (showLoading) {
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

}
