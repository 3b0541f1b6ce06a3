/*
 * Snaps GPS fixes onto a GPX polyline and finds the next sharp turn ahead. Points go onto a flat
 * metre grid scaled at the route's mean latitude, and each consecutive pair becomes a segment.
 * match keeps the segment whose nearest point is closest and sums earlier segment lengths for the
 * distance along. nextDirectionChange walks the vertices ahead of that match, comparing bearings
 * of the legs on either side.
 */
package com.solvator.app.ui.map

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal const val METERS_PER_DEGREE = 111_320.0

internal const val DIRECTION_CHANGE_DEGREES = 35.0

class RouteMatcher(private val route: GpxRoute) {
    private val referenceLatitude = route.points.map(GpxPoint::latitude).average()
    /**
     * A degree of longitude shrinks with cos(latitude); at 60° it is about 55,660 m.
     */
    private val longitudeScale = METERS_PER_DEGREE * cos(Math.toRadians(referenceLatitude))
    private val segments = route.points.zipWithNext().mapIndexed { index, (start, end) ->
        RouteSegment(index, start, end)
    }

    /**
     * Linear scan: only a strictly smaller distance replaces best, so ties keep the earlier
     * segment. A route with fewer than two points has no segments, and requireNotNull throws.
     */
    fun match(location: GpxPoint): RouteMatch {
        val point = location.toMeters()
        var traversed = 0.0
        var best: SegmentProjection? = null
        for (segment in segments) {
            val projection = segment.project(point, traversed)
            if (best == null || projection.distanceMeters < best.distanceMeters) best = projection
            traversed += segment.lengthMeters
        }
        val selected = requireNotNull(best)
        return RouteMatch(
            segmentIndex = selected.segmentIndex,
            distanceToRouteMeters = selected.distanceMeters,
            distanceAlongRouteMeters = selected.distanceAlongMeters,
            progress = (selected.distanceAlongMeters / route.distanceMeters).toFloat().coerceIn(0f, 1f),
            remainingDistanceMeters = (route.distanceMeters - selected.distanceAlongMeters).coerceAtLeast(0.0),
        )
    }

    /**
     * After adding segment index, routeDistance is the distance from the fix to vertex index+1.
     * Segments behind the match and the last segment, which has no outgoing leg, are skipped. The
     * first bend of at least 35° is returned.
     */
    fun nextDirectionChange(match: RouteMatch): DirectionChange? {
        var routeDistance = -match.distanceAlongRouteMeters
        segments.forEachIndexed { index, segment ->
            routeDistance += segment.lengthMeters
            if (index < match.segmentIndex || index >= segments.lastIndex) return@forEachIndexed
            val incoming = bearing(route.points[index], route.points[index + 1])
            val outgoing = bearing(route.points[index + 1], route.points[index + 2])
            // For example, incoming 170° and outgoing −170° gives −340, normalized to 20, a right
            // bend too small to report.
            val delta = normalizedBearing(outgoing - incoming)
            if (abs(delta) >= DIRECTION_CHANGE_DEGREES) {
                return DirectionChange(
                    distanceMeters = routeDistance.coerceAtLeast(0.0),
                    direction = if (delta < 0) Direction.LEFT else Direction.RIGHT,
                )
            }
        }
        return null
    }

    /**
     * Initial great-circle bearing in degrees between −180 and 180, clockwise from north.
     */
    private fun bearing(from: GpxPoint, to: GpxPoint): Double {
        val fromLatitude = Math.toRadians(from.latitude)
        val toLatitude = Math.toRadians(to.latitude)
        val longitudeDelta = Math.toRadians(to.longitude - from.longitude)
        val y = sin(longitudeDelta) * cos(toLatitude)
        val x = cos(fromLatitude) * sin(toLatitude) - sin(fromLatitude) * cos(toLatitude) * cos(longitudeDelta)
        return Math.toDegrees(atan2(y, x))
    }

    // Maps an angle difference into [-180, 180)
    private fun normalizedBearing(value: Double): Double = (value + 540) % 360 - 180

    private fun GpxPoint.toMeters() = MeterPoint(x = longitude * longitudeScale, y = latitude * METERS_PER_DEGREE)

    private inner class RouteSegment(
        val index: Int,
        start: GpxPoint,
        end: GpxPoint,
    ) {
        private val startMeters = start.toMeters()
        private val endMeters = end.toMeters()
        private val deltaX = endMeters.x - startMeters.x
        private val deltaY = endMeters.y - startMeters.y
        val lengthMeters = sqrt(deltaX * deltaX + deltaY * deltaY)

        // Clamping the fraction pins points beyond either end to that endpoint, and a zero-length
        // segment projects onto its start.
        fun project(location: MeterPoint, traversedBeforeMeters: Double): SegmentProjection {
            val squaredLength = lengthMeters * lengthMeters
            val fraction = if (squaredLength == 0.0) {
                0.0
            } else {
                (((location.x - startMeters.x) * deltaX + (location.y - startMeters.y) * deltaY) / squaredLength)
                    .coerceIn(0.0, 1.0)
            }
            val nearestX = startMeters.x + deltaX * fraction
            val nearestY = startMeters.y + deltaY * fraction
            val distance = sqrt(
                (location.x - nearestX) * (location.x - nearestX) +
                    (location.y - nearestY) * (location.y - nearestY),
            )
            return SegmentProjection(
                segmentIndex = index,
                distanceMeters = distance,
                distanceAlongMeters = traversedBeforeMeters + lengthMeters * fraction,
            )
        }
    }
}
