// Stands in for Google Play services' com.google.android.gms.common.ConnectionResult: the
// outcome a failed GoogleApiClient connection reports. Nothing here fails to connect, so it
// carries nothing.
package com.google.android.gms.common;

public final class ConnectionResult {
}
