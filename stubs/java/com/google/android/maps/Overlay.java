// Stand-in for the map renderer's layer base class (com.google.android.maps), which can't be had
// here: something a MapView draws on top of its background and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws this layer; called twice per frame, first with shadow=true, then with shadow=false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Offered a tap at the given point; returns true when it handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
