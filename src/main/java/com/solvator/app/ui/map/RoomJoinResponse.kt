/*
 * Joined-room data; RoomSessionStore persists only its code, nickname and session token.
 */
package com.solvator.app.ui.map

data class RoomJoinResponse(
    val roomCode: String,
    val nickname: String,
    val memberCount: Int,
    val sessionToken: String,
    val route: RoomRouteDescriptor?,
)
