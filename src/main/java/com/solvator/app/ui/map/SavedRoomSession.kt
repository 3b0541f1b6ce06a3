/*
 * Groups a room code, nickname and session token into one immutable value.
 */
package com.solvator.app.ui.map

data class SavedRoomSession(
    val roomCode: String,
    val nickname: String,
    val sessionToken: String
)
