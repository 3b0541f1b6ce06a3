package com.solvator.app.ui.map

/**
 * estimatedRemainingSeconds is null under low accuracy or when speed gives no usable estimate.
 */
data class RouteGuidance(
    val match: RouteMatch,
    val status: RouteGuidanceStatus,
    val accuracyMeters: Float,
    val correctedDistanceMeters: Double,
    val nextDirectionChange: DirectionChange?,
    val estimatedRemainingSeconds: Long?,
)
