/*
 * A closed set of five singleton states, so a when over them can be exhaustive without an else
 * branch.
 */
package com.solvator.app.ui.map

sealed interface SharedRouteState {
    data object None : SharedRouteState
    data object Loading : SharedRouteState
    data object Active : SharedRouteState
    data object Overridden : SharedRouteState
    data object Failed : SharedRouteState
}
