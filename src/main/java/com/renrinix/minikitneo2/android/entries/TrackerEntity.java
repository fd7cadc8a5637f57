/*
 * Holds one String-to-String map by reference; getTrackersMap returns null until setTrackersMap is
 * called.
 */
package com.renrinix.minikitneo2.android.entries;

import java.util.Map;

public class TrackerEntity {
	private Map<String,String> trackersMap;
	
	public void setTrackersMap(Map<String,String> trackersMap) {
		this.trackersMap=trackersMap;
	}
	public Map<String,String> getTrackersMap(){
		return trackersMap;	
	}

}
