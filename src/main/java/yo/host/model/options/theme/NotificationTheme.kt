package yo.host.model.options.theme

import android.graphics.Color

/**
 * The colours of the app's notifications; a null colour leaves the system's.
 */
class NotificationTheme(val backgroundColor: Int?, val titleColor: Int?, val textColor: Int?) {
    companion object {
        const val ID_SYSTEM = "system"
        const val ID_LIGHT = "light"
        const val ID_DARK = "dark"

        /**
         * The theme of the id; an unknown id gets the system's colours.
         */
        @JvmStatic
        fun fromId(id: String): NotificationTheme {
            return when (id) {
                ID_LIGHT -> NotificationTheme(Color.WHITE, Color.parseColor("#212121"), Color.parseColor("#616161"))
                ID_DARK -> NotificationTheme(Color.parseColor("#303030"), Color.WHITE, Color.parseColor("#b0b0b0"))
                else -> NotificationTheme(null, null, null)
            }
        }
    }
}
