/*
 * Keeps the latest latitude and longitude in memory and hands them out as a LocationEntity. The
 * pair is fed either by the Play services listener from getGsmLocationListener or by
 * setLastKnownLocation. storeLocation copies the in-memory pair into PrefUtils, and
 * getLastKnownLocation reads that stored pair back, so it reflects only values saved by an earlier
 * storeLocation call.
 */
package com.renrinix.minikitneo2.android.utils;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.renrinix.minikitneo2.android.entries.LocationEntity;

public class LocationManagerMynos {

	private Context mContext;
	
	/**
	 * Both coordinates stay 0 until a fix arrives, so (0, 0) also means that no location is known.
	 */
	private double lastLatitude = 0;
	private double lastLongtitude = 0;
	
	public LocationManagerMynos(Context context) {
		mContext = context;
	}
	
	public LocationEntity getCurrentLocation() {
		return new LocationEntity(lastLatitude, lastLongtitude);
	}
	
	public LocationEntity getLastKnownLocation() {
		LocationEntity mLocationEntity = new LocationEntity();
		mLocationEntity.setLatitude(PrefUtils.getLatitude(mContext));
		mLocationEntity.setLongtitude(PrefUtils.getLongtitude(mContext));
		return mLocationEntity;
	}
	
	public void storeLocation() {
		// Narrowed to float because PrefUtils stores coordinates as floats.
		PrefUtils.setLatitude(mContext, (float) lastLatitude);
		PrefUtils.setLongtitude(mContext, (float) lastLongtitude);
	}
	
    private LocationListener gsmLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        	lastLatitude = location.getLatitude();
    		lastLongtitude = location.getLongitude();
        }     
    };
    
    public LocationListener getGsmLocationListener() {
    	return gsmLocationListener;
    }
    
    public void setLastKnownLocation(Location lastLocation) {
    	if(lastLocation!=null) {
    		lastLatitude = lastLocation.getLatitude();
    		lastLongtitude = lastLocation.getLongitude();
    	} else {
    		lastLatitude = 0;
    		lastLongtitude = 0;
    	}
    }

	
}
