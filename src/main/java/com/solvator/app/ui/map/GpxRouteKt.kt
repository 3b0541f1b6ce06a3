@file:JvmName("GpxRouteKt")

package com.solvator.app.ui.map

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in meters (haversine formula). */
internal fun GpxPoint.distanceTo(other: GpxPoint): Double {
    val earthRadiusMeters = 6_371_000.0
    val deltaLatitude = Math.toRadians(other.latitude - latitude)
    val deltaLongitude = Math.toRadians(other.longitude - longitude)
    val startLatitude = Math.toRadians(latitude)
    val endLatitude = Math.toRadians(other.latitude)
    val haversine =
        sin(deltaLatitude / 2.0) * sin(deltaLatitude / 2.0) +
            cos(startLatitude) * cos(endLatitude) *
            sin(deltaLongitude / 2.0) * sin(deltaLongitude / 2.0)
    // For two points 0.001 degrees of latitude apart, this gives about 111 m.
    return earthRadiusMeters * 2.0 * atan2(sqrt(haversine), sqrt(1.0 - haversine))
}
