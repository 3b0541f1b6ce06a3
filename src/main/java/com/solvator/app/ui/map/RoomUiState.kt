/*
 * Models the room screen as exactly one of five states: three carry no data, while Joined and
 * Error carry their details, so `when` over it needs no else branch.
 */
package com.solvator.app.ui.map

sealed interface RoomUiState {
    data object Idle : RoomUiState
    data object Creating : RoomUiState
    data object Joining : RoomUiState
    data class Joined(
        val roomCode: String,
        val nickname: String,
        val memberCount: Int,
        val sessionToken: String,
        val connectionState: RoomConnectionState,
        val createdByMe: Boolean
    ) : RoomUiState
    data class Error(val message: String) : RoomUiState
}
