/*
 * Sets integer properties on views inside RemoteViews by naming the view's setter, which
 * RemoteViews later invokes on the real view.
 */
package yo.notification.temperatureleap

import android.widget.RemoteViews

object RemoteViewsUtil {
    fun setBackgroundColor(views: RemoteViews, viewId: Int, color: Int) {
        views.setInt(viewId, "setBackgroundColor", color)
    }

    /**
     * Tints the ImageView's image with the colour.
     */
    fun setColorFilter(views: RemoteViews, viewId: Int, color: Int) {
        views.setInt(viewId, "setColorFilter", color)
    }
}
