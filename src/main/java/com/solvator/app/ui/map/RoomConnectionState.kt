/*
 * Three possible states of a room connection.
 */
package com.solvator.app.ui.map

enum class RoomConnectionState { CONNECTING, CONNECTED, DISCONNECTED }
