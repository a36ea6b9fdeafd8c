// Stand-in for the map renderer's camera control (com.google.android.maps), which can't be had
// here: moves and zooms its MapView's state at once (no animation, no tiles).
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point);
	}

	/** Without animation this is the same as setCenter. */
	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	/** Sets the zoom level, kept within the map's range; returns the level now in use. */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}

	/** Picks the closest zoom level whose visible span still holds both spans (microdegrees). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MIN_ZOOM;
		while (zoom < MapView.MAX_ZOOM
				&& MapView.latitudeSpanAt(zoom + 1) >= Math.abs(latSpanE6)
				&& MapView.longitudeSpanAt(zoom + 1) >= Math.abs(lonSpanE6)) {
			zoom++;
		}
		mapView.zoomTo(zoom);
	}
}
