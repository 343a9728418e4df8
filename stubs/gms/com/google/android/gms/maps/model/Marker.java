// Stand-in for Play services maps' Marker (Play services needs Google's app and servers, not here).
// A marker GoogleMap keeps, made from MarkerOptions; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private String mTitle;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
