// Stand-in for Play services' ConnectionResult (Play services needs Google's app and servers, not here).
// The stand-in client always connects, so no result is ever made; the type is a callback parameter.
package com.google.android.gms.common;

public class ConnectionResult {
}
