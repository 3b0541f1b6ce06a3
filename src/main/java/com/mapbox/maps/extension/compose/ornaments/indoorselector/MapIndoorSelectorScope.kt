/*
 * Holds size and limit constants for the indoor floor selector, plus a composable that creates one
 * IndoorSelectorState and keeps it across recompositions.
 */
package com.mapbox.maps.extension.compose.ornaments.indoorselector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val FLOOR_LABEL_MAX_CHARS = 3
private const val MAX_VISIBLE_ITEMS = 4
private const val SCROLL_THRESHOLD_PX = 5
internal val ITEM_HEIGHT = 44.dp
internal val CORNER_RADIUS = 8.dp
internal val SURFACE_ELEVATION = 4.dp
internal val FLOOR_LABEL_TEXT_SIZE_SP = 16.sp

/**
 * Remember an [IndoorSelectorState].
 */
@Composable
fun rememberIndoorSelectorState(): IndoorSelectorState {
  // With no keys, remember builds the state once and returns that same instance on each
  // recomposition until the caller leaves the composition.
  return remember { IndoorSelectorState() }
}
