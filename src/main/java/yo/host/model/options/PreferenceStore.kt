/*
 * Reads and writes single typed values in the app's default SharedPreferences. HostPreferences and
 * NotificationOptions go through it, and ServerTask reads its server URL here.
 */
package yo.host.model.options

import android.content.SharedPreferences
import android.preference.PreferenceManager
import rs.lib.Platform

/**
 * Values that the app keeps, in the default SharedPreferences (where HostPreferences keeps the
 * settings).
 */
object PreferenceStore {
    /**
     * This is a getter, so the preferences are fetched through Platform's context on each call,
     * and Platform must be initialised first.
     */
    private val preferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(Platform.getInstance().context)

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        // apply() writes to disk in the background, but the new value can be read at once.
        preferences.edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    @JvmStatic
    fun setLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    @JvmStatic
    fun setString(key: String, value: String?) {
        // A null value removes the key, so later reads return the default.
        preferences.edit().putString(key, value).apply()
    }
}
