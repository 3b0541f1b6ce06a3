/*
 * Plain JUnit tests, with no Android runner, of the pure route logic: GpxParser input rules,
 * GpxRoute distance and offline region box, RouteMatcher turn detection and matching beyond the
 * route ends, and RouteGuidanceTracker's status counts and time estimate. Metres are converted at
 * 111,320 m per degree, which holds for longitude too on the equator, where these routes lie.
 */
package com.solvator.app.route

import com.solvator.app.ui.map.Direction
import com.solvator.app.ui.map.GpxParser
import com.solvator.app.ui.map.GpxPoint
import com.solvator.app.ui.map.GpxRoute
import com.solvator.app.ui.map.RouteGuidanceStatus.LOW_ACCURACY
import com.solvator.app.ui.map.RouteGuidanceStatus.OFF_ROUTE
import com.solvator.app.ui.map.RouteGuidanceStatus.ON_ROUTE
import com.solvator.app.ui.map.RouteGuidanceTracker
import com.solvator.app.ui.map.RouteMatcher
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.xml.sax.SAXException

class RouteRulesTest {
    private fun parse(gpx: String) = GpxParser().parse(gpx.byteInputStream())

    /**
     * A 0.01° leg north from the origin, then another 0.01° leg turned by degrees from north,
     * positive toward the east, so bend(90.0) ends at 0.01,0.01.
     */
    private fun bend(degrees: Double) = Math.toRadians(degrees)
        .let { route(0.0, 0.0, 0.01, 0.0, 0.01 + 0.01 * cos(it), 0.01 * sin(it)) }

    /**
     * Matches the point onto the route and asks for the next direction change ahead of that match,
     * which is null when there is none.
     */
    private fun turn(route: GpxRoute, lat: Double, lon: Double) =
        RouteMatcher(route).let { it.nextDirectionChange(it.match(GpxPoint(lat, lon))) }

    /** Straight north, about 11 km; [at] is a point [along] metres up it and [east] metres off it. */
    private val north = route(0.0, 0.0, 0.1, 0.0)

    private fun at(along: Double, east: Double = 0.0) = GpxPoint(along / 111_320, east / 111_320)

    @Test
    fun gpxParser() {
        val track = parse(
            "<gpx><rte><name>R</name><rtept lat='1' lon='1'/><rtept lat='2' lon='2'/></rte><trk><name>T</name>" +
                "<trkseg><rtept lat='9' lon='9'/><trkpt lat='3' lon='3'/><trkpt lat='x' lon='4'/><trkpt lat='5'/>" +
                "<trkpt lat='6' lon='6'/></trkseg></trk></gpx>",
        )
        // The track wins over the route. The rtept inside trkseg, the trkpt with an unreadable lat
        // and the one with no lon are all skipped.
        assertEquals(GpxRoute("T", listOf(GpxPoint(3.0, 3.0), GpxPoint(6.0, 6.0))), track)
        val routeOnly = parse("<gpx><rte><name> </name><rtept lat='1' lon='1'/><rtept lat='2' lon='2'/></rte></gpx>")
        // A blank name falls back to the default route name.
        assertEquals(GpxRoute("저장된 GPX 경로", listOf(GpxPoint(1.0, 1.0), GpxPoint(2.0, 2.0))), routeOnly)
        assertThrows(IllegalArgumentException::class.java) { parse("<gpx><wpt lat='1' lon='1'/></gpx>") }
        // A DOCTYPE declaration is rejected by the XML parser.
        assertThrows(SAXException::class.java) {
            parse("<!DOCTYPE gpx><gpx><trk><trkpt lat='1' lon='1'/><trkpt lat='2' lon='2'/></trk></gpx>")
        }
    }

    @Test
    fun gpxRoute() {
        assertThrows(IllegalArgumentException::class.java) { route(1.0, 1.0) }
        val route = route(0.0, 0.0, 0.001, 0.0)
        // 0.001° of latitude on a 6,371 km sphere is 6,371,000 × π / 180 × 0.001 ≈ 111.195 m.
        assertEquals(111.195, route.distanceMeters, 0.001)
        // A closed ring of five positions whose first and third corners are the route's bounds,
        // widened on each side by 2 km at 111,320 m per degree.
        val ring = route.offlineRegionGeometry().coordinates()[0]
        val margin = 2_000 / 111_320.0
        assertEquals(5, ring.size)
        assertEquals(ring[0], ring[4])
        val corners = listOf(ring[0].latitude(), ring[0].longitude(), ring[2].latitude(), ring[2].longitude())
        listOf(-margin, -margin, 0.001 + margin, margin).zip(corners).forEach { assertEquals(it.first, it.second, 1e-9) }
    }

    @Test
    fun routeMatcher() {
        // A 34° bend is not a turn but a 36° bend is, so the threshold lies between them. The left
        // turn's distance is the first leg, 0.01 × 111,320 = 1,113.2 m.
        assertNull(turn(bend(34.0), 0.0, 0.0))
        assertEquals(Direction.RIGHT, turn(bend(36.0), 0.0, 0.0)?.direction)
        val left = turn(bend(-36.0), 0.0, 0.0)!!
        assertEquals(Direction.LEFT, left.direction)
        assertEquals(1113.2, left.distanceMeters, 0.01)
        // This point is past the bend, 0.001° north of the second leg: segment 1, 111.32 m off the
        // route, and no turn left ahead.
        assertNull(turn(bend(90.0), 0.011, 0.005))
        val route = bend(90.0)
        val matcher = RouteMatcher(route)
        with(matcher.match(GpxPoint(0.011, 0.005))) {
            assertEquals(1, segmentIndex)
            assertEquals(111.32, distanceToRouteMeters, 0.01)
        }
        with(matcher.match(GpxPoint(-0.01, 0.0))) {
            // Before the start and beyond the end the result is clamped: progress 0 with the full
            // distance left, then progress 1 with nothing left.
            assertEquals(0f, progress)
            assertEquals(route.distanceMeters, remainingDistanceMeters, 0.0)
        }
        with(matcher.match(GpxPoint(0.01, 0.03))) {
            assertEquals(1f, progress)
            assertEquals(0.0, remainingDistanceMeters, 0.0)
        }
    }

    @Test
    fun trackerNeedsThreeSamplesEachWayAndLowAccuracyLeavesTheCount() {
        val tracker = RouteGuidanceTracker(RouteMatcher(north))
        fun status(east: Double, accuracy: Float = 5f) = tracker.update(at(100.0, east), accuracy, 0).status
        // Off route needs three off samples in a row. The on sample at index 2 resets the count,
        // and the 60 m accuracy sample reports LOW_ACCURACY without resetting it, so the seventh
        // sample is the third off one.
        val away = listOf(status(100.0), status(100.0), status(0.0), status(100.0), status(100.0), status(100.0, 60f), status(100.0))
        assertEquals(listOf(ON_ROUTE, ON_ROUTE, ON_ROUTE, ON_ROUTE, ON_ROUTE, LOW_ACCURACY, OFF_ROUTE), away)
        // Coming back works the same way. A sample 30 m east still counts as off and resets the
        // return count.
        val back = listOf(status(0.0), status(0.0), status(30.0), status(0.0), status(0.0), status(0.0, 60f), status(0.0))
        assertEquals(listOf(OFF_ROUTE, OFF_ROUTE, OFF_ROUTE, OFF_ROUTE, OFF_ROUTE, LOW_ACCURACY, ON_ROUTE), back)
    }

    @Test
    fun etaNeedsAMinuteAnd100mWithinTenMinutesAtWalkingSpeed() {
        // Two fixes the given seconds apart, timestamps in milliseconds, the first at the route
        // start.
        fun eta(seconds: Long, along: Double) = RouteGuidanceTracker(RouteMatcher(north)).run {
            update(at(0.0), 5f, 0)
            update(at(along), 5f, seconds * 1000).estimatedRemainingSeconds
        }
        // 120 m in 60 s is 2 m/s, so the estimate is the remaining distance divided by 2.
        assertEquals((north.distanceMeters - 120) / 2, eta(60, 120.0)!!.toDouble(), 1.0)
        assertNotNull(eta(600, 1000.0))
        // There is no estimate for 59 s, for only 99 m, for 240 m in a minute, for 110 m in five
        // minutes, or for samples 660 s apart.
        assertEquals(List(5) { null }, listOf(eta(59, 118.0), eta(60, 99.0), eta(60, 240.0), eta(300, 110.0), eta(660, 1000.0)))
    }
}
