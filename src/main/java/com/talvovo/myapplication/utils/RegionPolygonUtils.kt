package com.talvovo.myapplication.utils

import com.google.firebase.firestore.GeoPoint

/**
 * Point-in-polygon test for a region drawn as GeoPoints.
 */
object RegionPolygonUtils {

    /**
     * Ray casting on latitude/longitude: a point is inside when a ray from it crosses the
     * polygon's edges an odd number of times. geodesic edges are treated as straight lines too.
     * A null point or a null or empty polygon gives false.
     */
    fun containsLocation(point: GeoPoint?, polygon: List<GeoPoint>?, geodesic: Boolean): Boolean {
        if (point == null || polygon.isNullOrEmpty()) return false
        val lat = point.latitude
        val lng = point.longitude
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            if ((a.longitude > lng) != (b.longitude > lng) &&
                lat < (b.latitude - a.latitude) * (lng - a.longitude) / (b.longitude - a.longitude) + a.latitude
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
