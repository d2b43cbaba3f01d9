/*
 * Holds the application context and what is built from it once: a ThreadController on the main
 * looper with its Handler, and FirebaseAnalytics. The companion keeps one instance, and init()
 * must run before getInstance(), which otherwise throws.
 */
package rs.lib

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import rs.lib.l.f.ThreadController

/**
 * What the library knows of the host: its context, the main thread and its services. The
 * application creates it with init() when it starts.
 */
class Platform private constructor(val context: Context) {
    @JvmField
    val mainThreadController = ThreadController(Looper.getMainLooper())

    @JvmField
    val handler: Handler = mainThreadController.handler

    @JvmField
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun isNetworkAvailable(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // No active network reads as unavailable.
        return info != null && info.isConnected
    }

    companion object {
        private var instance: Platform? = null

        @JvmStatic
        fun init(context: Context): Platform {
            // Prefers the application context, so no activity is held for the app's life; calling
            // init() again replaces the stored instance.
            return Platform(context.applicationContext ?: context).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): Platform {
            return instance ?: throw IllegalStateException("Platform.init() was not called")
        }
    }
}
