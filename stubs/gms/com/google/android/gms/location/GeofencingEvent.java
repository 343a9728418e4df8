// Stand-in for Play services' GeofencingEvent (Play services needs Google's app and servers, not here).
// Reads the extras GeofencingApi puts on the app's PendingIntent when it fires.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "gms.geofence.transition";
    static final String EXTRA_IDS = "gms.geofence.ids";
    static final String EXTRA_LOCATION = "gms.geofence.location";
    static final String EXTRA_ERROR = "gms.geofence.error";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        mErrorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                // Each triggering geofence is rebuilt from its request id alone, unlike Play
                // services, whose event carries the full geofences as they were registered.
                mGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
