package com.solvator.app.ui.map

/**
 * A point on RouteMatcher's flat projection, in meters.
 */
internal data class MeterPoint(val x: Double, val y: Double)
