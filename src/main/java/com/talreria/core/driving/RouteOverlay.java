/*
 * Draws one straight leg of a route on a map as a thick translucent line. The end points are
 * projected to screen pixels afresh on each draw, so the line follows panning and zooming. One
 * overlay per leg makes up the whole route, and the mode value decides whether a start dot or an
 * end dot is added.
 */
package com.talreria.core.driving;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One segment of a route. mode: 1 = first segment (marks the start), 2 = in between,
 * 3 = last segment (marks the end).
 */
public class RouteOverlay extends Overlay {

	private static final int ROUTE_COLOR = Color.argb(0xC0, 0x1E, 0x5A, 0xD6);
	private static final int START_COLOR = Color.rgb(0x2E, 0x9E, 0x3A);
	private static final int END_COLOR = Color.rgb(0xD0, 0x30, 0x30);

	private final GeoPoint from;
	private final GeoPoint to;
	private final int mode;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteOverlay(GeoPoint from, GeoPoint to, int mode) {
		this.from = from;
		this.to = to;
		this.mode = mode;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass is skipped, so each leg is drawn once per frame.
		if (shadow) {
			return;
		}
		float density = mapView.getResources().getDisplayMetrics().density;
		Projection projection = mapView.getProjection();
		Point a = projection.toPixels(from, null);
		Point b = projection.toPixels(to, null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Sizes scale with screen density: at density 2 the line is 10 px wide and the dots have a
		// 14 px radius.
		paint.setStrokeWidth(5 * density);
		paint.setColor(ROUTE_COLOR);
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
		paint.setStyle(Paint.Style.FILL);
		// Any mode other than 1 or 3 draws only the line.
		if (mode == 1) {
			paint.setColor(START_COLOR);
			canvas.drawCircle(a.x, a.y, 7 * density, paint);
		} else if (mode == 3) {
			paint.setColor(END_COLOR);
			canvas.drawCircle(b.x, b.y, 7 * density, paint);
		}
	}
}
