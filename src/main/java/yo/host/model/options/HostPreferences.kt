package yo.host.model.options

/**
 * The app's settings, kept in the default SharedPreferences through PreferenceStore.
 */
object HostPreferences {
    private val defaults = mapOf("show_region_in_header" to true)

    fun getBoolean(key: String): Boolean = PreferenceStore.getBoolean(key, defaults[key] ?: false)

    fun putBoolean(key: String, value: Boolean) {
        PreferenceStore.setBoolean(key, value)
    }
}
