// Stand-in for Play services maps' MapsInitializer (Play services needs Google's app and servers, not here).
// Nothing to load: the stand-in map draws nothing. Returns ConnectionResult's SUCCESS (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
