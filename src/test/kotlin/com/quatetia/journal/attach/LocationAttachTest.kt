/*
 * Replaces Geocoder with PlacesGeocoder, a Robolectric shadow that answers from two fixed
 * addresses, and drives AddLocationActivity and its place-search sheet, either alone or from a
 * note. The shadow's companion fields are shared between the test thread and the threads that call
 * the geocoder. Tests set offline and slow to make searches fail or answer late, and read asked
 * and askedOnMain to see what was searched and where reverse lookups ran. online() puts these
 * switches back after each test, since the companion outlives it.
 */
package com.quatetia.journal.attach

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.quatetia.journal.R
import com.quatetia.journal.ui.buyPremium.BuyPremiumActivity
import com.quatetia.journal.ui.note.location.AddLocationActivity
import com.quatetia.journal.ui.note.location.SearchPlaceBottomSheetFragment
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A geocoder that knows two places (Robolectric has no geocoding service). Offline, it fails as
 * the platform's does; the slow query answers half a second late.
 */
@Implements(Geocoder::class)
class PlacesGeocoder {
    /**
     * An offline call throws before asked is recorded. Otherwise the query is kept in asked,
     * sleeps 500 ms if it equals slow, and matches by case-insensitive substring of the address
     * line, so "harbour" gives only Kochi while "h" gives both places.
     */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> {
        if (offline) throw IOException("no network")
        asked = locationName
        if (locationName == slow) Thread.sleep(500)
        return places.filter { it.getAddressLine(0).contains(locationName, ignoreCase = true) }.take(maxResults)
    }

    /**
     * Orders places by the summed difference in degrees: at 9.96, 76.24, Kochi scores 0 and Ooty
     * 1.45 + 0.45 = 1.9. A call made on the main looper sets askedOnMain.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        if (Looper.myLooper() == Looper.getMainLooper()) askedOnMain = true
        return places.sortedBy { abs(it.latitude - latitude) + abs(it.longitude - longitude) }.take(maxResults)
    }

    companion object {
        @Volatile var offline = false
        @Volatile var slow = ""
        @Volatile var asked = ""
        @Volatile var askedOnMain = false
        private val places = listOf(place("12 Harbour Road, Kochi", 9.96, 76.24), place("3 Hill Street, Ooty", 11.41, 76.69))

        private fun place(line: String, lat: Double, long: Double) =
            Address(Locale.US).apply { setAddressLine(0, line); latitude = lat; longitude = long }
    }
}

@Config(shadows = [PlacesGeocoder::class])
class LocationAttachTest : AttachTest() {
    @After
    fun online() {
        PlacesGeocoder.offline = false
        PlacesGeocoder.slow = ""
        PlacesGeocoder.askedOnMain = false
    }

    /** The picker with GPS on and location allowed, and the search sheet it shows. */
    private fun picker() = Robolectric.buildActivity(AddLocationActivity::class.java, Intent(app, AddLocationActivity::class.java)).also {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // picker returns the controller rather than the activity, so a test can recreate the
        // screen; permissions and the GPS provider are set before setup runs the screen's
        // creation.
        it.setup()
        idle()
    }

    private fun searchSheet(pick: AddLocationActivity): SearchPlaceBottomSheetFragment {
        pick.findViewById<View>(R.id.imageViewAddressAddPlace).performClick()
        idle()
        // The sheet is looked up by its tag, and the cast throws if the tap did not add it.
        return pick.supportFragmentManager.findFragmentByTag("SearchPlaceBottomSheetFragment") as SearchPlaceBottomSheetFragment
    }

    private fun places(sheet: SearchPlaceBottomSheetFragment) = texts(sheet.recyclerViewSearchPlaces, R.id.textViewAddressSearchPlace)

    @Test
    fun `locations wait behind premium on the note`() {
        val started = fromSheet(openNote(), R.id.img_location)!!
        assertEquals(BuyPremiumActivity::class.java.name, started.intent.component!!.className)
    }

    @Test
    fun `a searched place becomes the note's location row, which reopens it read-only`() {
        paid()
        // The provider is enabled here because this picker is opened from the note's intent, not
        // through picker().
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val note = openNote()
        val started = fromSheet(note, R.id.img_location)!!
        assertEquals(170, started.requestCode)
        val pick = open(AddLocationActivity::class.java, started.intent)
        assertTrue(pick.mMap!!.isMyLocationEnabled)
        val sheet = searchSheet(pick)
        sheet.editTextSearchPlace.setText("harbour")
        // The search answers in the background, so the test polls until the sheet lists only the
        // Kochi address; the click then goes to the text's parent, the row view.
        waitFor { places(sheet) == listOf("12 Harbour Road, Kochi") }
        (row(sheet.recyclerViewSearchPlaces, R.id.textViewAddressSearchPlace, "12 Harbour Road, Kochi").parent as View).performClick()
        val address = pick.findViewById<TextView>(R.id.textViewAddressAddPlace)
        waitFor { address.text.toString() == "12 Harbour Road, Kochi" }
        assertEquals(LatLng(9.96, 76.24), pick.mMap!!.cameraPosition.target)
        pick.findViewById<View>(R.id.base_toolbar_done).performClick()
        // Done finishes the screen later, so the test waits for it; askedOnMain must still be
        // false, meaning no reverse lookup ran on the main looper.
        waitFor { pick.isFinishing }
        assertFalse(PlacesGeocoder.askedOnMain)
        answer(note, started, pick)
        val shown = rows(note.findViewById(R.id.rv_note_activity), R.id.tv_location).single()
        assertEquals("12 Harbour Road, Kochi ", shown.text.toString())

        // Tapping the note's location row reopens the picker with the saved place: titled
        // Location, with the search button hidden and one marker at Kochi.
        shown.performClick()
        val view = open(AddLocationActivity::class.java, shadowOf(note).nextStartedActivityForResult.intent)
        assertEquals("Location", view.findViewById<TextView>(R.id.base_toolbar_title).text.toString())
        assertEquals("12 Harbour Road, Kochi ", view.findViewById<TextView>(R.id.textViewAddressAddPlace).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.imageViewAddressAddPlace).visibility)
        assertEquals(listOf(LatLng(9.96, 76.24)), view.mMap!!.markers.map { it.options.position })
    }

    @Test
    fun `a search without network finds nothing`() {
        val sheet = searchSheet(picker().get())
        sheet.editTextSearchPlace.setText("harbour")
        // The first search shows the sheet works; once offline, the geocoder throws, and the list
        // is expected to empty rather than keep harbour's place.
        waitFor { places(sheet).size == 1 }
        PlacesGeocoder.offline = true
        sheet.editTextSearchPlace.setText("hill")
        waitFor { places(sheet).isEmpty() }
    }

    @Test
    fun `an earlier search that answers late leaves the later one's places`() {
        PlacesGeocoder.slow = "h"
        val sheet = searchSheet(picker().get())
        sheet.editTextSearchPlace.setText("h")
        // Waiting until asked is "h" makes sure the slow search has started before the second one
        // begins. Because it sleeps 500 ms, the later "harbour" search answers first. After 600 ms
        // the "h" search, which would list both places, has finished, and its late answer must not
        // replace the one-place list.
        waitFor { PlacesGeocoder.asked == "h" }
        sheet.editTextSearchPlace.setText("harbour")
        waitFor { places(sheet) == listOf("12 Harbour Road, Kochi") }
        Thread.sleep(600)
        idle()
        assertEquals(listOf("12 Harbour Road, Kochi"), places(sheet))
    }

    @Test
    fun `a search sheet rebuilt with its screen closes`() {
        val pick = picker()
        searchSheet(pick.get())
        // After recreation, the fragment manager must hold no sheet under that tag.
        pick.recreate()
        idle()
        assertNull(pick.get().supportFragmentManager.findFragmentByTag("SearchPlaceBottomSheetFragment"))
    }
}
