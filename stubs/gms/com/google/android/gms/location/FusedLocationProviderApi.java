// Stand-in for Play services' fused location API (Play services needs Google's app and servers, not here).
// Hands on the locations of the GPS and network providers of android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the fused provider, GPS and network are registered separately with only the request's
 * fastest interval and smallest displacement, and the client's connection is never checked.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        return LocationServices.lastLocation(LocationServices.locationManager(LocationServices.context(client)));
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener, Looper looper) {
        LocationManager lm = LocationServices.locationManager(LocationServices.context(client));
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            lm.removeUpdates(forward);
        }
        forward = listener::onLocationChanged;
        mListeners.put(listener, forward);
        for (String provider : LocationServices.PROVIDERS) {
            lm.requestLocationUpdates(provider, request.mFastestInterval, request.mSmallestDisplacement, forward, looper);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            LocationServices.locationManager(LocationServices.context(client)).removeUpdates(forward);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
