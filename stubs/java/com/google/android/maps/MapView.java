// Stand-in for the map renderer and its tile service (com.google.android.maps), which can't be had
// here: no tiles are fetched. The view keeps the map state the app sets (centre, zoom, visible
// span, layer flags, built-in zoom controls), draws a plain background with its overlays on a
// flat latitude/longitude projection, and hands taps to its overlays (touch, or tap(GeoPoint)).
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private static final int STREET_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);
	private static final int SATELLITE_COLOR = Color.rgb(0x3B, 0x4A, 0x2F);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 3;
	private boolean satellite;
	private boolean streetView;
	private boolean traffic;
	private boolean builtInZoomControls;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			int w = getWidth(), h = getHeight();
			long dLon = (long) in.getLongitudeE6() - center.getLongitudeE6();
			long dLat = (long) in.getLatitudeE6() - center.getLatitudeE6();
			out.x = (int) (w / 2 + dLon * w / getLongitudeSpan());
			out.y = (int) (h / 2 - dLat * h / getLatitudeSpan());
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			int w = getWidth(), h = getHeight();
			if (w <= 0 || h <= 0) {
				return center;
			}
			long lon = center.getLongitudeE6() + (long) (x - w / 2) * getLongitudeSpan() / w;
			long lat = center.getLatitudeE6() - (long) (y - h / 2) * getLatitudeSpan() / h;
			return new GeoPoint((int) lat, (int) lon);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		// Any Context is accepted here, while the real MapView can only be created inside a
		// MapActivity.
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/** Visible latitude span in microdegrees at the current zoom. */
	public int getLatitudeSpan() {
		return latitudeSpanAt(zoom);
	}

	/** Visible longitude span in microdegrees at the current zoom. */
	public int getLongitudeSpan() {
		return longitudeSpanAt(zoom);
	}

	static int latitudeSpanAt(int zoomLevel) {
		// The span depends on zoom alone; the real view's span also follows its pixel size. Zoom 3
		// gives 180000000 >> 2 = 45,000,000 (45°).
		return 180000000 >> (zoomLevel - 1);
	}

	static int longitudeSpanAt(int zoomLevel) {
		return 360000000 >> (zoomLevel - 1);
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setStreetView(boolean on) {
		streetView = on;
		invalidate();
	}

	public boolean isStreetView() {
		return streetView;
	}

	/**
	 * Only stored: onDraw never reads it, while the real view draws a traffic layer.
	 */
	public void setTraffic(boolean on) {
		traffic = on;
		invalidate();
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
		invalidate();
	}

	public boolean isBuiltInZoomControls() {
		return builtInZoomControls;
	}

	void moveTo(GeoPoint point) {
		center = point;
		invalidate();
	}

	int zoomTo(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return zoom;
	}

	/**
	 * Offers a tap at the point to the overlays, topmost (last added) first, until one handles it.
	 * Returns whether one did.
	 */
	public boolean tap(GeoPoint point) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(point, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		int x = (int) event.getX(), y = (int) event.getY();
		int size = zoomButtonSize();
		if (builtInZoomControls && x >= getWidth() - 2 * size && y >= getHeight() - size) {
			// Left button zooms in, right button zooms out.
			zoomTo(zoom + (x < getWidth() - size ? 1 : -1));
			return true;
		}
		tap(projection.fromPixels(x, y));
		performClick();
		return true;
	}

	private int zoomButtonSize() {
		return (int) (40 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : STREET_COLOR);
		for (int pass = 0; pass < 2; pass++) {
			for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
				overlay.draw(canvas, this, pass == 0);
			}
		}
		if (builtInZoomControls) {
			int size = zoomButtonSize();
			int left = getWidth() - 2 * size, top = getHeight() - size;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawRect(left, top, getWidth(), getHeight(), paint);
			paint.setColor(Color.DKGRAY);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(size * 0.6f);
			canvas.drawText("+", left + size / 2f, top + size * 0.72f, paint);
			canvas.drawText("-", left + size * 1.5f, top + size * 0.72f, paint);
		}
	}
}
