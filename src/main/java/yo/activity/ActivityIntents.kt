package yo.activity

import android.content.Context
import android.content.Intent

object ActivityIntents {
    /**
     * Opens the app: its launcher activity, MainActivity, in a task of its own.
     */
    fun createOpenAppIntent(context: Context): Intent {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.setClassName(context.packageName, "yo.activity.MainActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
