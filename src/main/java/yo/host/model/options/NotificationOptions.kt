package yo.host.model.options

import yo.host.model.options.theme.NotificationTheme

/**
 * The notification options, kept in the default SharedPreferences, where the app's settings
 * write them; yo.lib.model.repository.Options tells their changes.
 */
object NotificationOptions {
    const val TEMPERATURE_LEAP = "temperature_leap_notification"
    const val THEME = "notification_theme"

    @JvmStatic
    fun isTemperatureLeapEnabled(): Boolean = PreferenceStore.getBoolean(TEMPERATURE_LEAP, true)

    /**
     * The id of the notifications' theme (NotificationTheme.fromId()).
     */
    @JvmStatic
    fun getTheme(): String? = PreferenceStore.getString(THEME, NotificationTheme.ID_SYSTEM)
}
