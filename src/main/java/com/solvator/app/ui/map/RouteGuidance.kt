/*
 * Thresholds for RouteGuidanceTracker, and the snapshot it returns for each fix: matched position,
 * status, accuracy, allowance-corrected distance, next turn and optional arrival estimate.
 */
package com.solvator.app.ui.map

internal const val LOW_ACCURACY_METERS = 50f

internal const val ALLOWANCE_METERS = 5.0

internal const val REQUIRED_SAMPLES = 3

internal const val DEVIATION_THRESHOLD_METERS = 30.0

internal const val RETURN_THRESHOLD_METERS = 20.0

data class RouteGuidance(
    val match: RouteMatch,
    val status: RouteGuidanceStatus,
    val accuracyMeters: Float,
    val correctedDistanceMeters: Double,
    val nextDirectionChange: DirectionChange?,
    val estimatedRemainingSeconds: Long?,
)
