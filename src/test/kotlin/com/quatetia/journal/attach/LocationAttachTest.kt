package com.quatetia.journal.attach

import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.quatetia.journal.R
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.location.AddLocationActivity
import com.quatetia.journal.ui.note.location.SearchPlaceBottomSheetFragment
import java.util.Locale
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A geocoder that knows two places (Robolectric has no geocoding service). */
@Implements(Geocoder::class)
class PlacesGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        places.filter { it.getAddressLine(0).contains(locationName, ignoreCase = true) }.take(maxResults)

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        places.sortedBy { abs(it.latitude - latitude) + abs(it.longitude - longitude) }.take(maxResults)

    companion object {
        private val places = listOf(place("12 Harbour Road, Kochi", 9.96, 76.24), place("3 Hill Street, Ooty", 11.41, 76.69))

        private fun place(line: String, lat: Double, long: Double) =
            Address(Locale.US).apply { setAddressLine(0, line); latitude = lat; longitude = long }
    }
}

@Config(shadows = [PlacesGeocoder::class])
class LocationAttachTest : AttachTest() {
    @Test
    fun `locations wait behind premium on the note`() {
        val started = fromSheet(openNote(), R.id.img_location)!!
        assertEquals(BuyPremiumActivity::class.java.name, started.intent.component!!.className)
    }

    @Test
    fun `a searched place becomes the note's location row, which reopens it read-only`() {
        paid()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val note = openNote()
        val started = fromSheet(note, R.id.img_location)!!
        assertEquals(170, started.requestCode)
        val pick = open(AddLocationActivity::class.java, started.intent)
        pick.findViewById<View>(R.id.imageViewAddressAddPlace).performClick()
        idle()
        val sheet = pick.supportFragmentManager.findFragmentByTag("SearchPlaceBottomSheetFragment") as SearchPlaceBottomSheetFragment
        sheet.editTextSearchPlace.setText("harbour")
        val results = sheet.recyclerViewSearchPlaces
        waitFor { texts(results, R.id.textViewAddressSearchPlace) == listOf("12 Harbour Road, Kochi") }
        (row(results, R.id.textViewAddressSearchPlace, "12 Harbour Road, Kochi").parent as View).performClick()
        val address = pick.findViewById<TextView>(R.id.textViewAddressAddPlace)
        waitFor { address.text.toString() == "12 Harbour Road, Kochi" }
        assertEquals(LatLng(9.96, 76.24), pick.mMap!!.cameraPosition.target)
        pick.findViewById<View>(R.id.base_toolbar_done).performClick()
        answer(note, started, pick)
        val shown = rows(note.findViewById(R.id.rv_note_activity), R.id.tv_location).single()
        assertEquals("12 Harbour Road, Kochi ", shown.text.toString())

        shown.performClick()
        val view = open(AddLocationActivity::class.java, shadowOf(note).nextStartedActivityForResult.intent)
        assertEquals("Location", view.findViewById<TextView>(R.id.base_toolbar_title).text.toString())
        assertEquals("12 Harbour Road, Kochi ", view.findViewById<TextView>(R.id.textViewAddressAddPlace).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.imageViewAddressAddPlace).visibility)
        assertEquals(listOf(LatLng(9.96, 76.24)), view.mMap!!.markers.map { it.options.position })
    }
}
