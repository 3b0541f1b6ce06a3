/*
 * Pairs a distance in meters with a Direction; as a data class, equality compares both values.
 */
package com.solvator.app.ui.map

data class DirectionChange(val distanceMeters: Double, val direction: Direction)
