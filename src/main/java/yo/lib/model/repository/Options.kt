package yo.lib.model.repository

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import rs.lib.Platform
import rs.lib.g.Signal
import rs.lib.l.b.Event

/**
 * The app's options as read from its default SharedPreferences: onChange tells that one of them
 * changed, whoever wrote it.
 */
class Options private constructor(val context: Context) {
    @JvmField
    val onChange = Signal<Event>()

    // Held here, since SharedPreferences keeps its listeners only weakly
    private val onPreferenceChange = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        onChange.dispatch(Event(Event.CHANGE))
    }

    init {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(onPreferenceChange)
    }

    companion object {
        private var read: Options? = null

        /**
         * The options of the running app (Platform's context).
         */
        @JvmStatic
        fun getRead(): Options {
            val context = Platform.getInstance().context
            return read?.takeIf { it.context === context } ?: Options(context).also { read = it }
        }
    }
}
