// Stand-in for the crash reporting service, which is not rebuilt here: it only writes what it is
// given to the log.
package com.crashlytics.android;

public class Crashlytics {
    public static void setString(String key, String value) {
        android.util.Log.i("Crashlytics", key + "=" + value);
    }

    public static void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public static void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public static void logException(Throwable e) {
        android.util.Log.e("Crashlytics", String.valueOf(e.getMessage()), e);
    }
}
