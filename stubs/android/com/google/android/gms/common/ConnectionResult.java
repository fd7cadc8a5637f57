// Stand-in for Google Play services' ConnectionResult (Play services cannot run here): the result
// codes; the stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
