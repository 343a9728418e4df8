// Stand-in for Crashlytics' CrashlyticsListener (crash reporting needs the vendor's servers, not here).
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
