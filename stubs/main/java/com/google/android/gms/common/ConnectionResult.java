package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served here): the outcome of a failed
 * connection, passed to GoogleApiClient.OnConnectionFailedListener.
 */
public final class ConnectionResult {
}
