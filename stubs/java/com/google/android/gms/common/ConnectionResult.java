// Stand-in for Google Play services' ConnectionResult: the reason of a failed connection (the stand-in's
// connections never fail).
package com.google.android.gms.common;

public class ConnectionResult {
}
