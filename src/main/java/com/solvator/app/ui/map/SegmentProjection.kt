package com.solvator.app.ui.map

/**
 * Internal to the module: RouteMatcher builds one per segment and keeps the nearest.
 */
internal data class SegmentProjection(
    val segmentIndex: Int,
    val distanceMeters: Double,
    val distanceAlongMeters: Double
)
