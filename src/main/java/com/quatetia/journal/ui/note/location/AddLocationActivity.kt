/*
 * Lets the user pick a place on a Google map and return it, or shows a place passed in read-only.
 * When both the "location" and "latlong" extras are non-empty, onCreate parses them and onMapReady
 * draws a fixed marker and circle. Otherwise the point comes from the device location, from a
 * place search, or from the map centre after each camera stop. Each of these sources writes
 * latitude, longitude and latLong and then calls setAddress, which geocodes the point and redraws
 * the overlays. onDoneClick geocodes latLong again and puts the address and coordinates into the
 * activity result.
 */
package com.quatetia.journal.ui.note.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.utils.listeners.AlertDialogListener
import com.quatetia.journal.utils.showToast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * OnMapReadyCallback delivers the map to onMapReady. AlertDialogListener sends the buttons of the
 * location-off alert to onPositiveClick and onNegativeClick.
 */
class AddLocationActivity : BaseActivity(), OnMapReadyCallback, AlertDialogListener {

    /**
     * Set only in onCreate, and only when both extras are present. It switches off the location
     * tracking, the search button and the camera-idle picking.
     */
    private var onlyView = false
    /**
     * Becomes true only in onPositiveClick and is never reset here. From then on, every onResume
     * repeats the GPS and permission check.
     */
    private var isSettingsOpen: Boolean = false
    private var locationManager: LocationManager? = null
    /**
     * Stays null until onMapReady runs. Each use goes through ?., so map calls made before that do
     * nothing.
     */
    var mMap: GoogleMap? = null
    /**
     * circle and marker are kept so that setAddress can remove the previous pair before drawing a
     * new one. The read-only drawing in onMapReady does not store what it adds.
     */
    private var circle: Circle? = null
    private var marker: Marker? = null
    /**
     * Each extra is read lazily from the launching intent the first time it is accessed. It is
     * null when there are no extras or no such key.
     */
    private val locationOld: String? by lazy {
        intent.extras?.getString("location")
    }
    private val latlongOld: String? by lazy {
        intent.extras?.getString("latlong")
    }

    override fun getLayout(): Int = R.layout.activity_add_location

    override fun setToolbarTitle(): String = getString(R.string.add_location)

    override fun isToolbarRequired(): Boolean = true
    /**
     * Every writer sets latitude and longitude first and then latLong. onDoneClick reads only
     * latLong, and the marker in setAddress is placed from latLong.
     */
    var latitude: Double? = null
    var longitude: Double? = null
    var latLong: LatLng? = null
    /**
     * Needs latitude and longitude set. Geocodes on IO and writes the first address line on Main.
     * It also redraws the 350 m circle and the marker at the current point.
     */
    fun setAddress() {
        // The default locale is used here, while onDoneClick uses Locale.US. The line shown on
        // screen can therefore differ in language from the one that is returned.
        val geoCoder = Geocoder(this, Locale.getDefault())
        // The lookup runs in lifecycleScope, so it is cancelled with the activity. Any exception
        // from the geocoder becomes an empty list, which leaves the address text as it was.
        val address = lifecycleScope.async(Dispatchers.IO) {
            try {
                geoCoder.getFromLocation(latitude!!, longitude!!, 1)
            } catch (e: Exception) {
                emptyList<Address>()
            }
        }
        // Only this coroutine waits for the geocode. The circle and marker below are drawn at
        // once, before the address text arrives.
        lifecycleScope.launch(Dispatchers.Main) {
            val addresses = address.await()
            if(!addresses.isNullOrEmpty()){
                if(addresses[0]!=null)
                    findViewById<AppCompatTextView>(R.id.textViewAddressAddPlace).setText(addresses[0].getAddressLine(0))
            }
        }
        circle?.remove()
        marker?.remove()
        // With two strokeColor calls, the later one is the one that takes effect, so the border
        // uses color_map_circle_border. The radius is in metres.
        circle =mMap?.addCircle(CircleOptions()
                .center(LatLng(latitude!!, longitude!!))
                .strokeColor(ContextCompat.getColor(this,R.color.beetRoot))
                .fillColor(ContextCompat.getColor(this,R.color.color_map_circle))
                .radius(350.0)
                .strokeWidth(1f)
                .strokeColor(ContextCompat.getColor(this,R.color.color_map_circle_border))
        )
        marker = mMap?.addMarker(
            (if (latLong != null) {
                MarkerOptions().position(
                    latLong!!
                ).title("")
            } else null)
        )
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("res","old "+locationOld+" "+latlongOld)
        // An existing location was passed in: show it read-only
        if (!locationOld.isNullOrEmpty() && !latlongOld.isNullOrEmpty()) {
            onlyView = true
            // The extra is expected in the "lat,long" form that onDoneClick writes. For example,
            // "12.5,77.25" gives latitude 12.5 and longitude 77.25. A value without a comma throws
            // IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
            latitude=latlongOld!!.split(",")[0].toDouble()
            longitude=latlongOld!!.split(",")[1].toDouble()
            latLong = LatLng(latitude!!,longitude!!)
            findViewById<AppCompatTextView>(R.id.base_toolbar_title).setText("Location")
            findViewById<AppCompatTextView>(R.id.textViewAddressAddPlace).setText(locationOld)
        }
        hideBottomNavigation()
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!onlyView) {
            // With GPS off, the alert asks the user to turn location on. The answer arrives in
            // onPositiveClick or onNegativeClick.
            if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                alert("", getString(R.string.turn_location), this)
            } else if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // With neither fine nor coarse permission, onCreate stops here. getLocation and
                // the search button listener are then skipped too, which leaves map panning as the
                // only way to pick a point.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                // The map is not ready yet, so these wait for it.
                mapFragment.getMapAsync { map ->
                    map.isMyLocationEnabled = true
                    // Each location fix moves the point there, zooms to 15 and redraws. When the
                    // animation stops, the camera-idle listener from onMapReady runs setAddress
                    // once more, using the camera target.
                    map.setOnMyLocationChangeListener { location ->
                        latitude = location.latitude
                        longitude = location.longitude
                        if (latitude != null && longitude != null) {
                            latLong = LatLng(latitude!!, longitude!!)
                            mMap?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        latitude!!,
                                        longitude!!
                                    ), 15f
                                )
                            )
                            setAddress()
                        }

                    }
                }
            }
            // This call also runs when GPS is off. Because getMapAsync delivers the map later,
            // mMap is usually still null here. getLocation then only stores the point, and
            // onMapReady centres on it.
            getLocation()
            findViewById<AppCompatImageView>(R.id.imageViewAddressAddPlace).setOnClickListener {
                // The search callback receives a place with lat and `long`. It makes that the
                // point, zooms to 15 and redraws, just like a location fix does.
                val bottomSheetDialogFragment = SearchPlaceBottomSheetFragment.getSearchPlaceBottomSheet {
                    latitude = it.lat
                    longitude = it.`long`
                    latLong = LatLng(latitude!!, longitude!!)
                    mMap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                latitude!!,
                                longitude!!
                            ), 15f
                        )
                    )
                    setAddress()

                }
                bottomSheetDialogFragment!!.show(supportFragmentManager, "SearchPlaceBottomSheetFragment")
            }
        } else {
            // In read-only mode the search icon is hidden and no location listeners are set up.
            findViewById<AppCompatImageView>(R.id.imageViewAddressAddPlace).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // This repeats the onCreate check after the user has come back from the location settings.
        // The alert is shown again if GPS is still off.
        if (isSettingsOpen) {
            if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                alert("", getString(R.string.turn_location), this)

            } else if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                // Unlike onCreate, this uses mMap directly, so nothing is enabled if the map is
                // not ready yet. The zoom here is 16, and the address is redrawn only through the
                // camera-idle listener.
                mMap?.isMyLocationEnabled = true
                mMap?.setOnMyLocationChangeListener { location ->
                    latitude = location.latitude
                    longitude = location.longitude
                    if (latitude != null && longitude != null) {
                        latLong = LatLng(latitude!!, longitude!!)
                    }
                    val ll = LatLng(location.latitude, location.longitude)
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 16f))
                }
            }
        }

    }

    /**
     * This does nothing below API 23. It needs only coarse permission and reads the network
     * provider's last known fix, which can be null when the device has no recent fix; that case
     * shows the unable_to_get_location toast.
     */
    private fun getLocation() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val location = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                location?.let {
                    latitude = it.latitude
                    longitude = it.longitude
                    if (latitude != null && longitude != null) {
                        latLong = LatLng(latitude!!, longitude!!)
                        // The camera move and the redraw happen only once the map exists.
                        // Otherwise onMapReady uses the stored point.
                        if (mMap != null) {
                            mMap?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        latitude!!,
                                        longitude!!
                                    ), 15f
                                )
                            )
                            setAddress()
                        }
                    } else {
                        showToast("location not available")
                    }
                } ?: showToast(getString(R.string.unable_to_get_location))
            } else {
                showToast("No location permission granted")
            }
        }
    }

    override fun onPositiveClick() {
        isSettingsOpen = true
        // Request code 170 opens the system location settings. The return is handled in onResume
        // through isSettingsOpen.
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 170)
    }

    override fun onNegativeClick() {
        // Declining to turn location on leaves the screen.
        onBackPressed()
    }

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap
        googleMap.uiSettings.isTiltGesturesEnabled = true
        mMap?.uiSettings?.isMapToolbarEnabled = true
        mMap?.uiSettings?.isZoomGesturesEnabled = true
            // Read-only mode relies on onCreate having parsed latitude and longitude. Without
            // that, the !! calls here throw.
            if (onlyView){
                mMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            latitude!!,
                            longitude!!
                        ), 15f
                    )
                )
                mMap?.addCircle(CircleOptions()
                    .center(LatLng(latitude!!, longitude!!))
                    .strokeColor(ContextCompat.getColor(this,R.color.beetRoot))
                    .strokeColor(ContextCompat.getColor(this,R.color.color_map_circle_border))
                    .fillColor(ContextCompat.getColor(this,R.color.color_map_circle))
                    .radius(350.0)
                    .strokeWidth(1f)
                )
                mMap?.addMarker(
                    (if (latLong != null) {
                        MarkerOptions().position(
                            latLong!!
                        ).title("")
                    } else null)
                )
            } else{
                // In edit mode the map centres on any point found before the map was ready, for
                // example by getLocation.
                if (latitude != null && longitude != null) {
                    latLong = LatLng(latitude!!, longitude!!)
                    mMap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                latitude!!,
                                longitude!!
                            ), 15f
                        )
                    )
                    setAddress()
                }
                // After every pan or animation the map centre becomes the chosen point. So once
                // the camera has moved, the result returned is the centre of the map.
                mMap?.setOnCameraIdleListener {
                    latitude = mMap?.cameraPosition?.target?.latitude
                    longitude = mMap?.cameraPosition?.target?.longitude
                    latLong = LatLng(latitude!!, longitude!!)
                    setAddress()
                }
                try {
                    // themeType "light" or "dark" picks a raw map style, and any other value keeps
                    // the default style. A missing resource is only logged.
                    when (themeType) {
                        "light" -> googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                this,
                                R.raw.json_stardard
                            )
                        )
                        "dark" -> googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                this,
                                R.raw.json
                            )
                        )
                    }
                } catch (e: Resources.NotFoundException) {
                    Timber.d("Can't find style. Error: $e")
                }
            }
    }

    /**
     * Geocodes with Locale.US on IO, off the main thread. On success the result holds "lat", the
     * address line plus a trailing space, and "latLong", the "lat,long" string. With no point, an
     * empty geocoder result (get(0) throws) or any other exception, no result is set.
     * super.onDoneClick runs in every case, after the lookup.
     */
    override fun onDoneClick() {
        val intent = Intent()
        val geocoder = Geocoder(this, Locale.US)
        lifecycleScope.launch(Dispatchers.Main) {
            if (latLong != null) {
                try {
                    val addresses: List<Address>? = withContext(Dispatchers.IO) {
                        geocoder.getFromLocation(latLong!!.latitude, latLong!!.longitude, 1)
                    }

                    // If getFromLocation returns null, full stays null, and the nullable plus
                    // turns it into the text "null ", which is still put into the result.
                    var full =
                        addresses?.get(0)?.getAddressLine(0)
                    full += " "
                    Timber.d("full$full")
                    intent.putExtra("lat", full)
                    // This is the same "lat,long" form that onCreate splits on the comma.
                    intent.putExtra("latLong", "${latLong?.latitude},${latLong?.longitude}")
                    setResult(Activity.RESULT_OK, intent)

                } catch (e: Exception) {
                    showToast("Can't find this location")
                    e.printStackTrace()
                }

            }
            // This runs inside the coroutine after the lookup, so any result set above is already
            // in place when it is called.
            super.onDoneClick()
        }
    }

    companion object {
        const val EXTRA_OLD_LOCATION = "old_location"
    }
}
