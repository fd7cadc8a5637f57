/*
 * Holds device settings in memory: five boolean flags with fixed defaults, and two phone display
 * names that start as the localized unknown string from the given Context. The Context is kept so
 * that the secondary-name setter can restore that placeholder later. Nothing here is persisted;
 * callers read and write every value through the getters and setters.
 */
package com.renrinix.minikitneo2.android.entries;

import android.content.Context;
import android.util.Log;

import com.renrinix.minikitneo2.android.R;

public class SettingEntity {
	
	/**
	 * Defaults apply until a setter runs: HFP on, primary phone off, voice recognition on,
	 * incoming-call magic words on and outgoing-call magic words off.
	 */
	private boolean isHFP_Active=true;
	private boolean isPrimaryPhone=false;
	private boolean isVoiceRecognitionFromMinikit=true;
	private boolean isMagicWordsIncomingCall=true;
	private boolean isMagicWordsOutgoingCall=false;
	
	private String primaryPhonenName;
	private String secondaryPhonenName;
	
	private Context context;
	
	/**
	 * The Context must be non-null, because both names are resolved from the unknown string
	 * resource here and the Context is reused in setSecondaryPhonenName.
	 */
	public SettingEntity(Context context) {
		this.context=context;
		primaryPhonenName=context.getString(R.string.unknown);
		secondaryPhonenName=context.getString(R.string.unknown);;
	}
		
	public String getPrimaryPhonenName() {
		return primaryPhonenName;
	}
	
	public void setPrimaryPhonenName(String primaryPhonenName) {
		// The literal "Unknown" is ignored, so the previous name stays; any other value replaces
		// it. A null argument throws NullPointerException from equals.
		if (!primaryPhonenName.equals("Unknown")) {
			this.primaryPhonenName=primaryPhonenName;
		}
	}
	
	public String getSecondaryPhonenName() {
		return secondaryPhonenName;
	}
	
	public void setSecondaryPhonenName(String secondaryPhonenName) {
		// Unlike the primary setter, the literal "Unknown" resets the name to the localized
		// unknown resource instead of keeping the old value.
		if (!secondaryPhonenName.equals("Unknown")) {
			this.secondaryPhonenName=secondaryPhonenName;
		}else{
			this.secondaryPhonenName=context.getString(R.string.unknown);
		}
	}
		
	public boolean isHFP_Active() {	
		return isHFP_Active;
	}
	
	public void setHFP_Active(boolean hfp) {
		// Each change is logged under the syncDebug tag before it is stored.
		Log.i("syncDebug","hfp="+hfp);
		this.isHFP_Active = hfp;
	}
	
	public boolean isPrimaryPhone() {
		return isPrimaryPhone;
	}
	
	public void setPrimaryPhone(boolean isPrimaryPhone) {
		this.isPrimaryPhone = isPrimaryPhone;
	}
	
	public boolean isVoiceRecognitionFromMinikit() {
		return isVoiceRecognitionFromMinikit;
	}
	
	public void setVoiceRecognitionFromMinikit(boolean isVoiceRecognitionFromMinikit) {
		this.isVoiceRecognitionFromMinikit = isVoiceRecognitionFromMinikit;
	}
	
	public boolean isMagicWordsIncomingCall() {
		return isMagicWordsIncomingCall;
	}
	
	public void setMagicWordsIncomingCall(boolean isMagicWordsIncomingCall) {
		this.isMagicWordsIncomingCall = isMagicWordsIncomingCall;
	}
	
	public boolean isMagicWordsOutgoingCall() {
		return isMagicWordsOutgoingCall;
	}
	
	public void setMagicWordsOutgoingCall(boolean isMagicWordsOutgoingCall) {
		this.isMagicWordsOutgoingCall = isMagicWordsOutgoingCall;
	}
}
