// Stand-in for Google Play services' BitmapDescriptorFactory (Play services cannot run here):
// makes descriptors that keep their resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
