package com.solvator.app.ui.map

import android.content.Context
import android.content.SharedPreferences

class ServerEndpointStore(
    context: Context,
    private val fallback: String
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("followme.settings", Context.MODE_PRIVATE)

    /**
     * Returns fallback when no endpoint has been saved yet.
     */
    fun get(): String = preferences.getString(ServerEndpointKey, fallback) ?: fallback

    fun save(value: String): String {
        // normalize throws on a bad scheme first, so invalid input is never stored.
        val normalized = normalize(value)
        preferences.edit().putString(ServerEndpointKey, normalized).apply()
        return normalized
    }

    fun normalize(value: String): String {
        // Removes every trailing slash, and the scheme check is case-sensitive.
        val normalized = value.trim().trimEnd('/')
        require(normalized.startsWith("https://") || normalized.startsWith("http://")) {
            "http:// 또는 https:// 주소를 입력해 주세요"
        }
        return normalized
    }

    private companion object {
        private const val ServerEndpointKey = "server_endpoint"
    }
}
