/*
 * Shows quotes grouped by category in a list, and lets the user page through them, share them and
 * mark favourites. On create it requests a guest sign-up, and the auth key in the sign-up success
 * state feeds a quote-list request. The list's success state rebuilds categoryQuoteList, selects
 * the first category and starts observing the locally stored favourites. Each delivery of those
 * favourites marks quotes that match by category and text, then refreshes the adapter from
 * defaultQuoteList, which is the selected category's own list object. The current row index,
 * position, is shared by the scroll listener, the bind code, the button handlers and the icon
 * helper, so the favourite icon follows the flag of the row under the list's centre.
 */
package com.quatetia.journal.ui.QuotesCategory

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.NonNull
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.base.ScreenState
import com.quatetia.journal.data.dataBase.entity.QuoteEntity
import com.quatetia.journal.data.firebase.FirebaseDataListener
import com.quatetia.journal.ui.quotesCategory.CategoryDialog
import com.quatetia.journal.ui.quotesCategory.CategoryQuoteModel
import com.quatetia.journal.ui.syncQuotes.SyncQuotesActivity
import com.quatetia.journal.utils.Encrypt
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.hide
import com.quatetia.journal.utils.makeGone
import com.quatetia.journal.utils.openActivity
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.GenericResponse
import com.quatetia.journal.viewModel.QuotesApiViewModel
import com.quatetia.journal.viewModel.QuotesApiViewModelImpl
import com.quatetia.journal.viewModel.QuotesListDataState
import com.quatetia.journal.viewModel.QuotesListState
import com.quatetia.journal.viewModel.QuotesListViewModel
import com.quatetia.journal.viewModel.QuotesListViewModelImpl
import com.quatetia.journal.viewModel.QuotesViewModel
import com.quatetia.journal.viewModel.ResponseListData
import java.util.Calendar
import timber.log.Timber

/**
 * Receives the category picked in CategoryDialog through onCategorySelected.
 */
class QuotesCategoryActivity : BaseActivity(), CategoryDialog.CategoryDialogListener,
    FirebaseDataListener {
    private lateinit var quotesViewModel: QuotesViewModel
    /**
     * Quotes of the selected category, as handed to the adapter. It is assigned the selected
     * CategoryQuoteModel's own quotesList, not a copy, so favourite flags changed through it are
     * also seen in categoryQuoteList.
     */
    private var defaultQuoteList: ArrayList<QuoteEntity> = arrayListOf()
    /**
     * Favourites from the last delivery of the local store's observer. Each delivery replaces the
     * whole list, and a removal searches it by quote text.
     */
    private var localQuoteList = arrayListOf<QuoteEntity>()
    /**
     * Categories from the latest list response, in response order. The first is selected on load,
     * and the whole list is handed to CategoryDialog.
     */
    private var categoryQuoteList: ArrayList<CategoryQuoteModel> = arrayListOf<CategoryQuoteModel>()
    /**
     * Index into defaultQuoteList of the quote the buttons act on. It is set by the list's scroll
     * listener to the row in view and moved by the previous and next buttons.
     */
    private var position = 0
    /**
     * Set in onPause and cleared by the favourites observer once it has reset every flag.
     */
    private var onPauseCalled = false

    override fun getLayout(): Int = R.layout.activity_quotes
    /**
     * Runs the guest sign-up request, whose states drive updateUI.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, QuotesApiViewModel.QuotesViewModelFactory(
            QuotesApiViewModelImpl()))
            .get(QuotesApiViewModel::class.java)
    }
    /**
     * Fetches the categorised quote list, whose states drive updateListUI.
     */
    private val quotesListViewModel by lazy {
        ViewModelProviders.of(this, QuotesListViewModel.QuotesListViewModelFactory(
            QuotesListViewModelImpl()))
            .get(QuotesListViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Local favourites store used to read, add and delete favourite quotes.
        quotesViewModel = ViewModelProvider(this).get(QuotesViewModel::class.java)

        // Starts the chain: sign-up success reaches onSuccess, which then asks for the quote list.
        viewModel.guestSignUp(Encrypt.tokenNonceAndTimeStamp)

        viewModel.browseState.observe(this) {
            updateUI(it)
        }
        quotesListViewModel.browseState.observe(this) {
            updateListUI(it)
        }
        hideBottomNavigation()
        setListeners()
        // setAdapter must run before anything calls adapter.updateAdapter, because adapter is
        // lateinit.
        setAdapter()
        // No list response has been delivered yet, because LiveData observers get values only once
        // the activity is started. So categoryQuoteList is still empty here and the screen starts
        // in its no-data state.
        getCategoryQuoteList()
    }

    override fun onPause() {
        // The favourites observer only ever sets flags to true. This flag tells its next delivery
        // to clear them all first, so a favourite removed while paused does not stay marked.
        onPauseCalled = true
        super.onPause()
    }

    /**
     * Loading shows the spinner and Render is handed on. Any other state is ignored.
     */
    private fun updateUI(screenState: ScreenState<QuotesListState>) {
        if (screenState == ScreenState.Loading)
            showLoading()
        else if (screenState is ScreenState.Render)
            processQuotesListState(screenState.renderState!!)
    }

    private fun processQuotesListState(@NonNull renderState: QuotesListState) {
        // Hidden before branching, so every outcome, Retry included, ends the loading state.
        hideLoading()
        when (renderState) {
            is QuotesListState.Failure -> onFailure(renderState.message)
            is QuotesListState.Success -> onSuccess(renderState.quotesList)
            is QuotesListState.Retry ->
                showRetry(renderState.message, renderState.retry)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onSuccess(genericResponse: GenericResponse) {
        Timber.d("tokenKey received")
        quotesListViewModel.getQuotesList(genericResponse.responseData?.vAuthKey,
            Calendar.getInstance().timeInMillis.toString())
    }

    private fun onFailure(message: String?) {
        // Only a toast is shown. No list request follows, so the screen stays in its no-data
        // state.
        showToast(message)
    }


    /**
     * Same handling as updateUI, applied to the quote-list states.
     */
    private fun updateListUI(screenState: ScreenState<QuotesListDataState>) {
        if (screenState == ScreenState.Loading)
            showLoading()
        else if (screenState is ScreenState.Render)
            processQuotesListDataState(screenState.renderState!!)
    }

    private fun processQuotesListDataState(@NonNull renderState: QuotesListDataState) {
        hideLoading()
        when (renderState) {
            is QuotesListDataState.FailureList -> onListFailure(renderState.message)
            is QuotesListDataState.SuccessList -> onListSuccess(renderState.quotesList)
            is QuotesListDataState.RetryList ->
                showRetry(renderState.message, renderState.retry)
        }
    }

    /**
     * Converts the response into CategoryQuoteModel lists, selects the first category and then
     * applies the stored favourites.
     */
    @SuppressLint("SetTextI18n")
    private fun onListSuccess(genericResponse: ResponseListData) {
        // Cleared so that a repeated response replaces the categories instead of appending to
        // them.
        categoryQuoteList.clear()
        genericResponse.reponse_data?.forEach { it ->
            val categoryQuotes = arrayListOf<QuoteEntity>()
            it.quotesList?.forEach {
                // A quote with a null name is skipped, because this return@forEach leaves only the
                // inner lambda. Every quote starts unmarked, and getLocalFavQuotes applies
                // favourites later.
                val quote = QuoteEntity(it.iQuotesId, "", it.vQuotesName ?: return@forEach, false)
                categoryQuotes.add(quote)
            }
            // A category with a null name is dropped after its quotes were built, because this
            // return@forEach ends the outer lambda's current step. Example: category A with names
            // x and null, plus a null-named category with y, gives one model, A, holding only x.
            categoryQuoteList.add(
                CategoryQuoteModel(
                    it.vCategoryName ?: return@forEach,
                    false, categoryQuotes
                )
            )
        }

        // Example: categories A and B arrive. A is marked selected and labelled, its quotes fill
        // the adapter, and B waits for the dialog.
        if (categoryQuoteList.size > 0) {
            categoryQuoteList[0].isSelected = true
            findViewById<AppCompatTextView>(R.id.tv_quote_category).text = categoryQuoteList[0].category
            defaultQuoteList = categoryQuoteList[0].quotesList
            adapter.updateAdapter(defaultQuoteList)
            // Starts observing the local favourites so the flags on the freshly built lists get
            // set.
            getLocalFavQuotes()
            findViewById<AppCompatTextView>(R.id.tv_no_items)
                .hide()
        } else {
            // Same empty state as getCategoryQuoteList, with the no-items message and the no-data
            // label.
            findViewById<AppCompatTextView>(R.id.tv_no_items)
                .apply {
                    text = context.getString(R.string.no_items_found)
                    visibility = View.VISIBLE
                }
            findViewById<AppCompatTextView>(R.id.tv_quote_category).text = getString(R.string.no_data)
        }
    }

    private fun onListFailure(message: String?) {
        showToast(message)
    }


    /**
     * Called from CategoryDialog with the picked model. The adapter then shows that model's own
     * quotesList, so flags already set on it carry over. The scroll listener, not this method,
     * updates position.
     */
    override fun onCategorySelected(selectedItem: CategoryQuoteModel) {
        findViewById<AppCompatTextView>(R.id.tv_no_items)
            .makeGone()
        findViewById<AppCompatTextView>(R.id.tv_quote_category).text = selectedItem.category
        defaultQuoteList = selectedItem.quotesList
        adapter.updateAdapter(defaultQuoteList)
    }

    /**
     * Created in setAdapter, which onCreate runs before any code reads it.
     */
    private lateinit var adapter: GenericAdapter<QuoteEntity>

    override fun onClick(v: View?) {
        // Each branch compares the clicked view with a fresh findViewById lookup, and the first
        // match runs.
        when (v) {
            findViewById<AppCompatTextView>(R.id.tv_favourite_quotes) -> {
                openActivity(SyncQuotesActivity::class.java)
            }
            findViewById<AppCompatTextView>(R.id.tv_back) -> {
                onBackPressed()
            }
            // Example: at position 0 the first-item toast shows. At position 2 the index becomes 1
            // and the list scrolls there, after which the scroll listener may set position again
            // from the row under the centre.
            findViewById<AppCompatTextView>(R.id.tv_previous_quote) -> {
                if (defaultQuoteList.isEmpty()) {
                    showToast("No Items!")
                } else {
                    if (position == 0)
                        showToast("First Item!")
                    else {
                        position--
                        findViewById<RecyclerView>(R.id.rv_quotes).scrollToPosition(position)
                    }
                }
            }
            // Sends the current quote's text as plain text through the system chooser.
            findViewById<AppCompatTextView>(R.id.tv_share_quote) -> {
                if (defaultQuoteList.isEmpty()) {
                    showToast("No Items to share!")
                } else {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, defaultQuoteList.get(position).quote)
                        type = "text/plain"
                    }
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    startActivity(shareIntent)
                }
            }
            // Example: with 3 quotes and position 2, the test 3 < 3 fails and the last-item toast
            // shows.
            findViewById<AppCompatTextView>(R.id.tv_next_quote) -> {
                if (defaultQuoteList.isEmpty()) {
                    showToast("No Items!")
                } else {
                    if (position + 1 < defaultQuoteList.size) {
                        position++
                        findViewById<RecyclerView>(R.id.rv_quotes).scrollToPosition(position)
                    } else {
                        showToast("Last Item!")
                    }
                }
            }
            // Toggles the current quote. A removal clears the flag at once and deletes the first
            // stored favourite with the same text, whatever its category. notifyItemChanged
            // rebinds the row, and since its adapter position equals position, onBindData redraws
            // the icon.
            findViewById<AppCompatTextView>(R.id.tv_set_fav_quote) -> {
                if (defaultQuoteList.isNotEmpty()) {
                    val quote = defaultQuoteList.get(position)
                    if (quote.isFavourite)
                    {
                        defaultQuoteList.get(position).isFavourite= false
                        showToast("Removed from Favourite Quotes!")
                        for (i in 0 until localQuoteList.size) {
                            if (localQuoteList.get(i).quote == quote.quote) {
                                quotesViewModel.deleteQuote(localQuoteList.get(i))
                                break
                            }
                        }
                        adapter.notifyItemChanged(position)
                    }
                    else {
                    // The category label stored here is what getLocalFavQuotes matches against. So
                    // a stored favourite is marked again only under the category it was added
                    // from.
                    quote.isFavourite = true
                    quote.category =
                        findViewById<AppCompatTextView>(R.id.tv_quote_category).text.toString()
                    quotesViewModel.addQuote(quote)
                    defaultQuoteList.get(position).isFavourite = true
                    showToast("Added to Favourite Quotes!")
                    adapter.notifyItemChanged(position)
                }
                } else {
                    showToast("No Quotes!")
                }
            }
            // Opens the picker over the current categories. The choice comes back through
            // onCategorySelected.
            findViewById<AppCompatTextView>(R.id.tv_quote_category) -> {
                val categoryDialog =
                    CategoryDialog(
                        categoryQuoteList,
                        this
                    )
                categoryDialog.show(supportFragmentManager, "tag")
            }
        }
    }

    private fun setAdapter() {
        // Starts empty, and rows arrive through updateAdapter.
        adapter = object : GenericAdapter<QuoteEntity>(arrayListOf(),
            R.layout.rv_item_quote_list) {
            override fun onBindData(holder: RecyclerView.ViewHolder, item: QuoteEntity) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_quote_text).text =
                    item.quote
                // A row bound ahead of view (prefetch, a swipe that turns back) leaves the icon
                // alone; only the current row sets it.
                if (holder.adapterPosition != position) return
                if (item.isFavourite) {
                    setDrawable(R.drawable.ic_fav)
                } else {
                    setDrawable(R.drawable.ic_unfav)
                }
            }
        }
        // The current index and icon follow the row under the list's centre.
        findViewById<RecyclerView>(R.id.rv_quotes).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // findChildViewUnder returns null when no row is under the centre point, for
                // example in an empty list, and then nothing changes.
                val row = recyclerView.findChildViewUnder(
                    recyclerView.width / 2f, recyclerView.height / 2f) ?: return
                // The index read here also decides which row onBindData lets set the icon.
                position = recyclerView.getChildAdapterPosition(row)
                setDrawable(
                    if (defaultQuoteList[position].isFavourite) R.drawable.ic_fav else R.drawable.ic_unfav)
            }
        })
        findViewById<RecyclerView>(R.id.rv_quotes).adapter = adapter
        // Turned off so the list does not pass its scrolls on to a nested-scrolling parent.
        findViewById<RecyclerView>(R.id.rv_quotes).isNestedScrollingEnabled = false
        // With no view cache, a row scrolled back into view is bound again. That re-runs
        // onBindData and refreshes its text.
        findViewById<RecyclerView>(R.id.rv_quotes).setItemViewCacheSize(0);

    }


    /**
     * The activity is the one click listener for all seven views, and onClick tells them apart.
     */
    private fun setListeners() {
        findViewById<AppCompatTextView>(R.id.tv_back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_share_quote).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_set_fav_quote).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_previous_quote).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_next_quote).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_favourite_quotes).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_quote_category).setOnClickListener(this)

    }

    /**
     * Each delivery replaces localQuoteList and, after a pause, clears all flags. It then marks
     * every quote whose category name and text both equal a stored favourite's, points
     * defaultQuoteList at the category named on the label, and refreshes the adapter.
     */
    private fun getLocalFavQuotes() {
        quotesViewModel.getAllQuotes().observe(this, Observer { quotes ->
            localQuoteList.clear()
            localQuoteList.addAll(quotes)
            Timber.d("qqqqqqqqqq observer")
            // After returning from pause, clear all flags so they are rebuilt from the local favourites
            if (onPauseCalled) {
                categoryQuoteList.forEach {
                    it.quotesList.forEach {
                        it.isFavourite = false
                    }
                }
                onPauseCalled = false
            }
            localQuoteList.forEach { localQuote ->
                Timber.d(
                    "qqqqqqqqqqqqqqqqqqqqqq local Quote isFav-" + localQuote.isFavourite + " cat-" + localQuote.category + " " + localQuote.quote + " "
                )
                categoryQuoteList.forEach { quoteModel ->
                    Timber.d("qqqqq category-list " + quoteModel.category + " local quote-category " + localQuote.category)
                    // Example: a stored favourite with category A and text x marks x in A only. An
                    // identical x under B stays unmarked.
                    if (quoteModel.category == localQuote.category) {
                        quoteModel.quotesList.forEach {
                            Timber.d("qqqqqqqqqq " + it.isFavourite + " " + it + " ")
                            if (it.quote == localQuote.quote)
                                it.isFavourite = true
                        }
                    }
                }
            }
            val categoryName =
                findViewById<AppCompatTextView>(R.id.tv_quote_category).text.toString()
            // When the label is the no-data text, no category is looked up. The adapter is
            // refreshed with the current list either way.
            if (categoryName != getString(R.string.no_data)) {
                // No break follows a match, so if two categories share the label's name, the last
                // one wins.
                categoryQuoteList.forEach { model ->
                    if (model.category == categoryName) {
                        defaultQuoteList = model.quotesList
                    }
                }
                adapter.updateAdapter(defaultQuoteList)
            }
            adapter.updateAdapter(defaultQuoteList)
        })
    }

    @SuppressLint("SetTextI18n")
    private fun getCategoryQuoteList() {
        if (categoryQuoteList.isNotEmpty()) {
            findViewById<AppCompatTextView>(R.id.tv_quote_category).text =
                categoryQuoteList[0].category
            defaultQuoteList = categoryQuoteList[0].quotesList
            adapter.updateAdapter(defaultQuoteList)
        } else {
            findViewById<AppCompatTextView>(R.id.tv_no_items)
                .apply {
                    text = context.getString(R.string.no_items_found)
                    visibility = View.VISIBLE
                }
            findViewById<AppCompatTextView>(R.id.tv_quote_category).text = getString(R.string.no_data)
        }
    }

    /**
     * Places the drawable on the left side of the favourite button. The zeros leave the top, right
     * and bottom sides without a drawable.
     */
    private fun setDrawable(drawable: Int) {
        findViewById<AppCompatTextView>(R.id.tv_set_fav_quote).setCompoundDrawablesWithIntrinsicBounds(
            drawable, 0,
            0, 0)
    }

}
