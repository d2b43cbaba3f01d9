// Stand-in for the crash reporting service's kit loader, which is not rebuilt here: no kit is ever
// initialized.
package io.fabric.sdk.android;

public class Fabric {
    public static boolean isInitialized() {
        return false;
    }
}
