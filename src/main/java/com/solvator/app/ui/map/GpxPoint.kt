package com.solvator.app.ui.map

/**
 * One GPX track or route point, in degrees.
 */
data class GpxPoint(val latitude: Double, val longitude: Double)
