// Stand-in for Fabric (crash reporting needs the vendor's servers, not here).
// Starts the kits it is given, one of each class per app: the first given wins.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric sInstance;
    private final Context mContext;
    private final Map<Class<?>, Kit> mKits = new LinkedHashMap<>();

    private Fabric(Context context) {
        mContext = context;
    }

    /** For tests: as in a new process, no kit has been started. */
    public static synchronized void reset() {
        sInstance = null;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new Fabric(context.getApplicationContext());
        }
        for (Kit kit : kits) {
            if (sInstance.mKits.containsKey(kit.getClass())) {
                Log.d(TAG, "already started: " + kit.getClass().getSimpleName());
                continue;
            }
            sInstance.mKits.put(kit.getClass(), kit);
            Log.i(TAG, "starting " + kit.getClass().getSimpleName());
            kit.onInit(sInstance.mContext);
        }
        return sInstance;
    }
}
