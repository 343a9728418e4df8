// Stand-in for Play services' Result (Play services needs Google's app and servers, not here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
