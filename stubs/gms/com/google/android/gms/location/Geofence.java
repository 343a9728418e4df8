// Stand-in for Play services' Geofence (Play services needs Google's app and servers, not here).
// A circle GeofencingApi watches; transition values stay 1 and 2, the app saves them in preferences.
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

/**
 * Unlike Play services, where Geofence is an interface, this is a class equal by request id, with
 * no dwell transition or loitering delay.
 */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpiresAt;
    final int mTransitionTypes;

    private Geofence(Builder b) {
        mRequestId = b.mRequestId;
        mLatitude = b.mLatitude;
        mLongitude = b.mLongitude;
        mRadius = b.mRadius;
        mTransitionTypes = b.mTransitionTypes;
        mExpiresAt = b.mDuration < 0 ? -1 : SystemClock.elapsedRealtime() + b.mDuration;
    }

    public String getRequestId() {
        return mRequestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= mRadius;
    }

    boolean expired() {
        return mExpiresAt >= 0 && SystemClock.elapsedRealtime() > mExpiresAt;
    }

    /** Same request id, same geofence: adding one again replaces it. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Geofence && mRequestId.equals(((Geofence) o).mRequestId);
    }

    @Override
    public int hashCode() {
        return mRequestId.hashCode();
    }

    @Override
    public String toString() {
        return "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude + " r=" + mRadius + "]";
    }

    public static final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mDuration = NEVER_EXPIRE;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        /** Events are worked out as each location arrives, so there is nothing to delay. */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            mDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Only the request id is checked; Play services also throws when region, transition
            // types or expiration is not set, which here defaults to never expiring.
            if (mRequestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new Geofence(this);
        }
    }
}
