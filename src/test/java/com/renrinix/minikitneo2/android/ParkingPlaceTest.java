/*
 * Checks how the app records, shows and shares where the car was left. Helpers set up the state:
 * parkedEarlier writes a paired flag, the parking coordinates and a geocoder entry before launch;
 * moveTo feeds a GPS fix to the shadow LocationManager; mapOf captures the GoogleMap behind a
 * MapView; and drawn compares rendered screens. Tests then launch with launchMain and assert on
 * the main screen, the full-screen MapFragment, the note screen, the intents started for sharing,
 * and the location permission request and listeners. The map field keeps the last map delivered to
 * mapOf, and later assertions may read it directly.
 */
package com.renrinix.minikitneo2.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.renrinix.minikitneo2.android.entries.LocationEntity;
import com.renrinix.minikitneo2.android.fragment.MainFragment;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.MapFragment;
import com.renrinix.minikitneo2.android.fragment.NoteFragment;
import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.stubs.ShadowPhoneGeocoder;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParkingPlaceTest extends AppTestCase {

    private static final double LATITUDE = 48.8566;
    private static final double LONGITUDE = 2.3522;
    /**
     * The line the screens show for the geocoder entry added in parkedEarlier: street, city and
     * country joined with ", " and ended with a period.
     */
    private static final String ADDRESS = "1 Rue de Rivoli, 75001 Paris, France.";

    /**
     * Set by the callback in mapOf; it holds the last map delivered, so it is stale until mapOf
     * has run for the fragment at hand.
     */
    private GoogleMap map;

    /**
     * The fix is stamped with the current wall-clock and elapsed-realtime times, like a live GPS
     * reading, then delivered to the location service's listeners; 100 ms of the loop let the app
     * handle it.
     */
    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.run(100);
    }

    /** Where the car was left, after a first pairing with the kit. */
    private void parkedEarlier() {
        PrefUtils.setIsParied(host.application, true);
        // The coordinates are stored as floats, so readers get them back with float precision.
        // That is why the map checks allow 1e-4, and why the shared text shows 48.856602.
        PrefUtils.setLatitude(host.application, (float) LATITUDE);
        PrefUtils.setLongtitude(host.application, (float) LONGITUDE);
        ShadowPhoneGeocoder.addPlace(LATITUDE, LONGITUDE, "1 Rue de Rivoli", "75001 Paris", "France");
    }

    /**
     * getMapAsync answers through a callback, so the loop runs 100 ms before the captured map is
     * returned. If the callback has not fired by then, the previous map, or null, comes back.
     */
    private GoogleMap mapOf(android.support.v4.app.Fragment fragment) {
        ((MapView) view(fragment, R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        host.run(100);
        return map;
    }

    /** The map's camera and single marker stand at the parking place. */
    private void assertShowsTheParkingPlace(GoogleMap map) {
        // Camera target and marker are compared within 1e-4 because the stored coordinates went
        // through floats; zoom 15 must match exactly.
        assertEquals(LATITUDE, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(LONGITUDE, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(LATITUDE, marker.getPosition().latitude, 1e-4);
        // The one marker must use the map_pin drawable.
        assertEquals(R.drawable.map_pin, marker.getIcon().getResourceId());
    }


    @Test
    public void lastLocationIsKeptWhenTheKitDisconnects() {
        // Location permissions are granted before launch so the app can follow fixes.
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        launchMain(true);
        // The first fix is away from the parking place. After the 20 s interval the parking place
        // arrives, and it must be the one kept.
        moveTo(48.80, 2.30);
        // The service asks for a fix every 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        moveTo(LATITUDE, LONGITUDE);
        // Switching the kit off ends the connection; waitFor lets the disconnect reach the
        // activity before its last known location is read.
        host.kit.switchOff(host.application);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !activity.getConnectionState();
            }
        });
        LocationEntity place = activity.getLastKnowLocation();
        assertEquals(LATITUDE, place.getLatitude(), 1e-4);
        assertEquals(LONGITUDE, place.getLongtitude(), 1e-4);
    }

    @Test
    public void mainScreenShowsTheParkingPlaceOnceTheKitWasPaired() {
        parkedEarlier();
        launchMain(false);
        MainScreenFragment mainScreen = find(MainScreenFragment.class);
        // Paired earlier, the map button shows and the promo video is gone. The address appears
        // only after the geocoder lookup, hence the wait below.
        assertEquals(View.VISIBLE, view(mainScreen, R.id.btn_map).getVisibility());
        assertEquals(View.GONE, view(mainScreen, R.id.flVideoAdvert).getVisibility());
        assertShowsTheParkingPlace(mapOf(mainScreen));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(find(MainScreenFragment.class), R.id.address).equals(ADDRESS);
            }
        });
    }

    /**
     * Renders the whole window into an ARGB_8888 bitmap the size of the decor view. Real pixels
     * need the NATIVE graphics mode that the test using this helper sets.
     */
    private Bitmap screen() {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The view leaves a mark on the screen: made transparent, the screen changes. */
    private boolean drawn(View view) {
        // A hidden, gone or fully covered view leaves both renderings equal, so drawn returns
        // false for it. The alpha is set back to 1 before returning.
        Bitmap screen = screen();
        view.setAlpha(0);
        boolean drawn = !screen.sameAs(screen());
        view.setAlpha(1);
        return drawn;
    }

    /**
     * The bar is drawn at first, while the kit is disconnected. The kit is then switched on and
     * off in turn. Each time, the test waits for the activity's connection state to match, lets
     * 100 ms run, and expects the bar drawn only while off.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addressBarIsDrawnOnlyWhileTheKitIsDisconnected() {
        parkedEarlier();
        launchMain(false);
        View bar = view(find(MainScreenFragment.class), R.id.llAddressBar);
        assertTrue(drawn(bar));
        for (boolean on : new boolean[] {true, false}) {
            if (on) {
                host.kit.switchOn(host.application);
            } else {
                host.kit.switchOff(host.application);
            }
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return activity.getConnectionState() == on;
                }
            });
            host.run(100);
            assertEquals(!on, drawn(bar));
        }
    }

    @Test
    public void neverPairedTheMainScreenShowsThePromoInstead() {
        // Without the paired flag the promo video shows, and the map button and address bar stay
        // gone.
        launchMain(false);
        MainScreenFragment mainScreen = find(MainScreenFragment.class);
        assertEquals(View.VISIBLE, view(mainScreen, R.id.flVideoAdvert).getVisibility());
        assertEquals(View.GONE, view(mainScreen, R.id.btn_map).getVisibility());
        assertEquals(View.GONE, view(mainScreen, R.id.llAddressBar).getVisibility());
    }

    @Test
    public void fullScreenMapOpensFromTheMapTheMarkerAndTheButtons() {
        parkedEarlier();
        launchMain(false);
        // The map button, the map's frame and the MapView itself must each open the full-screen
        // map with the same camera, marker and address. Back returns to the pager before the next
        // way is tried.
        int[] ways = {R.id.bMap, R.id.llMap, R.id.mapView};
        for (int way : ways) {
            click(find(MainScreenFragment.class), way);
            waitFor(shown(MapFragment.class));
            MapFragment full = find(MapFragment.class);
            assertShowsTheParkingPlace(mapOf(full));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text(find(MapFragment.class), R.id.address).equals(ADDRESS);
                }
            });
            click(full, R.id.btn_back);
            waitFor(shown(MainFragment.class));
        }

        // With no valid place there is no marker: a tap goes to the map itself.
        PrefUtils.setLatitude(host.application, 0);
        PrefUtils.setLongtitude(host.application, 0);
        click(find(MainScreenFragment.class), R.id.bMap);
        waitFor(shown(MapFragment.class));
        // Zoom 0 shows the camera was never moved to a place. The marker check reads the field
        // that mapOf has just set.
        assertEquals(0f, mapOf(find(MapFragment.class)).getCameraPosition().zoom, 0);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void sharingTellsThePlaceTheAddressAndTheNote() {
        parkedEarlier();
        // The note saved before launch is appended to both shared texts.
        PrefUtils.setNote(host.application, "Level -2, row F");
        launchMain(false);
        final MainScreenFragment mainScreen = find(MainScreenFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(mainScreen, R.id.address).equals(ADDRESS);
            }
        });
        click(mainScreen, R.id.btn_send);
        assertEquals(View.VISIBLE, view(mainScreen, R.id.rlSenderItems).getVisibility());

        click(mainScreen, R.id.llSms);
        // The started intent carries the SMS intent in EXTRA_INTENT. Its body holds the
        // coordinates, the address and the note, and the latitude reads 48.856602 because it was
        // stored as a float.
        Intent sms = shadowOf(host.application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My car is parked (48.856602, 2.3522) " + ADDRESS + " Level -2, row F",
                sms.getStringExtra("sms_body"));

        click(mainScreen, R.id.llMail);
        // The mail goes to an empty mailto: address and says "here" where the SMS gives the
        // coordinates.
        Intent mail = shadowOf(host.application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("My car is parked here " + ADDRESS + " Level -2, row F",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void withNoPlaceTheSharedTextSaysUnknown() {
        launchMain(false);
        click(find(MainScreenFragment.class), R.id.btn_send);
        click(find(MainScreenFragment.class), R.id.llSms);
        Intent sms = shadowOf(host.application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no place stored, the text reads "unknown." and keeps the trailing space.
        assertEquals("My car is parked unknown. ", sms.getStringExtra("sms_body"));
    }

    @Test
    public void noteIsEditedSavedAndRestored() {
        launchMain(false);
        click(find(MainScreenFragment.class), R.id.llNote);
        NoteFragment note = find(NoteFragment.class);
        EditText text = (EditText) view(note, R.id.etNote);
        // The note field is read-only until Edit makes it focusable and shows the edit group. Save
        // trims surrounding spaces, so "  Level -2, row F " is stored as "Level -2, row F", and
        // the field becomes read-only again.
        assertFalse(text.isFocusable());
        click(note, R.id.bEdit);
        assertTrue(text.isFocusable());
        assertEquals(View.VISIBLE, view(note, R.id.edit_group).getVisibility());
        text.setText("  Level -2, row F ");
        click(note, R.id.bSave);
        assertEquals("Level -2, row F", PrefUtils.getNote(activity));
        assertFalse(text.isFocusable());

        click(note, R.id.bEdit);
        text.setText("Somewhere else");
        // Cancel drops the unsaved text and puts back the stored note.
        click(note, R.id.bCancel);
        assertEquals("Level -2, row F", text.getText().toString());
        click(note, R.id.btn_back);
        assertNull(find(NoteFragment.class));
    }

    @Test
    public void locationIsAskedForAndFollowedOnceGranted() {
        // Launch asks for fine and coarse location, in that order, and nothing listens for fixes
        // until they are granted.
        launchMain(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        LocationManager locations = (LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(host.application).grantPermissions(request.requestedPermissions);
        // Granting in the shadow alone is not enough: the result callback must also be delivered
        // before the app starts its listener.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.run(100);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void refusedLocationIsNotAskedAgainWhenTheScreenResumes() {
        launchMain(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The request's dialog closes: the activity resumes.
        host.activityController().pause().resume();
        // After a refusal, the resume that follows the dialog must not send a new request, so the
        // last request object stays the same one.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
