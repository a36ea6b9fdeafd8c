// Stand-in for the map renderer's screen projection (com.google.android.maps), which can't be had
// here: converts between points and pixels of a MapView's current view.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Writes the pixel position of the point into out (a new Point when out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
