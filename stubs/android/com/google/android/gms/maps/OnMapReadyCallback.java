// Stand-in for Google Play services' OnMapReadyCallback (Play services cannot run here): receives
// the map from MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
