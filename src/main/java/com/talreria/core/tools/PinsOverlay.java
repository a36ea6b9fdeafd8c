/*
 * Keeps its own list of pins and turns each pin into a map item on demand. Every change to that
 * list is followed by populate, so the base overlay rebuilds its items from size and createItem. A
 * tap opens a yes/no dialog and only a yes reaches the handler. The tap itself leaves the list
 * unchanged, so a pin leaves the overlay only through dropPin or setPins.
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
import com.talreria.core.model.Pin;

/**
 * Shows the user's dropped pins (stored in microdegrees). Tapping a pin asks whether to delete it
 * and hands a yes to the PinHandler.
 */
public class PinsOverlay extends ItemizedOverlay<OverlayItem> {

	public interface PinHandler {
		void deletePin(Pin pin);
	}

	private final Context mContext;
	private final PinHandler mHandler;
	private final ArrayList<Pin> mPins = new ArrayList<Pin>();

	public PinsOverlay(Context context, PinHandler handler, Drawable marker) {
		// boundCenterBottom places the marker so that the bottom centre of the image sits on the
		// pin's point.
		super(boundCenterBottom(marker));
		mContext = context;
		mHandler = handler;
		// populate runs even with no pins, so the base overlay starts out with a consistent, empty
		// item set.
		populate();
	}

	/**
	 * The pins are copied into the overlay's own list, so later changes to the caller's list have
	 * no effect until it is passed in again.
	 */
	public void setPins(ArrayList<Pin> pins) {
		mPins.clear();
		mPins.addAll(pins);
		populate();
	}

	public void addPin(Pin pin) {
		mPins.add(pin);
		populate();
	}

	/** Removes the pin, or the first one with the same title and position. */
	public void dropPin(Pin pin) {
		for (int i = 0; i < mPins.size(); i++) {
			Pin p = mPins.get(i);
			// String.valueOf turns a null title into "null" on both sides, so two untitled pins at
			// the same spot match. Only the first match is removed.
			if (p == pin || (p.getLatitude() == pin.getLatitude() && p.getLongitude() == pin.getLongitude()
					&& String.valueOf(p.getTitle()).equals(String.valueOf(pin.getTitle())))) {
				mPins.remove(i);
				break;
			}
		}
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		Pin pin = mPins.get(i);
		// Pin coordinates are already integer microdegrees, the unit GeoPoint takes; the snippet
		// is left empty.
		return new OverlayItem(new GeoPoint(pin.getLatitude(), pin.getLongitude()), pin.getTitle(), "");
	}

	@Override
	public int size() {
		return mPins.size();
	}

	@Override
	protected boolean onTap(int index) {
		final Pin pin = mPins.get(index);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.delete);
		builder.setMessage(pin.getTitle());
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mHandler.deletePin(pin);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		return true;
	}
}
