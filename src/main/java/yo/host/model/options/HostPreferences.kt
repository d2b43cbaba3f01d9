package yo.host.model.options

import android.preference.PreferenceManager
import rs.lib.Platform

/**
 * The app's settings, kept in the default SharedPreferences.
 */
object HostPreferences {
    private val defaults = mapOf("show_region_in_header" to true)

    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(Platform.getInstance().context)

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, defaults[key] ?: false)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
