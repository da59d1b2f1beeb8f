// Stand-in for Google Maps' GoogleMap, UiSettings and CameraUpdateFactory (play-services-maps is not
// served). Nothing is drawn: the map keeps its camera, circles, markers, style and listeners, and an
// animated camera move ends with the camera-idle callback on the main thread.
package com.google.android.gms.maps

import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONArray

class GoogleMap {
    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMyLocationChangeListener {
        fun onMyLocationChange(location: Location)
    }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var isMyLocationEnabled = false
    private var mapStyle: MapStyleOptions? = null
    val circles = ArrayList<Circle>()
    val markers = ArrayList<Marker>()
    private var onCameraIdleListener: OnCameraIdleListener? = null
    private var onMyLocationChangeListener: OnMyLocationChangeListener? = null

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        onCameraIdleListener = listener
    }

    fun setOnMyLocationChangeListener(listener: OnMyLocationChangeListener?) {
        onMyLocationChangeListener = listener
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom)
        Handler(Looper.getMainLooper()).post { onCameraIdleListener?.onCameraIdle() }
    }

    /** Keeps the style when it is a JSON array of style rules, as a map style file is. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style != null && runCatching { JSONArray(style.json) }.isFailure) return false
        mapStyle = style
        return true
    }

    fun addCircle(options: CircleOptions): Circle = Circle(this, options).also { circles.add(it) }

    fun addMarker(options: MarkerOptions?): Marker? =
        options?.let { Marker(this, it) }?.also { markers.add(it) }
}

class UiSettings {
    var isTiltGesturesEnabled = true
    var isMapToolbarEnabled = true
    var isZoomGesturesEnabled = true
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
