/*
 * Identifies a route by source and id, with a download URL.
 */
package com.solvator.app.ui.map

data class RoomRouteDescriptor(
    val source: String,
    val id: String,
    val downloadUrl: String,
)
