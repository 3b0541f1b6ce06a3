/*
 * Room member whose position, accuracy and update time default to null unless given.
 */
package com.solvator.app.ui.map

data class RoomParticipant(
    val memberId: String,
    val nickname: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Double? = null,
    val updatedAt: String? = null,
)
