// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-reporting kit host. It only
// records, in memory, that it was started; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Process-wide Fabric instance, set once by with().
 */
public class Fabric {
    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /**
     * Starts Fabric with the given kits; later calls return the instance made first.
     */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        // Context and kits are ignored; the real Fabric initialises each kit.
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
