/*
 * Shows a bottom sheet that geocodes the text typed into its search field and lists the matching
 * places; tapping one passes it to the callback and closes the sheet. The companion factory
 * creates the sheet and attaches the callback before it is shown, because onCreate dismisses a
 * sheet that has no callback. Each text change cancels the pending list update, starts a Geocoder
 * lookup on the IO dispatcher and then refills searchPlaceList on the main thread before
 * refreshing the adapter. Blank text clears the list, and a touch near the right edge clears the
 * text.
 */
package com.quatetia.journal.ui.note.location

import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SearchPlaceBottomSheetFragment :
    BaseBottomSheetDialogFragment(
        true,
        true
    ) {

    companion object {
        /**
         * Holds the sheet most recently built by the factory; each call replaces it.
         */
        private var searchPlaceBottomSheetFragment: SearchPlaceBottomSheetFragment? = null

        /**
         * Creates a new sheet on every call and sets mCallback directly, so the callback is
         * present when onCreate runs.
         */
        fun getSearchPlaceBottomSheet(
            mCallback: (SearchPlace) -> Unit,
        ): SearchPlaceBottomSheetFragment? {
            searchPlaceBottomSheetFragment = SearchPlaceBottomSheetFragment()
            searchPlaceBottomSheetFragment?.mCallback = mCallback
            return searchPlaceBottomSheetFragment
        }
    }

    /**
     * Set only by getSearchPlaceBottomSheet. A copy the framework restores has none and closes
     * itself.
     */
    private var mCallback: ((SearchPlace) -> Unit)? = null
    lateinit var editTextSearchPlace: EditText
    lateinit var recyclerViewSearchPlaces: RecyclerView
    lateinit var searchPlaceAdapter: SearchPlaceAdapter
    /**
     * Changed in place, with notifyDataSetChanged called after each change so the adapter shows
     * the current contents.
     */
    val searchPlaceList = arrayListOf<SearchPlace>()
    /**
     * The lookup for the latest text; each edit cancels it, so an earlier query's results can't
     * arrive after a later one's.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mCallback == null) dismiss()
        setStyle(STYLE_NORMAL, R.style.styleBottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_search_place, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerViewSearchPlaces = view.findViewById(R.id.recyclerViewSearchPlaces)
        editTextSearchPlace = view.findViewById(R.id.editTextSearchPlace)
        initData()
        setListener()
    }

    private fun initData() {
        setRecyclerView()
    }

    private fun setRecyclerView() {
        // The click gives a position in searchPlaceList; the place at that position goes to the
        // callback and the sheet closes.
        searchPlaceAdapter = SearchPlaceAdapter(searchPlaceList, object : OnRecyclerViewItemClick {
            override fun onItemClick(value: Int) {
                val searchedPlace = searchPlaceList[value]
                mCallback?.invoke(searchedPlace)
                dismiss()
            }
        })
        recyclerViewSearchPlaces.adapter = searchPlaceAdapter
    }

    private fun setListener() {
        editTextSearchPlace.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                searchJob?.cancel()
                if (editTextSearchPlace.text.trim().isNotEmpty()) {
                    // Geocoder.getFromLocationName blocks, so it runs on the IO dispatcher and
                    // asks for at most 10 results. It reads the field's current text rather than
                    // the Editable it was given.
                    val fetchGeoLocation = lifecycleScope.async(Dispatchers.IO) {
                        val geocoder = Geocoder(requireContext(), Locale.getDefault())
                        try {
                            geocoder.getFromLocationName(editTextSearchPlace.text.trim().toString(), 10)
                        } catch (e: IOException) {
                            // No network or no geocoding service: no matches.
                            emptyList<Address>()
                        }
                    }
                    // Clears the list before refilling it, so a null or empty result leaves it
                    // empty. An IOException yields emptyList, so the list shows nothing. Each
                    // Address becomes a SearchPlace built from its first address line, latitude
                    // and longitude.
                    searchJob = lifecycleScope.launch(Dispatchers.Main) {
                        val searchRes = fetchGeoLocation.await()
                        searchPlaceList.clear()
                        if (!searchRes.isNullOrEmpty()) {
                            for (item in searchRes) {
                                val loc = item.getAddressLine(0)
                                val latitude = item.latitude
                                val longitude = item.longitude

                                searchPlaceList.add(SearchPlace(loc, latitude, longitude))

                            }
                        }
                        searchPlaceAdapter.notifyDataSetChanged()

                    }
                    // The close icon is set on the right only while the text is not blank; the
                    // touch listener reads it from the right-hand slot.
                    editTextSearchPlace.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_search,
                        0,
                        R.drawable.ic_close,
                        0
                    )
                } else {
                    // Blank text clears the results and removes the right-hand close icon.
                    searchPlaceList.clear()
                    searchPlaceAdapter.notifyDataSetChanged()
                    editTextSearchPlace.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_search,
                        0,
                        0,
                        0
                    )
                }

            }
        })
        // Clears the text when the touch lands in the area of the close icon on the right
        editTextSearchPlace.setOnTouchListener { view, event ->
            if (editTextSearchPlace.text.trim().isNotEmpty()) {
                // compoundDrawables is ordered left, top, right, bottom, so index 2 is the
                // right-hand drawable.
                val DRAWABLE_RIGHT = 2
                // The hit area is three icon widths wide, measured back from the view's right
                // edge. For example, with right at 1000 and an icon 48 wide, touches at rawX of
                // 856 or more clear the text.
                if (event.rawX >= editTextSearchPlace.right - editTextSearchPlace.compoundDrawables[DRAWABLE_RIGHT].bounds.width() * 3) {
                    // The empty text triggers afterTextChanged, which clears the results and the
                    // close icon.
                    editTextSearchPlace.setText("")
                    return@setOnTouchListener true
                }
            }

            // Returning false lets the EditText handle all other touches as usual.
            false
        }
    }
}
