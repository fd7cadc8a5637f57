/*
 * Parcelable value holding a latitude, a longitude and an optional address, with helpers that
 * format the coordinates as text. Each formatter uses the pattern "##.######" with the decimal
 * separator forced to a dot, so a comma-decimal locale still yields a dot. The result has up to
 * six fractional digits with trailing zeros dropped, e.g. 55.7558261 becomes "55.755826" and 12.5
 * becomes "12.5".
 */
package com.renrinix.minikitneo2.android.entries;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class LocationEntity implements Parcelable {

	private double mLatitude;
	private double mLongtitude;
	private String address;

	public LocationEntity() {
		address = null;
	}
	
	/**
	 * The address stays at its null default.
	 */
	public LocationEntity(double latitude, double longtitude) {
		mLatitude = latitude;
		mLongtitude = longtitude;
	}

	public void setLatitude(double latitude) {mLatitude = latitude;}
	public void setLongtitude(double longtitude) {mLongtitude = longtitude;}

	public double getLatitude() {return mLatitude;}
	public double getLongtitude() {return mLongtitude;}
	public String getLatitudeAsString() {
		DecimalFormatSymbols mDecimalFormatSymbols = new DecimalFormatSymbols();
		mDecimalFormatSymbols.setDecimalSeparator('.');	// with dot - "0.0"
		DecimalFormat df = new DecimalFormat("##.######", mDecimalFormatSymbols);
		return df.format(mLatitude);
	}
	public String getLongtitudeAsString() {
		DecimalFormatSymbols mDecimalFormatSymbols = new DecimalFormatSymbols();
		mDecimalFormatSymbols.setDecimalSeparator('.'); // with dot - "0.0"
		DecimalFormat df = new DecimalFormat("##.######", mDecimalFormatSymbols);
		return df.format(mLongtitude);
	}

	public boolean isValid() {
		// A point at exactly 0,0 counts as unset, because both coordinates are zero when no values
		// were given.
		return (mLatitude != 0) || (mLongtitude != 0);
	}


	// -------------------- DESCRIPTION ---------------------------------------
	public String getDescription() {

		// Produces "(latitude, longitude)" in the same six-digit dot format, e.g. "(55.755826,
		// 37.6173)".
		StringBuilder mStringBuilder = new StringBuilder("(");

		DecimalFormatSymbols mDecimalFormatSymbols = new DecimalFormatSymbols();
		mDecimalFormatSymbols.setDecimalSeparator('.'); // with dot - "0.0"
		DecimalFormat df = new DecimalFormat("##.######", mDecimalFormatSymbols);

		mStringBuilder.append(df.format(mLatitude))
		.append(", ")
		.append(df.format(mLongtitude))
		.append(")");

		return mStringBuilder.toString();
	}

	public void setAddress(String mAddress) {
		address = mAddress;
	}
	
	public String getAddress() {
		return address;
	}
	
	// ---------------- Parcel interface -------------------------
	public int describeContents() {
		return 0;
	}

	/**
	 * The order is latitude, longitude, address. createFromParcel reads the fields back in that
	 * order, and a null address comes back as null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongtitude);
		dest.writeString(address);
	}

	public static final Parcelable.Creator<LocationEntity> CREATOR 
	= new Parcelable.Creator<LocationEntity>() {

		public LocationEntity[] newArray(int size) {
			return null;
		}

		public LocationEntity createFromParcel(Parcel source) {

			LocationEntity mLocationEntity = new LocationEntity();
			mLocationEntity.mLatitude = source.readDouble();
			mLocationEntity.mLongtitude = source.readDouble();
			mLocationEntity.address = source.readString();
			return mLocationEntity;
		}
	};

}
