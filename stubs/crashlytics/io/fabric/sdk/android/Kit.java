// Stand-in for Fabric's Kit (crash reporting needs the vendor's servers, not here).
// A part Fabric.with starts once the app is up.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onInit(Context context);
}
