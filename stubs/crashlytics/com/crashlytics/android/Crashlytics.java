// Stand-in for Crashlytics (crash reporting needs the vendor's servers, not here).
// The Fabric kit that starts its CrashlyticsCore, which reports locally.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private final CrashlyticsCore mCore;

    public Crashlytics() {
        this(new CrashlyticsCore.Builder().build());
    }

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    @Override
    protected void onInit(Context context) {
        mCore.start(context);
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return mCore == null ? new Crashlytics() : new Crashlytics(mCore);
        }
    }
}
