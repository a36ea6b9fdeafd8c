// Stand-in for the map renderer's marker layer (com.google.android.maps), which can't be had here:
// a list-backed overlay whose subclass supplies the items (size/createItem, read by populate);
// it draws each item's marker (or the default one) at the item's point and maps taps to items.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the subclass's items again (size() of them, through createItem); call after they change. */
	protected void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	/** The i-th item as of the last populate(). */
	public final Item getItem(int i) {
		return items.get(i);
	}

	/** Called when the item at index is tapped; returns whether the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Finds the tapped item: first one whose point equals p, else the topmost one whose marker,
	 * placed at its point, covers p on screen. Hands its index to onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getPoint().equals(p)) {
				return onTap(i);
			}
		}
		Projection projection = mapView.getProjection();
		Point tapped = projection.toPixels(p, null);
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), at);
			Rect bounds = marker.getBounds();
			if (bounds.contains(tapped.x - at.x, tapped.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// This stub draws nothing in the shadow pass, unlike the Google Maps library, which draws
		// each marker's shadow there.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	/** Sets the drawable's bounds so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = Math.max(0, d.getIntrinsicWidth());
		int h = Math.max(0, d.getIntrinsicHeight());
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}
}
