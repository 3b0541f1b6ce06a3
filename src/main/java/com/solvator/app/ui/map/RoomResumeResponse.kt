/*
 * Pairs resumed room join data with a count of other active members.
 */
package com.solvator.app.ui.map

data class RoomResumeResponse(
    val room: RoomJoinResponse,
    val activeOtherMembers: Int,
)
