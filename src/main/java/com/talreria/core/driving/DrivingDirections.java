package com.talreria.core.driving;

import com.google.android.maps.GeoPoint;

/**
 * Looks up a route between two points and reports it to a listener on the UI thread.
 */
public interface DrivingDirections {

	enum Mode {
		DRIVING, WALKING
	}

	interface IDirectionsListener {
		/**
		 * mode is the value passed to driveTo, handed back unchanged.
		 */
		void onDirectionsAvailable(Route route, Mode mode);

		void onDirectionsNotAvailable();
	}

	/** Starts the lookup and returns at once; exactly one listener method is called later. */
	void driveTo(GeoPoint start, GeoPoint end, Mode mode, IDirectionsListener listener);
}
