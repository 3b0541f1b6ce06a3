/*
 * Result of snapping one fix onto the route, measured along it and across it.
 */
package com.solvator.app.ui.map

data class RouteMatch(
    val segmentIndex: Int,
    val distanceToRouteMeters: Double,
    val distanceAlongRouteMeters: Double,
    val progress: Float,
    val remainingDistanceMeters: Double,
)
