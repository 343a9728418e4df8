// Stand-in for Play services' LocationSettingsStatusCodes (Play services needs Google's app and servers, not here).
// The app switches on these, and they keep Play services' values.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
