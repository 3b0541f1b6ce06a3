/*
 * Turns each GPS fix into a RouteGuidance by matching it to the route, debouncing on-route and
 * off-route changes, and estimating arrival from recent progress. Status, both streak counters and
 * the progress window persist between calls, so update must be fed fixes in time order on one
 * instance. A fix worse than LOW_ACCURACY_METERS returns early and leaves all of that state
 * untouched.
 */
package com.solvator.app.ui.map

import kotlin.math.max

class RouteGuidanceTracker(private val matcher: RouteMatcher) {
    private var status = RouteGuidanceStatus.ON_ROUTE
    private var deviationSamples = 0
    private var returnSamples = 0
    private val samples = ArrayDeque<Pair<Long, Double>>()

    fun update(
        point: GpxPoint,
        accuracyMeters: Float,
        elapsedMillis: Long = System.nanoTime() / 1_000_000,
    ): RouteGuidance {
        val match = matcher.match(point)
        // Distance to the route minus the GPS uncertainty allowance
        val corrected = (match.distanceToRouteMeters - max(accuracyMeters * 0.5, ALLOWANCE_METERS))
            .coerceAtLeast(0.0)
        if (accuracyMeters > LOW_ACCURACY_METERS) {
            return RouteGuidance(
                match = match,
                status = RouteGuidanceStatus.LOW_ACCURACY,
                accuracyMeters = accuracyMeters,
                correctedDistanceMeters = corrected,
                nextDirectionChange = matcher.nextDirectionChange(match),
                estimatedRemainingSeconds = null,
            )
        }

        // REQUIRED_SAMPLES consecutive fixes past a threshold flip the status, and any fix on the
        // other side resets the streak. For example, 40 m off with 20 m accuracy gives 40 −
        // max(10, 5) = 30, which is not above 30, so the deviation count resets.
        if (status == RouteGuidanceStatus.OFF_ROUTE) {
            returnSamples = if (corrected <= RETURN_THRESHOLD_METERS) returnSamples + 1 else 0
            if (returnSamples >= REQUIRED_SAMPLES) {
                status = RouteGuidanceStatus.ON_ROUTE
                returnSamples = 0
            }
        } else {
            deviationSamples = if (corrected > DEVIATION_THRESHOLD_METERS) deviationSamples + 1 else 0
            if (deviationSamples >= REQUIRED_SAMPLES) {
                status = RouteGuidanceStatus.OFF_ROUTE
                deviationSamples = 0
            }
        }

        // Progress is sampled only while on route, so off-route wandering does not feed the speed
        // estimate.
        if (status == RouteGuidanceStatus.ON_ROUTE) {
            samples.addLast(elapsedMillis to match.distanceAlongRouteMeters)
        }
        // Keep only the last ten minutes of progress samples
        while (samples.size > 1 && elapsedMillis - samples.first().first > 10 * 60_000L) samples.removeFirst()
        val first = samples.firstOrNull()
        val forwardMeters = first?.let { match.distanceAlongRouteMeters - it.second } ?: 0.0
        val duration = first?.let { elapsedMillis - it.first } ?: 0L
        // Speed needs at least one minute and 100 m of forward progress. For example, 600 m over
        // 300 s gives 2 m/s.
        val speed = if (duration >= 60_000L && forwardMeters >= 100.0) {
            forwardMeters / (duration / 1_000.0)
        } else {
            0.0
        }
        // Speeds outside 0.4–3.5 m/s give no estimate. At 2 m/s with 1,200 m left, the estimate is
        // 600 s.
        val eta = speed.takeIf { it in 0.4..3.5 }?.let { (match.remainingDistanceMeters / it).toLong() }

        return RouteGuidance(
            match = match,
            status = status,
            accuracyMeters = accuracyMeters,
            correctedDistanceMeters = corrected,
            nextDirectionChange = matcher.nextDirectionChange(match),
            estimatedRemainingSeconds = eta,
        )
    }
}
