/*
 * Enumerates location states: permission missing, location off, locating, a ready fix with
 * optional accuracy, or an error reason.
 */
package com.solvator.app.ui.map

sealed interface LocationUiState {
    data object PermissionRequired : LocationUiState
    data object LocationDisabled : LocationUiState
    data object Locating : LocationUiState
    data class Ready(val accuracyMeters: Int?) : LocationUiState
    data class Error(val reason: String) : LocationUiState
}
