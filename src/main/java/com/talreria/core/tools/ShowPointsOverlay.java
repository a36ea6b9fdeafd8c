/*
 * Holds ready-made overlay items for a map, one of which may be marked as the user's own position.
 * The base overlay reads them through size and createItem after the populate call that follows
 * each change. Tapping any other item opens a three-choice dialog. The chosen index is mapped to
 * showPath, directions or navigate, and the handler is given the tapped item's point.
 */
package com.talreria.core.tools;

import java.util.ArrayList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.talreria.core.R;

/**
 * Shows the content points and the own-position item. Tapping a content point asks whether to
 * show the path to it, get directions or navigate there, and hands the choice to the MapHandler.
 */
public class ShowPointsOverlay extends ItemizedOverlay<OverlayItem> {

	public interface MapHandler {
		void showPath(GeoPoint point);

		void directions(GeoPoint point);

		void navigate(GeoPoint point);
	}

	private final Context mContext;
	private final MapHandler mHandler;
	private final ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
	/** The own-position item; it is drawn but offers no route to itself. */
	private OverlayItem mCurrentItem;

	public ShowPointsOverlay(Context context, MapHandler handler, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		mHandler = handler;
		populate();
	}

	/**
	 * Also drops the own-position marker, so after clear no item counts as the user's position
	 * until addCurrentItem is called again.
	 */
	public void clear() {
		mItems.clear();
		mCurrentItem = null;
		populate();
	}

	/**
	 * The item is added like any other and also remembered, so it is drawn but taps on it are
	 * ignored. Calling this twice leaves the earlier item in the list as an ordinary, tappable
	 * point.
	 */
	public void addCurrentItem(OverlayItem item) {
		mCurrentItem = item;
		addOverlay(item);
	}

	public void addOverlay(OverlayItem item) {
		mItems.add(item);
		populate();
	}

	/**
	 * One populate covers the whole batch instead of one per item.
	 */
	public void addOverlays(ArrayList<OverlayItem> items) {
		mItems.addAll(items);
		populate();
	}

	/**
	 * Removal matches by equals, but the own-position reference is forgotten only when that very
	 * object is passed.
	 */
	public void removeOverlay(OverlayItem item) {
		mItems.remove(item);
		if (item == mCurrentItem) {
			mCurrentItem = null;
		}
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);
		// Returning false leaves the tap unhandled, so it passes on to other overlays or the map.
		if (item == mCurrentItem) {
			return false;
		}
		final GeoPoint point = item.getPoint();
		CharSequence[] actions = new CharSequence[] { mContext.getString(R.string.showPath),
				mContext.getString(R.string.directions), mContext.getString(R.string.navigate) };
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.path_action_question);
		builder.setItems(actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					mHandler.showPath(point);
				} else if (which == 1) {
					mHandler.directions(point);
				} else {
					mHandler.navigate(point);
				}
			}
		});
		builder.create().show();
		return true;
	}
}
