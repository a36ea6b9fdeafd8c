/*
 * Feeds a pager with one page per tweet, each built in code: a vertical LinearLayout with the user
 * name in bold primary style above the message in secondary style. instantiateItem adds the page
 * to the container and returns the page itself as its key, which isViewFromObject compares by
 * identity and destroyItem removes again. getCount and instantiateItem both read the same list, so
 * positions always index into it.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Tweet;

import java.util.ArrayList;

/**
 * Pages of a Twitter feed row: one page per tweet, with the user name above the message.
 * The owner of the pager advances the pages.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private Context context;
	private ApplicationConfiguration ac;
	private ArrayList<Tweet> tweets;

	public ViewPagerAdapter(Context context, ApplicationConfiguration ac, ArrayList<Tweet> tweets) {
		this.context = context;
		this.ac = ac;
		// A category without tweets gives an empty pager.
		this.tweets = tweets != null ? tweets : new ArrayList<Tweet>();
	}

	@Override
	public int getCount() {
		return tweets.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key handed out by instantiateItem is the page view itself, so identity is the whole
		// test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Tweet tweet = tweets.get(position);

		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		// 4 dip of padding on every side, converted to pixels for the device density.
		int padding = Utils.fromDipToPixels(context, 4);
		page.setPadding(padding, padding, padding, padding);

		TextView username = new TextView(context);
		username.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(context, ac.getTableCellPrimaryFontName());
		// Unlike the message, the bold style is applied even when no typeface is found; TextView
		// then uses the default family in bold.
		username.setTypeface(tf, Typeface.BOLD);
		if (ac.getTableCellPrimaryFontPoints() != 0) {
			username.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		username.setText(tweet.username);
		page.addView(username);

		TextView message = new TextView(context);
		message.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface stf = Utils.getTypeface(context, ac.getTableCellSecondaryFontName());
		if (stf != null) {
			message.setTypeface(stf);
		}
		if (ac.getTableCellSecondaryFontPoints() != 0) {
			message.setTextSize((float) ac.getTableCellSecondaryFontPoints());
		}
		message.setText(tweet.message);
		page.addView(message);

		// The page has to be added to the container here; the pager only keeps the returned object
		// as a key.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the very view that instantiateItem added, reached through its key.
		container.removeView((View) object);
	}
}
