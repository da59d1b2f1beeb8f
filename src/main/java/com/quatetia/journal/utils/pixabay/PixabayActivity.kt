/*
 * Picture picker screen: it shows search results in a two-column grid, loads further pages as the
 * user scrolls down, and returns the tapped picture's URL to the caller. Every request goes
 * through PixabayViewModel, and its browseState LiveData drives updateUI. The adapter adds each
 * page's hits to the ones before until a new search empties it. currentPage and searchText are
 * shared by the search watcher and the scroll listener, so each next-page request repeats the
 * latest query.
 */
package com.quatetia.journal.utils.pixabay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.base.ScreenState
import com.quatetia.journal.utils.showToast
import kotlinx.android.synthetic.main.activity_pixabay.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class PixabayActivity : BaseActivity(), PixabayAdapter.OnPixabayItemClickListener,
    CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    override fun getLayout() = R.layout.activity_pixabay

    companion object {
        /**
         * First page number; the initial load and every new search start from it.
         */
        const val PIXABAY_PAGE_COUNT = 1
        const val PICTURE_REQUEST = 2
        /**
         * Milliseconds the search box must stay unchanged before a search runs.
         */
        const val SEARCH_DELAY = 500L
    }

    /**
     * Uptime of the latest edit; each delayed check compares against it to skip stale searches.
     */
    private var currentTime: Long = 0
    /**
     * Page most recently requested: the scroll listener raises it and a new search resets it.
     */
    private var currentPage: Int = PIXABAY_PAGE_COUNT
    /**
     * Latest trimmed query, sent with every next-page request; empty until the user types.
     */
    private var searchText = ""
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var adapter: PixabayAdapter
    /**
     * Built on first access; the provider returns an existing ViewModel across configuration
     * changes, so a new PixabayViewModelImpl is used only when none exists yet.
     */
    private val viewModel: PixabayViewModel by lazy {
        ViewModelProviders.of(this, PixabayViewModel.PixabayViewModelFactory(PixabayViewModelImpl())).get(PixabayViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        gridLayoutManager = GridLayoutManager(this, 2)
        rv_picture.layoutManager = gridLayoutManager
        adapter = PixabayAdapter(arrayListOf(), this)
        rv_picture.adapter = adapter
        viewModel.browseState.observe(this) {
            updateUI(it)
        }
        // First page with no query, shown before any typing.
        viewModel.getPixabayPictures(PIXABAY_PAGE_COUNT)
        pagination()
        // The typed words are searched once typing has paused for SEARCH_DELAY, from page 1 again.
        et_search_picture.doAfterTextChanged {
            currentTime = SystemClock.uptimeMillis()
            // Each edit posts its own check, and only a check with no newer edit after it passes.
            // For example, with edits at 0 and 300 ms, the check at 500 ms sees 200 ms and skips,
            // while the check at 800 ms sees 500 ms and searches.
            et_search_picture.postDelayed({
                if (SystemClock.uptimeMillis() - currentTime >= SEARCH_DELAY) {
                    searchText = et_search_picture.text.toString().trim()
                    currentPage = PIXABAY_PAGE_COUNT
                    // Pages are appended, so the old query's results are removed before the new
                    // query's first page arrives.
                    adapter.clearAdapter()
                    viewModel.getPixabayPictures(currentPage, searchText)
                }
            }, SEARCH_DELAY)
        }
    }

    /**
     * Loading shows the spinner. A Render hides it and dispatches on its state, and a Render with
     * a null state only hides it.
     */
    private fun updateUI(screenState: ScreenState<PixabayState>) {
        if (screenState == ScreenState.Loading)
            showLoading()
        else if (screenState is ScreenState.Render) {
            hideLoading()
            when (val renderState = screenState.renderState) {
                is PixabayState.Success -> onSuccess(renderState.pixabayPictures)
                is PixabayState.Failure -> showToast(renderState.message)
                is PixabayState.Retry -> showRetry(renderState.message, renderState.retry)
                null -> {}
            }
        }
    }

    private fun onSuccess(pixabayPictures: PixabayPictures) {
        // An empty page shows the no-result label but keeps the earlier pages in the list.
        if (pixabayPictures.hits == null || pixabayPictures.hits!!.isNullOrEmpty()) {
            tv_no_result_found.visibility = View.VISIBLE
        } else {
            // Appends rather than replaces, so the results grow page by page.
            adapter.updateAdapter(pixabayPictures.hits!!)
            tv_no_result_found.visibility = View.GONE
        }
    }

    /**
     * Returns the web-format URL under the pixabay_picture extra with RESULT_OK and closes the
     * screen.
     */
    override fun onItemClick(hit: Hits) {
        val intent = Intent()
        intent.putExtra("pixabay_picture", hit.webformatURL)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Attached once from onCreate; it stays on the grid for the life of the screen.
     */
    private fun pagination() {
        rv_picture.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling down onto the last picture asks for the next page, one request at a
                // time.
                if (dy > 0 && viewModel.browseState.value != ScreenState.Loading &&
                    gridLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
                ) {
                    // The page number rises before the request, and the request keeps the current
                    // searchText so later pages stay on the same query.
                    currentPage++
                    viewModel.getPixabayPictures(currentPage, searchText)
                }
            }
        })
    }
}
