// Stand-in for Crashlytics' NDK kit (crash reporting needs the vendor's servers, not here).
// Native crashes end the process with no Java handler to run; the stand-in only says it started.
package com.crashlytics.android.ndk;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
    @Override
    protected void onInit(Context context) {
        Log.i("CrashlyticsNdk", "native crash reporting: not available, nothing to watch");
    }
}
