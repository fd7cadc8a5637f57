/*
 * Parcelable holder for a two-phone setup: an active flag, which of the two phones is selected,
 * and the main and secondary phone strings. init restores the defaults: inactive, main selected,
 * both phones null. The constructor calls init, and callers can also call it to clear a reused
 * instance.
 */
package com.renrinix.minikitneo2.android.entries;

import android.os.Parcel;
import android.os.Parcelable;

public class DoubleHFPEntity implements Parcelable {

	private boolean isActive;
	private boolean isMainPhone;	// main - true; secondary - false;
	private String MainPhone;
	private String SecondaryPhone;

	public DoubleHFPEntity() {
		init();
	}

	public void init() {
		isActive = false;
		isMainPhone = true;
		MainPhone = null;
		SecondaryPhone = null;
	}

	public boolean isActiveState() {
		return isActive;
	}

	public boolean isMainPhone() {
		return isMainPhone;
	}

	public String getMainPhone() {
		return MainPhone;
	}

	public String getSecondaryPhone() {
		return SecondaryPhone;
	}

	public void setIsActiveState(boolean isActive) {
		this.isActive = isActive;
	}

	public void setIsMainPhone(boolean isMainPhone) {
		this.isMainPhone = isMainPhone;
	}

	public void setMainPhone(String mainPhone) {
		MainPhone = mainPhone;
	}

	public void setSecondaryPhone(String secondaryPhone) {
		SecondaryPhone = secondaryPhone;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Both flags go into one boolean array, followed by the main phone and then the secondary
		// phone. createFromParcel reads a two-element array and then the strings in that same
		// order, so both sides must change together.
		boolean[] booleanFields = {isActive, isMainPhone};
		dest.writeBooleanArray(booleanFields);
		dest.writeString(MainPhone);
		dest.writeString(SecondaryPhone);
	}

	public static final Parcelable.Creator<DoubleHFPEntity> CREATOR = new Parcelable.Creator<DoubleHFPEntity>() {
		public DoubleHFPEntity createFromParcel(Parcel source) {
			DoubleHFPEntity mDoubleHFPEntity = new DoubleHFPEntity();
			boolean[] booleanFields = new boolean[2];
			source.readBooleanArray(booleanFields);
			mDoubleHFPEntity.isActive = booleanFields[0];
			mDoubleHFPEntity.isMainPhone = booleanFields[1];
			mDoubleHFPEntity.MainPhone = source.readString();
			mDoubleHFPEntity.SecondaryPhone = source.readString();
			return mDoubleHFPEntity;
		}
		public DoubleHFPEntity[] newArray(int size) {return null;}
	};
}
