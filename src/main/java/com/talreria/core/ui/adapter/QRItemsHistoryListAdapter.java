/*
 * Lists the scanned QR items that QRManager holds when the adapter is built, one row per item
 * showing its content, its type and when it was scanned. getView reuses a recycled row or inflates
 * qr_history_item, then styles each of the three texts through style, using colours, fonts and
 * sizes from the application configuration. The list is read once, in the constructor; nothing in
 * this adapter reloads it.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.QRManager;

/**
 * History of scanned QR items: the content, its type and when it was scanned.
 */
public class QRItemsHistoryListAdapter extends ArrayAdapter<QRItem> {

	private ApplicationConfiguration ac;
	private LayoutInflater inflater;

	public QRItemsHistoryListAdapter(Activity activity, ApplicationConfiguration ac) {
		super(activity, R.layout.qr_history_item, QRManager.getInstance(activity).getAllQRItems());
		this.ac = ac;
		inflater = activity.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView avoids inflating a new row on every scroll; the false flag leaves
		// attaching the row to the list itself.
		View v = convertView != null ? convertView : inflater.inflate(R.layout.qr_history_item, parent, false);
		QRItem item = getItem(position);

		TextView content = (TextView) v.findViewById(R.id.title);
		style(content, ac.getTableTextPrimaryColor(), ac.getTableCellPrimaryFontName(), ac.getTableCellPrimaryFontPoints());
		content.setText(item.getContent());

		TextView type = (TextView) v.findViewById(R.id.summary);
		style(type, ac.getTableTextSecondaryColor(), ac.getTableCellSecondaryFontName(), ac.getTableCellSecondaryFontPoints());
		type.setText(item.getType());

		TextView date = (TextView) v.findViewById(R.id.itemTime);
		// Passing 0 as the size keeps the layout's own text size for the time, because style only
		// resizes on a non-zero value.
		style(date, ac.getTableTextSecondaryColor(), ac.getTableCellSecondaryFontName(), 0);
		date.setText(Utils.DATE_TIME_FORMAT.format(item.getCreated()));

		return v;
	}

	/**
	 * The colour is always set, the typeface only when Utils finds one for the name, and the size
	 * only when fontPoints is not 0, so a configured size of 0 keeps the size from the layout.
	 */
	private void style(TextView tv, String color, String fontName, double fontPoints) {
		tv.setTextColor(Utils.getColorValue(color));
		Typeface tf = Utils.getTypeface(getContext(), fontName);
		if (tf != null) {
			tv.setTypeface(tf);
		}
		if (fontPoints != 0) {
			tv.setTextSize((float) fontPoints);
		}
	}
}
