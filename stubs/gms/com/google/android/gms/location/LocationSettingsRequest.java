// Stand-in for Play services' LocationSettingsRequest (Play services needs Google's app and servers, not here).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    final List<LocationRequest> mRequests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        mRequests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> mRequests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            mRequests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(mRequests));
        }
    }
}
