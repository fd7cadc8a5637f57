// Stand-in for Google Play services' fused LocationListener (Play services cannot run here): the
// callback FusedLocationProviderApi hands new fixes to.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
