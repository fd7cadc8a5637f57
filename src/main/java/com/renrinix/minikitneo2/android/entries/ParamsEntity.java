/*
 * Parcelable holder for four device parameters reported as strings: firmware language, firmware
 * version, Bluetooth address and PI number. Each stays null until its setter runs. init resets all
 * four to null, and the constructor uses it. toString renders the fields for logs and writes
 * "null" for any that are unset.
 */
package com.renrinix.minikitneo2.android.entries;

import android.os.Parcel;
import android.os.Parcelable;

public class ParamsEntity implements Parcelable {

	private String firmware_language;
	private String firmware_version;
	private String bluetooth_address;
	private String pi_number;

	public ParamsEntity() {
		init();
	}

	public void init() {
		firmware_language = null;
		firmware_version = null;
		bluetooth_address = null;
		pi_number = null;
	}

	public String getFirmwareLanguage() {
		return firmware_language;
	}

	public String getFirmwareVersion() {
		return firmware_version;
	}

	public String getBluetoothAddress() {
		return bluetooth_address;
	}

	public String getPi() {
		return pi_number;
	}

	public void setFirmwareLanguage(String firmwareLanguage) {
		this.firmware_language = firmwareLanguage;
	}

	public void setFrimwareVersion(String firmwareVersion) {
		this.firmware_version = firmwareVersion;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		this.bluetooth_address = bluetoothAddress;
	}

	public void setPi(String pi) {
		this.pi_number = pi;
	}

	//-----------------------Writing parcel--------------------------
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Parcel order is language, version, address, pi. createFromParcel reads in the same order,
		// so any added field must be appended on both sides.
		dest.writeString(firmware_language);
		dest.writeString(firmware_version);
		dest.writeString(bluetooth_address);
		dest.writeString(pi_number);
	}

	public static final Parcelable.Creator<ParamsEntity> CREATOR = new Parcelable.Creator<ParamsEntity>() {

		public ParamsEntity[] newArray(int size) {
			return null;
		}

		public ParamsEntity createFromParcel(Parcel source) {
			// Created through the constructor, so the fields start null and are then overwritten
			// from the parcel in the order they were written.
			ParamsEntity mParamsEntity = new ParamsEntity();
			mParamsEntity.firmware_language = source.readString();
			mParamsEntity.firmware_version = source.readString();
			mParamsEntity.bluetooth_address = source.readString();
			mParamsEntity.pi_number = source.readString();
			return mParamsEntity;
		}
	};

	@Override
	public String toString() {
		// The output starts with the object's identity-based hash code and uses "software_" labels
		// for the two firmware fields, e.g. "1234 - software_language:en software_version:null
		// bluetooth_address:null pi_number:null".
		StringBuilder result = new StringBuilder();
		result.append(hashCode()).append(" - ");
		result.append("software_language:");
		if (firmware_language != null) result.append(firmware_language);
		else result.append("null");
		result.append(" software_version:");
		if (firmware_version != null) result.append(firmware_version);
		else result.append("null");
		result.append(" bluetooth_address:");
		if (bluetooth_address != null) result.append(bluetooth_address);
		else result.append("null");
		result.append(" pi_number:");
		if (pi_number != null) result.append(pi_number);
		else result.append("null");
		return result.toString();
	}
}
