// Stand-in for Google Maps' model classes (play-services-maps is not served): plain values and the
// circles and markers a GoogleMap stand-in keeps until they are removed.
package com.google.android.gms.maps.model

import android.content.Context
import com.google.android.gms.maps.GoogleMap

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

class CircleOptions {
    var center: LatLng? = null
    var radius = 0.0
    var strokeWidth = 10f
    var strokeColor = 0
    var fillColor = 0

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun fillColor(color: Int) = apply { fillColor = color }
}

class Circle(private val map: GoogleMap, val options: CircleOptions) {
    fun remove() {
        map.circles.remove(this)
    }
}

class MarkerOptions {
    var position: LatLng? = null
    var title: String? = null

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
}

class Marker(private val map: GoogleMap, val options: MarkerOptions) {
    fun remove() {
        map.markers.remove(this)
    }
}

class MapStyleOptions(val json: String) {
    companion object {
        /** Throws Resources.NotFoundException when the raw resource is missing. */
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
