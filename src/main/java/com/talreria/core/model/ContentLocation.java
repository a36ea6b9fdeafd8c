package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Where a map item sits and how much of the map around it to show. All values are in degrees;
 * the map view type is "Map", "Satellite" or "Hybrid", and empty means the app default.
 */
public class ContentLocation implements Serializable {

	private static final long serialVersionUID = 7261938104635275103L;

	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String LATITUDE_DELTA = "LatitudeDelta";
	private static final String LONGITUDE_DELTA = "LongitudeDelta";
	private static final String MAP_VIEW_TYPE = "MapViewType";

	private double latitude;
	private double longitude;
	private double latitudeDelta;
	private double longitudeDelta;
	private String mapViewType;

	public ContentLocation() {
	}

	/**
	 * An absent number gives 0.0; a present but non-numeric one throws NumberFormatException.
	 */
	public ContentLocation(Map<String, ?> data) {
		// Each value arrives as a string, e.g. "48.85" becomes 48.85; a non-string value throws
		// ClassCastException.
		latitude = parseDouble((String) data.get(LATITUDE));
		longitude = parseDouble((String) data.get(LONGITUDE));
		latitudeDelta = parseDouble((String) data.get(LATITUDE_DELTA));
		longitudeDelta = parseDouble((String) data.get(LONGITUDE_DELTA));
		mapViewType = Utils.getDefault((String) data.get(MAP_VIEW_TYPE));
	}

	/**
	 * Double.parseDouble accepts surrounding whitespace, "NaN" and "Infinity", so those come
	 * through as numbers.
	 */
	private static double parseDouble(String s) {
		return s == null ? 0.0d : Double.parseDouble(s);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitudeDelta() {
		return latitudeDelta;
	}

	public double getLongitudeDelta() {
		return longitudeDelta;
	}

	public String getMapViewType() {
		return mapViewType;
	}

	/**
	 * The four doubles, then the view type. readObject reads the same order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeDouble(latitude);
		oos.writeDouble(longitude);
		oos.writeDouble(latitudeDelta);
		oos.writeDouble(longitudeDelta);
		// writeUTF throws NullPointerException on a null view type, as on an object built with the
		// no-argument constructor.
		oos.writeUTF(mapViewType);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		latitude = ois.readDouble();
		longitude = ois.readDouble();
		latitudeDelta = ois.readDouble();
		longitudeDelta = ois.readDouble();
		mapViewType = ois.readUTF();
	}
}
