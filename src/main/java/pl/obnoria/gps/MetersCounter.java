/*
 * Adds up travelled distance along a series of TrackPoints, measuring each new point from the last
 * accepted start point with Location.distanceBetween. countAtomicDistance accepts a step only if
 * it is at least a third of both points' accuracies, while countAtomicDistanceLowQuality accepts
 * every step. An accepted point becomes the new start and is appended to the list, and
 * lastDistance keeps the total from before the latest step. A start point must be given through
 * the constructor or setter before either count method is called; isStartPointPresent reports
 * whether one is set.
 */
package pl.obnoria.gps;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import pl.obnoria.model.TrackPoint;

public class MetersCounter {

	private static final boolean DEBUG = false;
	private static final String TAG = "MetersCounter";

	private TrackPoint tempStartTrackPoint = null;

	private List<TrackPoint> tpsMetersCounter = null;

	/**
	 * Filtered steps add to both totals, low-quality steps add only to totalDistance, and the
	 * setters can reset each total on its own.
	 */
	private float totalDistance = 0;
	private float metaTotalDistance = 0;
	private float lastDistance = 0;

	public MetersCounter() {
		tpsMetersCounter = new ArrayList<TrackPoint>();
	}

	public MetersCounter(TrackPoint startTrackPoint) {
		tpsMetersCounter = new ArrayList<TrackPoint>();
		tempStartTrackPoint = startTrackPoint;
	}

	/**
	 * Example: with a start accuracy of 30 m and an end accuracy of 12 m, the thresholds are 10 m
	 * and 4 m, so an 8 m step is rejected and an 11 m step is accepted. A rejected point does not
	 * become the start, so small moves add up until they pass the threshold.
	 */
	public float countAtomicDistance(TrackPoint endTps) {
		float[] results = new float[] { 0.0f, 0.0f, 0.0f };

		Location.distanceBetween(tempStartTrackPoint.getLat(),
				tempStartTrackPoint.getLon(), endTps.getLat(), endTps.getLon(),
				results);

		// jesli distance w [0], czyli liniowa odleglosc jest:
		// 1) >= 1/3 dokladnosci GPS (acc) punktu startowego TrackPointa
		if (results[0] >= tempStartTrackPoint.getAcc() / 3.0
		// 2) i jednoczesnie >= 1/3 dokladnosci GPS (acc) punktu koñcowego
		// TrackPointa
				&& results[0] >= endTps.getAcc() / 3.0) {

			// Storing the total before adding lets a caller get the accepted step as total minus
			// lastDistance.
			this.setLastDistance(this.totalDistance);
			totalDistance += results[0];
			metaTotalDistance += results[0];
			tempStartTrackPoint = endTps;
			tpsMetersCounter.add(tempStartTrackPoint);
		}

		return totalDistance;
	}

	/**
	 * Every step is added, including jitter, and metaTotalDistance is left unchanged.
	 */
	public float countAtomicDistanceLowQuality(TrackPoint endTps) {
		float[] results = new float[] { 0.0f, 0.0f, 0.0f };

		Location.distanceBetween(tempStartTrackPoint.getLat(),
				tempStartTrackPoint.getLon(), endTps.getLat(), endTps.getLon(),
				results);

		this.setLastDistance(this.totalDistance);
		totalDistance += results[0];
		tempStartTrackPoint = endTps;
		tpsMetersCounter.add(tempStartTrackPoint);

		return totalDistance;
	}

	public boolean isStartPointPresent() {
		return (tempStartTrackPoint != null);
	}

	public TrackPoint getTempStartTrackPoint() {
		return tempStartTrackPoint;
	}

	public void setTempStartTrackPoint(TrackPoint tempStartTrackPoint) {
		this.tempStartTrackPoint = tempStartTrackPoint;
	}

	public List<TrackPoint> getTpsMetersCounter() {
		return tpsMetersCounter;
	}

	public void setTpsMetersCounter(List<TrackPoint> tpsMetersCounter) {
		this.tpsMetersCounter = tpsMetersCounter;
	}

	public float getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(float totalDistance) {
		this.totalDistance = totalDistance;
	}

	public float getLastDistance() {
		return lastDistance;
	}

	public void setLastDistance(float lastDistance) {
		this.lastDistance = lastDistance;
	}

	public float getMetaTotalDistance() {
		return metaTotalDistance;
	}

	public void setMetaTotalDistance(float metaTotalDistance) {
		this.metaTotalDistance = metaTotalDistance;
	}

}
