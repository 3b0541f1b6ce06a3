package com.solvator.app.ui.map

/**
 * Private to this file, so nothing outside it can construct or read it.
 */
private data class SegmentProjection(
    val segmentIndex: Int,
    val distanceMeters: Double,
    val distanceAlongMeters: Double
)
