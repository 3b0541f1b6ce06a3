/*
 * Result of creating a room: its code and an optional route.
 */
package com.solvator.app.ui.map

data class RoomCreationResponse(
    val roomCode: String,
    val route: RoomRouteDescriptor?,
)
