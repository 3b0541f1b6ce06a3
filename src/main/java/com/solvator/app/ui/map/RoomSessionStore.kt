/*
 * Keeps one room session in private shared preferences: save writes the code, nickname and token,
 * read returns them only when all three are present, and clear wipes them. A separate key holds
 * the last room code marked shown, so shouldShowRoomCode is true for any other code until
 * markRoomCodeShown records it.
 */
package com.solvator.app.ui.map

import android.content.Context
import android.content.SharedPreferences

class RoomSessionStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun save(room: RoomJoinResponse) {
        preferences.edit()
            .putString(ROOM_CODE, room.roomCode)
            .putString(NICKNAME, room.nickname)
            .putString(SESSION_TOKEN, room.sessionToken)
            .apply()
    }

    fun read(): SavedRoomSession? {
        val roomCode = preferences.getString(ROOM_CODE, null) ?: return null
        val nickname = preferences.getString(NICKNAME, null) ?: return null
        val token = preferences.getString(SESSION_TOKEN, null) ?: return null
        return SavedRoomSession(roomCode, nickname, token)
    }

    fun clear() {
        // Clearing the whole file also drops the shown-code key, so any room code then counts as
        // not yet shown.
        preferences.edit().clear().apply()
    }

    fun shouldShowRoomCode(roomCode: String): Boolean =
        preferences.getString(SHOWN_ROOM_CODE, null) != roomCode

    fun markRoomCodeShown(roomCode: String) {
        preferences.edit().putString(SHOWN_ROOM_CODE, roomCode).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "followme_room_session"
        private const val ROOM_CODE = "room_code"
        private const val NICKNAME = "nickname"
        private const val SESSION_TOKEN = "session_token"
        private const val SHOWN_ROOM_CODE = "shown_room_code"
    }
}
