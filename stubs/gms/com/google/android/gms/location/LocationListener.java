// Stand-in for Play services' fused LocationListener (Play services needs Google's app and servers, not here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
