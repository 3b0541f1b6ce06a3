/*
 * Persists, in private preferences, whether location sharing is on and for which room code. The
 * service clears these preferences whenever it stops itself.
 */
package com.solvator.app.ui.map

import android.content.Context
import android.content.SharedPreferences

class LocationShareStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("followme_location_share", Context.MODE_PRIVATE)

    /**
     * True only when the flag is set and the stored code equals roomCode, so after stop() it is
     * false for every room.
     */
    fun isActiveFor(roomCode: String): Boolean =
        preferences.getBoolean(KEY_ACTIVE, false) && preferences.getString(KEY_ROOM_CODE, null) == roomCode

    fun start(roomCode: String) {
        preferences.edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_ROOM_CODE, roomCode)
            .apply()
    }

    fun stop() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACTIVE = "active"
        const val KEY_ROOM_CODE = "room_code"
    }
}
