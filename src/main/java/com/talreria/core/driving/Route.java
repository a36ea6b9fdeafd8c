package com.talreria.core.driving;

import java.util.ArrayList;
import java.util.List;

import com.google.android.maps.GeoPoint;

/**
 * A route as the directions service returns it: its points in order and its total distance as
 * display text (e.g. "1.2 km").
 */
public class Route {

	private final List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private String totalDistance = "";

	/**
	 * The live list, not a copy; fetchRoute fills the route through it.
	 */
	public List<GeoPoint> getGeoPoints() {
		return geoPoints;
	}

	public String getTotalDistance() {
		return totalDistance;
	}

	/**
	 * Package-private, so only the driving package sets the distance.
	 */
	void setTotalDistance(String totalDistance) {
		this.totalDistance = totalDistance;
	}
}
