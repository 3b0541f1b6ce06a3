/*
 * Route loading result: pending, a stored route, or an error reason.
 */
package com.solvator.app.ui.map

sealed interface RouteUiState {
    data object Loading : RouteUiState
    data class Ready(val storedRoute: StoredGpxRoute) : RouteUiState
    data class Error(val reason: String) : RouteUiState
}
