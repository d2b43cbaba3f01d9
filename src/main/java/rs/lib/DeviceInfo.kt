package rs.lib

object DeviceInfo {
    /**
     * A tablet's screen is at least 600 dp wide either way.
     */
    val isTablet: Boolean
        get() = Platform.getInstance().context.resources.configuration.smallestScreenWidthDp >= 600
}
