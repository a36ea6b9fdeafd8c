package com.talreria.core.model;

/**
 * A user-dropped map pin. Latitude and longitude are in microdegrees (GeoPoint E6).
 */
public class Pin {

	private String title;
	/**
	 * Microdegrees: 48.856613 degrees is stored as 48856613, which fits an int for any valid
	 * coordinate.
	 */
	private int latitude;
	private int longitude;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
}
