// Stand-in for Play services' GeofencingApi (Play services needs Google's app and servers, not here).
// Keeps each app's geofences, works out enter and exit from the GPS and network locations by
// distance and fires the app's PendingIntent with the extras GeofencingEvent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geofences live only in this object, so they end with the app's process, while Play services
 * keeps them after the app is killed; transitions are judged from raw GPS and network fixes, one
 * fix at a time, by distance alone.
 */
public class GeofencingApi {
    /** Play services' error code while location is off; geofences are then refused or dropped. */
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;
    private static final String TAG = "GeofencingApi";

    private final Map<Context, Monitor> mMonitors = new HashMap<>();

    /** Refused with GEOFENCE_NOT_AVAILABLE while location is off. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        Monitor monitor = monitor(client);
        if (!LocationServices.anyProviderEnabled(monitor.mLocationManager)) {
            return new PendingResult<>(new Status(GEOFENCE_NOT_AVAILABLE));
        }
        // No limit is applied: Play services refuses more than 100 geofences per app with an
        // error, while this keeps any number.
        monitor.add(request, intent);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        monitor(client).remove(intent, null);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        monitor(client).remove(null, requestIds);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    private synchronized Monitor monitor(GoogleApiClient client) {
        Context context = LocationServices.context(client);
        Monitor monitor = mMonitors.get(context);
        if (monitor == null) {
            monitor = new Monitor(context);
            mMonitors.put(context, monitor);
        }
        return monitor;
    }

    private static final class Entry {
        final Geofence mFence;
        final PendingIntent mIntent;
        boolean mInside;

        Entry(Geofence fence, PendingIntent intent, boolean inside) {
            mFence = fence;
            mIntent = intent;
            mInside = inside;
        }
    }

    /** One app's geofences and the location listener that watches them while there are any. */
    private static final class Monitor implements android.location.LocationListener {
        private final Context mContext;
        private final LocationManager mLocationManager;
        private final List<Entry> mEntries = new ArrayList<>();
        private boolean mListening;

        Monitor(Context context) {
            mContext = context;
            mLocationManager = LocationServices.locationManager(context);
        }

        /**
         * A geofence added again under its request id replaces the old one and keeps its side. A new
         * one starts on the side of the last known location (outside if none); the request's initial
         * trigger says whether that side is reported at once.
         */
        synchronized void add(GeofencingRequest request, PendingIntent intent) {
            Location last = LocationServices.lastLocation(mLocationManager);
            Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
            Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
            for (Geofence fence : request.mGeofences) {
                Entry old = null;
                Iterator<Entry> it = mEntries.iterator();
                while (it.hasNext()) {
                    Entry e = it.next();
                    if (e.mFence.equals(fence)) {
                        old = e;
                        it.remove();
                    }
                }
                boolean inside = old != null ? old.mInside : last != null && fence.contains(last);
                Entry e = new Entry(fence, intent, inside);
                mEntries.add(e);
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if (old == null && last != null && (request.mInitialTrigger & transition) != 0) {
                    note(inside ? entered : exited, e, transition);
                }
            }
            fire(entered, Geofence.GEOFENCE_TRANSITION_ENTER, last);
            fire(exited, Geofence.GEOFENCE_TRANSITION_EXIT, last);
            listen();
        }

        synchronized void remove(PendingIntent intent, List<String> ids) {
            Iterator<Entry> it = mEntries.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (intent != null ? intent.equals(e.mIntent) : ids.contains(e.mFence.getRequestId())) {
                    it.remove();
                }
            }
            listen();
        }

        private void listen() {
            boolean listen = !mEntries.isEmpty();
            if (listen == mListening) {
                return;
            }
            mListening = listen;
            if (listen) {
                for (String provider : LocationServices.PROVIDERS) {
                    // Both providers run at minimum time and distance 0 while any geofence is
                    // kept, instead of at a rate Play services chooses, so every fix from either
                    // provider is checked.
                    mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            } else {
                mLocationManager.removeUpdates(this);
            }
        }

        @Override
        public synchronized void onLocationChanged(Location location) {
            Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
            Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
            Iterator<Entry> it = mEntries.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                // Expiry is checked only when a fix arrives, so an expired geofence is kept, with
                // the providers still on, until the next location; Play services drops it when it
                // expires.
                if (e.mFence.expired()) {
                    it.remove();
                    continue;
                }
                boolean inside = e.mFence.contains(location);
                if (inside != e.mInside) {
                    e.mInside = inside;
                    note(inside ? entered : exited, e, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
                }
            }
            fire(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
            fire(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
            listen();
        }

        @Override
        public synchronized void onProviderDisabled(String provider) {
            if (mEntries.isEmpty() || LocationServices.anyProviderEnabled(mLocationManager)) {
                return;
            }
            Log.w(TAG, "location turned off: geofences not available, removed");
            List<PendingIntent> intents = new ArrayList<>();
            for (Entry e : mEntries) {
                if (!intents.contains(e.mIntent)) {
                    intents.add(e.mIntent);
                }
            }
            mEntries.clear();
            listen();
            for (PendingIntent intent : intents) {
                send(intent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GEOFENCE_NOT_AVAILABLE));
            }
        }

        private static void note(Map<PendingIntent, ArrayList<String>> map, Entry e, int transition) {
            if ((e.mFence.mTransitionTypes & transition) != 0) {
                ArrayList<String> ids = map.get(e.mIntent);
                if (ids == null) {
                    ids = new ArrayList<>();
                    map.put(e.mIntent, ids);
                }
                ids.add(e.mFence.getRequestId());
            }
        }

        private void fire(Map<PendingIntent, ArrayList<String>> map, int transition, Location location) {
            for (Map.Entry<PendingIntent, ArrayList<String>> m : map.entrySet()) {
                Log.i(TAG, "transition " + transition + " for " + m.getValue());
                send(m.getKey(), new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, m.getValue())
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
            }
        }

        /** A cancelled PendingIntent takes its geofences with it. */
        private void send(PendingIntent intent, Intent fillIn) {
            try {
                intent.send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "PendingIntent cancelled, its geofences removed");
                Iterator<Entry> it = mEntries.iterator();
                while (it.hasNext()) {
                    if (it.next().mIntent.equals(intent)) {
                        it.remove();
                    }
                }
            }
        }
    }
}
