/*
 * Holds a named route of at least two points. Its length is summed once, at construction, from the
 * haversine distance of each consecutive pair. Its latitude/longitude extent can be turned into a
 * rectangle polygon widened by a margin given in meters.
 */
package com.solvator.app.ui.map

import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class GpxRoute(
    val name: String,
    val points: List<GpxPoint>,
) {
    init {
        // Runs before distanceMeters is initialised, because init blocks and property initialisers
        // run in declaration order.
        require(points.size >= 2) { "A GPX route needs at least two points." }
    }

    /**
     * Computed once: three points give two segments, and their lengths are added.
     */
    val distanceMeters: Double = points.zipWithNext().sumOf { (start, end) ->
        start.distanceTo(end)
    }

    /** Bounding box of the route, padded by [marginMeters] on every side, as a closed polygon. */
    fun offlineRegionGeometry(marginMeters: Double = 2_000.0): Polygon {
        val south = points.minOf { it.latitude }
        val north = points.maxOf { it.latitude }
        val west = points.minOf { it.longitude }
        val east = points.maxOf { it.longitude }
        // Roughly 111,320 m per degree; longitude degrees shrink with the cosine of the latitude.
        val latitudeMargin = marginMeters / METERS_PER_DEGREE
        val midLatitude = (south + north) / 2.0
        // The divisor is kept at least 0.01, so a mid-latitude at a pole, where the cosine is near
        // zero, still gives a finite margin. At 60 degrees the cosine is 0.5, so the longitude
        // margin is twice the latitude margin.
        val longitudeMargin = marginMeters / (
            METERS_PER_DEGREE * cos(Math.toRadians(midLatitude))
        ).coerceAtLeast(0.01)

        val paddedSouth = south - latitudeMargin
        val paddedNorth = north + latitudeMargin
        val paddedWest = west - longitudeMargin
        val paddedEast = east + longitudeMargin

        // The ring repeats its first corner at the end, as GeoJSON requires of a closed polygon
        // ring.
        return Polygon.fromLngLats(
            listOf(
                listOf(
                    Point.fromLngLat(paddedWest, paddedSouth),
                    Point.fromLngLat(paddedEast, paddedSouth),
                    Point.fromLngLat(paddedEast, paddedNorth),
                    Point.fromLngLat(paddedWest, paddedNorth),
                    Point.fromLngLat(paddedWest, paddedSouth),
                ),
            ),
        )
    }
}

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
    // Central angle times the Earth's radius. For two points one degree of latitude apart on a
    // meridian, the haversine is about 7.615e-5 and the angle about 0.017453 rad, giving roughly
    // 111,195 m.
    return earthRadiusMeters * 2.0 * atan2(sqrt(haversine), sqrt(1.0 - haversine))
}
