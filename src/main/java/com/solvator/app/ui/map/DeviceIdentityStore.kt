/*
 * Gives the app a stable random identifier: the first id() call makes a UUID string and saves it
 * in private preferences, and later calls return the saved value.
 */
package com.solvator.app.ui.map

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

internal class DeviceIdentityStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    fun id(): String {
        var value = preferences.getString(DeviceId, null)
        if (value == null) {
            value = UUID.randomUUID().toString()
            // apply() writes in the background, but the preferences object already returns the new
            // value to later reads.
            preferences.edit().putString(DeviceId, value).apply()
        }
        return value
    }

    private companion object {
        const val PreferencesName = "followme_device_identity"
        const val DeviceId = "device_id"
    }
}
