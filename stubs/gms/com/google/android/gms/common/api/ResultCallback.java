// Stand-in for Play services' ResultCallback (Play services needs Google's app and servers, not here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
