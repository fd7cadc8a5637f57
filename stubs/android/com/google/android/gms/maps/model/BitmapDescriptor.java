// Stand-in for Google Play services' BitmapDescriptor (Play services cannot run here): keeps the
// drawable resource id of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
