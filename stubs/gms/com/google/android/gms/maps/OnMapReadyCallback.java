// Stand-in for Play services maps' OnMapReadyCallback (Play services needs Google's app and servers, not here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
