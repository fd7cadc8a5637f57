// Stand-in for Google Play services' Marker (Play services cannot run here): a position and icon
// kept in its map's marker list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> mapMarkers;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
