/*
 * Turns the first LocationEntity into one readable address line on a background thread with
 * Geocoder, asking for at most one match. Up to three address lines are joined. A geocoder
 * failure, an empty result or a null address gives null.
 */
package com.renrinix.minikitneo2.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.renrinix.minikitneo2.android.entries.LocationEntity;

import java.util.List;

public class ConvertLocation extends AsyncTask<LocationEntity, Void, String> {
	private Context mContext;
    public ConvertLocation(Context context) {
    	super();
    	this.mContext=context;
    }

    @Override
    protected String doInBackground(LocationEntity... location) {
    	
    	LocationEntity mLocationEntity = location[0];
    	
    	
    	Geocoder geocoder = new Geocoder(mContext);
		List<Address> addresses = null;

		try {
		// Any exception from the lookup ends the task with null.
		addresses = geocoder.getFromLocation(mLocationEntity.getLatitude(), mLocationEntity.getLongtitude(), 1);
		} catch (Exception ioException) {
		
		return null;
		}
		try

		{
			
			StringBuilder mAddressBuilder = new StringBuilder();
		// An empty list makes get(0) throw, and the catch below turns that into null.
		Address address = addresses.get(0);
		if (address==null){
			return null;
		}else{
			   // Join the first three address lines
            if (address.getAddressLine(0)!=null){
            	mAddressBuilder.append(address.getAddressLine(0)).append(", ");
            }
            if (address.getAddressLine(1)!=null){
            	mAddressBuilder.append(address.getAddressLine(1)).append(", ");
            }
            if (address.getAddressLine(2)!=null){
            	mAddressBuilder.append(address.getAddressLine(2)).append(".");
            }
		    return mAddressBuilder.toString();
		}
		}
		catch (Exception e){
		    return null;
		}

        
    }
    
}
