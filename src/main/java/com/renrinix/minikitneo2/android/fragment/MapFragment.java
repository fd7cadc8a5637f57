/*
 * Shows the activity's last known location on a Google MapView, together with its street address.
 * The location is read once, when the view is built; the map callback and the address task both
 * use that same value. The camera is centred and a pin is added only once the map is ready. The
 * address comes from an asynchronous ConvertLocation task. The fragment's lifecycle calls are
 * forwarded to the MapView, which the Maps library requires for the view to work.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.entries.LocationEntity;
import com.renrinix.minikitneo2.android.utils.ConvertLocation;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * Full-screen map of where the car was parked, with its address.
 */
public class MapFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Used only when the location is valid; an invalid one gets zoom 0 instead.
     */
    private final float MAP_ZOOM = 15;

    private MapView mapView;
    private TextView address;
    private LocationEntity mLocationEntity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        initHeader(rootView, R.string.map_title, this);
        rootView.findViewById(R.id.btn_header_right).setVisibility(View.GONE);
        address = (TextView) rootView.findViewById(R.id.address);

        // Null while the service is not bound.
        mLocationEntity = ((MainActivity) getActivity()).getLastKnowLocation();

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // Initialises the Maps library, so that the camera and bitmap factories used in the
        // callback can run.
        MapsInitializer.initialize(getActivity());
        // The MapView needs its own onCreate, with the saved state, before getMapAsync and the
        // forwarded lifecycle calls.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // When there is no location, the map stays at its default camera with no pin.
                if (googleMap != null && mLocationEntity != null) {
                    LatLng latLng = new LatLng(mLocationEntity.getLatitude(), mLocationEntity.getLongtitude());
                    // Same zoom as the main screen's map: the whole world for an invalid location.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                            mLocationEntity.isValid() ? MAP_ZOOM : 0));
                    if (mLocationEntity.isValid()) {
                        // The pin drawable comes from a theme attribute, so it follows the current
                        // theme.
                        int mapPinRes = ThemeUtils.getThemeAttribute(getActivity(), R.attr.map_pin).resourceId;
                        googleMap.addMarker(new MarkerOptions().position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(mapPinRes)));
                    }
                }
            }
        });

        // Without a location, no lookup starts and the address view keeps its text from the
        // layout.
        if (mLocationEntity != null) {
            new ConvertLocation(getActivity()) {
                @Override
                protected void onPreExecute() {
                    address.setText(R.string.loading_info);
                }

                @Override
                protected void onPostExecute(String result) {
                    // A failed lookup gives null, which is shown as an empty line rather than
                    // leaving the loading text in place.
                    address.setText(result != null ? result : "");
                }
            }.execute(mLocationEntity);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Null when onCreateView never ran, for example when the fragment was destroyed before it
        // got a view.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            getFragmentManager().popBackStack();
        }
    }
}
