// Stand-in for Play services maps' UiSettings (Play services needs Google's app and servers, not here).
// Kept as set; the stand-in map has no controls to show.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mMyLocationButton;
    boolean mCompass;
    boolean mZoomControls;
    boolean mGestures = true;
    boolean mToolbar;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mToolbar = enabled;
    }
}
