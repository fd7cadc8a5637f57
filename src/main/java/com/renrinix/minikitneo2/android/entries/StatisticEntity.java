/*
 * Plain container for call and noise statistics: an int percent and a long duration for each of
 * the nb, wb and fwb call groups, current and maximum noise-reduction and noise-level ints, and a
 * pi String. Every setter stores its value unchanged, with no range checks. Numbers stay 0 and pi
 * stays null until they are set.
 */
package com.renrinix.minikitneo2.android.entries;

public class StatisticEntity {
	/**
	 * Percent values are int and durations are long; any conversion between them is left to
	 * callers.
	 */
	private int nbCallsPercent;
	private long nbCallsDuration;
	private int wbCallsPercent;
	private long wbCallsDuration; 
	
	/**
	 * The current and maximum noise values are stored independently, so nothing keeps a current
	 * value at or below its maximum.
	 */
	private int noiseReduction;
	private int noiseLevel;
	private int noiseReductionMax;
	private int noiseLevelMax;
	
	private int fwbCallsPercent;
	private long fwbCallsDuration; 
	
	/**
	 * Stored as given; a null value stays null.
	 */
	private String pi;

	public int getNbCallsPercent() {
		return nbCallsPercent;
	}
	public void setNbCallsPercent(int nbCallsPercent) {
		this.nbCallsPercent = nbCallsPercent;
	}
	public long getNbCallsDuration() {
		return nbCallsDuration;
	}
	public void setNbCallsDuration(long nbCallsDuration) {
		this.nbCallsDuration = nbCallsDuration;
	}
	public int getWbCallsPercent() {
		return wbCallsPercent;
	}
	public void setWbCallsPercent(int wbCallsPercent) {
		this.wbCallsPercent = wbCallsPercent;
	}
	public long getWbCallsDuration() {
		return wbCallsDuration;
	}
	public void setWbCallsDuration(long wbCallsDuration) {
		this.wbCallsDuration = wbCallsDuration;
	}
	public int getNoiseLevel() {
		return noiseLevel;
	}
	public void setNoiseLevel(int noiseLevel) {
		this.noiseLevel = noiseLevel;
	}
	public int getNoiseReduction() {
		return noiseReduction;
	}
	public void setNoiseReduction(int noiseReduction) {
		this.noiseReduction = noiseReduction;
	}
	public int getNoiseLevelMax() {
		return noiseLevelMax;
	}
	public void setNoiseLevelMax(int noiseLevelMax) {
		this.noiseLevelMax = noiseLevelMax;
	}
	public int getNoiseReductionMax() {
		return noiseReductionMax;
	}
	public void setNoiseReductionMax(int noiseReductionMax) {
		this.noiseReductionMax = noiseReductionMax;
	}
	
	/**
	 * These accessors use upper-case FWB in their names, while the other accessors use camel case,
	 * so callers must use these exact names.
	 */
	public void setFWBCallsPercent(int fwbCallsPercent) {
		this.fwbCallsPercent = fwbCallsPercent;
	}
	public void setFWBCallsDuration(long fwbCallsDuration) {
		this.fwbCallsDuration = fwbCallsDuration;
	}
	public void setPi(String pi) {
		this.pi = pi;
	}
	
	public int getFWBCallsPercent() {
		return fwbCallsPercent;
	}
	public long getFWBCallsDuration() {
		return fwbCallsDuration;
	}
	public String getPi() {
        return pi;
    }
	
}
