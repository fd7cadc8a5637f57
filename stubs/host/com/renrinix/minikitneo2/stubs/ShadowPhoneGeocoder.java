// Stand-in for the phone's geocoder (a map service that cannot be had here): it knows the
// places the host or a test gives it, and answers a position with the known places within
// NEAR_METERS of it, nearest first. Robolectric's own Geocoder shadow answers per instance,
// which the app's ConvertLocation creates anew for each lookup.
package com.renrinix.minikitneo2.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPhoneGeocoder {

    private static final float NEAR_METERS = 100;
    private static final List<Address> PLACES = Collections.synchronizedList(new ArrayList<Address>());

    /** A place the geocoder knows, with its address lines. */
    public static void addPlace(double latitude, double longitude, String... lines) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        PLACES.add(address);
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> near = new ArrayList<Address>();
        synchronized (PLACES) {
            for (Address place : PLACES) {
                if (distance(place, latitude, longitude) <= NEAR_METERS) {
                    near.add(place);
                }
            }
        }
        Collections.sort(near, new Comparator<Address>() {
            @Override
            public int compare(Address one, Address other) {
                return Float.compare(distance(one, latitude, longitude), distance(other, latitude, longitude));
            }
        });
        return near.subList(0, Math.min(maxResults, near.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] meters = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, meters);
        return meters[0];
    }
}
