@file:JvmName("RouteMatcherKt")

package com.solvator.app.ui.map

/**
 * Meters per degree of latitude, and of longitude at the equator.
 */
internal const val METERS_PER_DEGREE = 111_320.0

internal const val DIRECTION_CHANGE_DEGREES = 35.0
