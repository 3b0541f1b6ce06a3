/*
 * Describes the offline map states: checking, not downloaded, download progress counts, ready, or
 * an error reason.
 */
package com.solvator.app.ui.map

sealed interface OfflineMapUiState {
    data object Checking : OfflineMapUiState
    data object NotDownloaded : OfflineMapUiState
    data class Downloading(val completedResourceCount: Long, val requiredResourceCount: Long) : OfflineMapUiState
    data object Ready : OfflineMapUiState
    data class Error(val reason: String) : OfflineMapUiState
}
