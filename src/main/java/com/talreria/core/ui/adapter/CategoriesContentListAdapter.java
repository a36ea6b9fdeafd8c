/*
 * Adapts a CategoryContentList to an expandable list: each group is one CategoryContent entry and
 * its children are that entry's ContentHeader items. setCategoryContentList stores the list,
 * replaces the headers of TwitterFeed entries with a single header built from fetched tweets,
 * sorts headers for notification lists, and then refreshes the view. getGroupView and getChildView
 * inflate or recycle rows, style them from the ApplicationConfiguration and CategoryConfiguration,
 * and load images through Utils.setDrawable with a shared cache. resume starts a background poller
 * whose Handler updates download progress bars found by content-id tags and opens a file once it
 * is no longer the current download; clean stops the poller and empties the cache.
 */
package com.talreria.core.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.tools.TwitterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * getGroupCount returns 0 while ccl is unset, but the other get methods dereference ccl, so they
 * rely on setCategoryContentList having run first.
 */
public class CategoriesContentListAdapter extends BaseExpandableListAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "CategoriesContentListAdapter";

	/**
	 * Identity of the running poller. resume and clean write it and the poller thread reads it, so
	 * it is volatile and the loop sees the cleared value.
	 */
	private volatile Thread downloadStatusUpdateThread;

	/**
	 * The path that was downloading at the previous Handler tick. When it differs from the
	 * manager's current file, that download is treated as finished.
	 */
	String downloadingFile;

	/**
	 * In search mode rows never show the new icon or bold text, and group views show only the
	 * search category image.
	 */
	protected boolean search;

	/**
	 * Passed to the Utils.setDrawable calls that accept a cache, and emptied by clean().
	 */
	protected HashMap<String, Drawable> imagesCache = new HashMap<String, Drawable>();

	ApplicationConfiguration ac;

	CategoryConfiguration categoryConfiguration;

	LayoutInflater inflater;

	public CategoryContentList ccl;

	protected Activity activity;

	/**
	 * The inflater taken here is used for every row and header view this adapter creates.
	 */
	public CategoriesContentListAdapter(Activity activity, ApplicationConfiguration ac,
			CategoryConfiguration cc) {
		this.ac = ac;
		this.categoryConfiguration = cc;
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	@SuppressLint("HandlerLeak")
	private void startHandleDownloading(final ListView list) {
		final Handler updateDownloadingStatusHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				DownloadManager dm = DownloadManager.getInstance(activity);
				if (downloadingFile != null) {
					if (dm.getCurrentlyDownloadingFile() == null
							|| !downloadingFile.equals(dm
									.getCurrentlyDownloadingFile())) {
						DownloadedFile df = dm
								.getDownloadedFile(downloadingFile);
						Utils.viewDownloadedFile(activity, df);
					}

				}
				downloadingFile = dm.getCurrentlyDownloadingFile();

				// getChildView tags a row's progress bar with its header cid only while that
				// download is queued or active. findViewWithTag therefore finds bars in rows on
				// screen only, and a queued bar stays hidden until its path becomes the current
				// file.
				for (String downloadingItem : dm.getContentIdToPathMap()
						.keySet()) {
					ProgressBar downloadBar = (ProgressBar) list
							.findViewWithTag(downloadingItem);
					if (downloadBar != null) {
						String path = dm.getContentIdToPathMap().get(
								downloadingItem);
						if (path.equals(dm.getCurrentlyDownloadingFile())) {
							downloadBar.setVisibility(View.VISIBLE);

							int progress = 0;
							// A size of zero leaves progress at 0 and avoids a division by zero.
							// 100L makes the product a long, so large byte counts cannot overflow
							// int: 5,000,000 of 20,000,000 bytes gives 25.
							if (dm.getCurrentlyDownloadingFileSize() != 0) {
								progress = (int) (100L
										* dm.getAlreadyDownloaded() / dm
										.getCurrentlyDownloadingFileSize());
							}

							downloadBar.setProgress(progress);
						} else {
							downloadBar.setVisibility(View.GONE);
						}
					}
				}
			}
		};

		// Polls the download state once per second until clean() clears the thread reference
		Runnable downloadingRunnable = new Runnable() {
			public void run() {
				// Loop ends once clean() clears the field, even when a later resume() has already
				// started a fresh thread. A message is posted only while something is or was
				// downloading, so an idle list does no view work.
				while (downloadStatusUpdateThread == Thread.currentThread()) {
					if (downloadingFile != null
							|| DownloadManager.getInstance(activity)
									.getCurrentlyDownloadingFile() != null) {
						// The empty message carries no data; the Handler only uses it as a signal
						// to refresh.
						Message msg = new Message();
						updateDownloadingStatusHandler.sendMessage(msg);
					}

					// An interrupt only cuts the sleep short. The loop condition alone decides
					// whether the thread ends.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};

		// The field is assigned before start, so the new thread matches itself in its first loop
		// check.
		downloadStatusUpdateThread = new Thread(downloadingRunnable);
		downloadStatusUpdateThread.start();
	}

	/**
	 * Any exception in the steps below is swallowed. ccl is still replaced, but
	 * notifyDataSetChanged is then skipped.
	 */
	public void setCategoryContentList(CategoryContentList categoryContentList) {
		this.ccl = categoryContentList;
		try {
			for (CategoryContent cc : categoryContentList.getCategoryContent()) {
				// Each TwitterFeed entry's headers are replaced by one synthetic header. Its title
				// is the first tweet's username cut at the first "&", so "Team&Co" becomes "Team",
				// and its summary is that tweet's message.
				if ("TwitterFeed".equals(cc.getType())) {
					ContentHeader ch = new ContentHeader();
					ArrayList<Tweet> tweets = TwitterHelper.getTweets(cc
							.getFeedURL());
					if (tweets.size() > 0) {
						cc.setTweets(tweets);

						if (tweets.get(0).username.contains("&")) {
							ch.setTitle(tweets.get(0).username.substring(0,
									tweets.get(0).username.indexOf("&")));
						} else {
							ch.setTitle(tweets.get(0).username);
						}
						ch.setSummary(tweets.get(0).message);
					} else {
						ch.setTitle("No Posts Found");
						ch.setSummary("");

					}
					// "Static" maps to the empty list icon in getChildView. Viewed hides the new
					// icon and keeps the text normal weight. Animate caps the summary at two
					// lines.
					ch.setContentDataType("Static");
					ch.setContentType("TwitterFeed");
					ch.setViewed(true);
					ch.setAnimate(true);
					ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
					headers.add(ch);

					cc.setHeaders(headers);

				}
			}

			// Headers are sorted in place. For example, unviewed A (older date), unviewed B (no
			// date) and viewed C (newest date) end up as A, B, C, because viewed state outranks
			// date.
			if (ccl.isNotification()) {
				for (CategoryContent cc : ccl.getCategoryContent()) {
					// Unviewed headers come first; within each group the newest date comes first and
					// headers without a date come last.
					Collections.sort(cc.getHeaders(),
							new Comparator<ContentHeader>() {

								public int compare(ContentHeader o1,
										ContentHeader o2) {
									if (o1.isViewed() != o2.isViewed())
										return o1.isViewed() ? 1 : -1;
									else if (o1.getDate() == null || o2.getDate() == null)
										return o1.getDate() == null ? (o2.getDate() == null ? 0 : 1) : -1;
									else
										return o2.getDate().compareTo(
												o1.getDate());
								}
							});
				}
			}

			// The refresh runs only after the tweet fetches and the sorting are done, so the list
			// redraws once with the final order.
			notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	public CategoryContentList getCategoryContentList() {
		return ccl;
	}

	/**
	 * Starts a poller only when none is registered. The given list view is captured for that
	 * thread's whole life, so a later call with another list has no effect until clean() runs.
	 */
	public void resume(ListView listView) {
		if (downloadStatusUpdateThread == null) {
			startHandleDownloading(listView);
		}
	}

	/**
	 * The old poller notices the cleared field only after its current one-second sleep.
	 */
	public void clean() {
		if (imagesCache != null) {
			imagesCache.clear();
		}
		downloadStatusUpdateThread = null;
	}

	@Override
	public ContentHeader getChild(int groupPosition, int childPosition) {
		ContentHeader header;
		try {
			header = ccl.getCategoryContent().get(groupPosition).getHeaders()
					.get(childPosition);

		} catch (IndexOutOfBoundsException e) {
			header = ccl.getCategoryContent().get(groupPosition).getHeaders()
					.get(ccl.getCategoryContent().get(groupPosition)
							.getHeaders().size() - 1);
		}
		return header;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long res = groupPosition;
		res = res << 16;
		return childPosition + res;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Colors and font sizes are set only when a row is first inflated, because every row
		// shares the same configuration. Everything below is reset on each call, since a recycled
		// row still holds the previous item's state.
		final ContentHeader header = getChild(groupPosition, childPosition);

		LinearLayout v;
		if (convertView != null) {
			v = (LinearLayout) convertView;
		} else {
			v = (LinearLayout) inflater.inflate(R.layout.category_regular_item,
					parent, false);

			TextView title = (TextView) v.findViewById(R.id.title);
			TextView itemTime = (TextView) v.findViewById(R.id.itemTime);

			title.setTextColor(Utils.getColorValue(ac
					.getTableTextPrimaryColor()));
			itemTime.setTextColor(Utils.getColorValue(ac
					.getTableTextPrimaryColor()));

			if (ac.getTableCellPrimaryFontPoints() != 0) {
				title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
				itemTime.setTextSize((float) ac
						.getTableCellPrimaryFontPoints());
			}

			TextView summary = (TextView) v.findViewById(R.id.summary);
			summary.setTextColor(Utils.getColorValue(ac
					.getTableTextSecondaryColor()));

			if (ac.getTableCellSecondaryFontPoints() != 0) {
				summary.setTextSize((float) ac
						.getTableCellSecondaryFontPoints());
			}

		}

		// A header's own cell color overrides the application color. Both are drawn with the
		// category's cell opacity, which defaults to 1.0 when there is no category configuration.
		Double opacity = 1.0;
		if (categoryConfiguration != null) {
			opacity = categoryConfiguration.getTableCellOpacity();
		}

		if (header.getTableCellColor() != null
				&& header.getTableCellColor().length() > 0) {
			v.setBackgroundColor(Utils.getColorValue(header.getTableCellColor(),
					opacity));
		} else {
			v.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor(),
					opacity));
		}

		TextView itemTime = (TextView) v.findViewById(R.id.itemTime);

		// The time is shown only for Calendar headers that have a date.
		if ("Calendar".equals(header.getContentType())
				&& header.getDate() != null) {

			itemTime.setText(Utils.getTime(header.getDate()));
			itemTime.setVisibility(View.VISIBLE);
		} else {
			itemTime.setVisibility(View.GONE);
		}

		ImageView newIcon = (ImageView) v.findViewById(R.id.newIcon);

		if (search || header.isViewed()) {
			newIcon.setVisibility(View.GONE);
		} else {
			newIcon.setVisibility(View.VISIBLE);
		}

		Typeface tf = Utils.getTypeface(activity,
				ac.getTableCellPrimaryFontName());

		final TextView title = (TextView) v.findViewById(R.id.title);

		// Unviewed rows outside search get a bold title. The time text is bold in both branches.
		if (!search && !header.isViewed()) {
			title.setTypeface(tf, Typeface.BOLD);
			itemTime.setTypeface(tf, Typeface.BOLD);
		} else {
			title.setTypeface(tf, Typeface.NORMAL);
			itemTime.setTypeface(tf, Typeface.BOLD);
		}

		title.setText(header.getTitle());

		DownloadManager dm = DownloadManager.getInstance(activity);
		String path = dm.getContentPath(header.getCid());
		ProgressBar downloadBar = (ProgressBar) v
				.findViewById(R.id.downloadProgress);
		// A queued or active download shows the bar and tags it with the cid. Otherwise the tag is
		// cleared, so the poller's findViewWithTag cannot find a recycled row's bar for another
		// item.
		if (path != null
				&& (dm.getQueuedFiles().contains(path) || path
						.equals(dm.getCurrentlyDownloadingFile()))) {
			downloadBar.setVisibility(View.VISIBLE);
			downloadBar.setTag(header.getCid());
		} else {
			downloadBar.setVisibility(View.GONE);
			downloadBar.setTag(null);
		}

		TextView summary = (TextView) v.findViewById(R.id.summary);
		Typeface stf = Utils.getTypeface(activity,
				ac.getTableCellSecondaryFontName());

		String summaryValue = header.getSummary();
		if (summaryValue != null && summaryValue.length() > 0) {
			summary.setVisibility(View.VISIBLE);
			summary.setText(summaryValue);

			if (search || header.isViewed()) {
				summary.setTypeface(stf, Typeface.NORMAL);
			} else {
				summary.setTypeface(stf, Typeface.BOLD);
			}
		} else {
			summary.setVisibility(View.GONE);
		}

		final ImageView image = (ImageView) v
				.findViewById(R.id.categoryImage);

		 // The tag is set before the load starts so the callback can check that the row still
		 // shows this image. The placeholder hides the recycled row's old picture until the new
		 // one arrives.
		 final String imageValue = header.getImage();
		 image.setTag(imageValue);
		 if (imageValue != null && imageValue.length() > 0) {
		 image.setVisibility(View.VISIBLE);
		 image.setImageResource(R.drawable.empty);
		 int itemWidth = Utils.fromDipToPixels(activity, header.getImageWidth());
		 int itemHeight = Utils.fromDipToPixels(activity, header.getImageHeight());
		 image.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
		 itemHeight));
		
		
		 // fastAction applies a drawable directly; action may come from another thread and posts
		 // back to the UI thread. A slow load for an item the row no longer shows is dropped.
		 Utils.setDrawable(imagesCache, imageValue, itemWidth,
		 itemHeight, new Utils.Action() {
		
		 @Override
		 public void fastAction(Drawable d) {
		 if (imageValue.equals(image.getTag())) {
		 image.setImageDrawable(d);
		 }
		 }
		
		 @Override
		 public void action(final Drawable d) {
		 Utils.disableThreadPolicy();
		 activity.runOnUiThread(new Runnable() {
		
		 @Override
		 public void run() {
		 fastAction(d);
		 }
		 });
		 }
		 });
		 } else {
		 image.setVisibility(View.GONE);
		 }

		ImageView summaryImageView = (ImageView) v
				.findViewById(R.id.summaryImage);

		String summaryImageValue = header.getSummaryImageSrc();
		if (summaryImageValue != null && summaryImageValue.length() > 0) {
			summaryImageView.setVisibility(View.VISIBLE);
			int summaryImageHeight = Utils.fromDipToPixels(activity,
					header.getSummaryImageHeight());
			// The summary image spans the parent's width at a height converted from dips.
			Utils.setDrawable(activity, summaryImageView, imagesCache,
					summaryImageValue, parent.getWidth(), summaryImageHeight);
			summaryImageView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, summaryImageHeight));
		} else {
			summaryImageView.setVisibility(View.GONE);
		}

		// The minimum line counts come from the group, so all rows in one group line up.
		CategoryContent content = getGroup(groupPosition);
		title.setMinLines(content.getTitleTextRows());
		summary.setMinLines(content.getSummaryTextRows());

		final ImageView listItemImage = (ImageView) v
				.findViewById(R.id.listItemImage);

		String contentDataType = header.getContentDataType();
		// A recycled row that was animated loses the two-line limit and tag for a non-animated
		// item.
		if (header.isAnimate()) {
			summary.setMaxLines(2);
			v.setTag("Animate");
		} else {
			summary.setMaxLines(Integer.MAX_VALUE);
			v.setTag(null);
		}

		// Data types not matched below leave the icon the view already had: the previous item's on
		// a recycled row, or the layout default on a new one.
		if ("List".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.list_arrow);
		} else if ("GroupList".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.list_arrow);
		} else if ("HTML".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.item);
		} else if ("Email".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.mail);
		} else if ("Phone".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.phone);
		} else if ("Document".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.document);
		} else if ("Audio".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.audio);
		} else if ("Video".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.video);
		} else if ("GeoPosition".equals(contentDataType)
				|| "GeoList".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.globe);
		} else if ("QR".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.qr_code);
		} else if ("SMS".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.sms);
		} else if ("Static".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.empty);
		}


		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getHeaders().size();
	}

	@Override
	public CategoryContent getGroup(int groupPosition) {
		CategoryContent content;
		try {
			content = ccl.getCategoryContent().get(groupPosition);
		} catch (IndexOutOfBoundsException e) {
			try {
				content = ccl.getCategoryContent().get(
						ccl.getCategoryContent().size() - 1);
			} catch (ArrayIndexOutOfBoundsException e1) {
				content = null;
			}

		}

		return content;
	}

	@Override
	public int getGroupCount() {
		return ccl == null ? 0 : ccl.getCategoryContent().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Example: group 2 gives 131072, the same layout getChildId uses for the group bits.
		return groupPosition << 16;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Header colors, fonts and sizes are set only when a view is first inflated. Images, texts
		// and visibility are reset on every call for recycled views.
		final CategoryContent cc = getGroup(groupPosition);

		View v;

		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.category_title_item, parent, false);

			((TextView) v.findViewById(R.id.auxText1)).setTextColor(Utils
					.getColorValue(ac.getAuxText1Color()));
			((TextView) v.findViewById(R.id.auxText2)).setTextColor(Utils
					.getColorValue(ac.getAuxText2Color()));

			Double opacity = 1.0;
			if (categoryConfiguration != null) {
				opacity = categoryConfiguration.getTableHeaderOpacity();
			}

			int color = Utils.getColorValue(ac.getTableHeaderColor(), opacity);
			v.findViewById(R.id.categoryHeaderContainer).setBackgroundColor(
					color);

			TextView categoryHeaderText = (TextView) v
					.findViewById(R.id.categoryHeader);
			categoryHeaderText.setTextColor(Utils.getColorValue(ac
					.getTableHeaderTextColor()));

			Typeface tf = Utils.getTypeface(activity,
					ac.getTableHeaderFontName());
			if (tf != null) {
				categoryHeaderText.setTypeface(tf);
			}

			if (ac.getTableHeaderFontPoints() != 0) {
				categoryHeaderText
						.setTextSize((float) ac.getTableHeaderFontPoints());
			}
		}

		// In search mode only the category image is loaded, at the parent's full size. The header
		// image view is left untouched.
		if (search) {
			ImageView categoryImage = (ImageView) v
					.findViewById(R.id.searchCategoryImage);
			String image = cc.getImage();
			if (image != null && image.length() > 0) {
				Utils.setDrawable(activity, categoryImage, imagesCache, image,
						parent.getWidth(), parent.getHeight());
				categoryImage.setVisibility(View.VISIBLE);
			} else {
				categoryImage.setVisibility(View.GONE);
			}

		} else {
			ImageView categoryHeaderImage = (ImageView) v
					.findViewById(R.id.categoryHeaderImage);

			final ImageView categoryImage = (ImageView) v
					.findViewById(R.id.categoryImage);
			// Reset to the placeholder so a recycled header does not keep the previous group's
			// image, nor get it when its load ends late.
			categoryImage.setImageResource(R.drawable.empty);

			String headerImage = cc.getHeaderImage();

			// The header image is drawn full width at a height converted from dips.
			if (headerImage != null && headerImage.length() > 0) {
				int h = Utils.fromDipToPixels(activity,
						cc.getHeaderImageHeight());
				Utils.setDrawable(activity, categoryHeaderImage, imagesCache,
						headerImage, parent.getWidth(), h);

				categoryHeaderImage.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, h));
				categoryHeaderImage.setVisibility(View.VISIBLE);
			} else {
				categoryHeaderImage.setVisibility(View.GONE);
			}

			final String image = cc.getImage();
			categoryImage.setTag(image);

			if (image != null && image.length() > 0) {
				Utils.setDrawable(image, parent.getWidth(), parent.getHeight(), new Utils.Action() {

					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								fastAction(d);
							}
						});
					}

					@Override
					public void fastAction(Drawable d) {
						if (!image.equals(categoryImage.getTag())) {
							return;
						}
						float scale = activity.getResources().getDisplayMetrics().density;
						int h = (int) (d.getIntrinsicHeight() * scale + 0.5f);
						int w = (int) (d.getIntrinsicWidth() * scale + 0.5f);
						categoryImage.setMinimumHeight(h);
						categoryImage.setMinimumWidth(w);
						 categoryImage.setScaleType(ImageView.ScaleType.FIT_XY);
						categoryImage.setImageDrawable(d);
					}
				});


				categoryImage.setVisibility(View.VISIBLE);
			} else {
				categoryImage.setVisibility(View.GONE);
			}
		}
		// noHeaders hides the header container even when display is enabled. The aux texts are
		// cleared rather than left as they were, so recycled headers show no stale text.
		if (cc.isDisplayHeader()) {
			v.findViewById(R.id.categoryHeaderContainer).setVisibility(
					View.VISIBLE);

			TextView auxText1 = (TextView) v.findViewById(R.id.auxText1);
			TextView auxText2 = (TextView) v.findViewById(R.id.auxText2);

			String auxText1Value = cc.getAuxText1();

			if (auxText1Value != null && auxText1Value.length() > 0) {
				auxText1.setText(auxText1Value);
			} else {
				auxText1.setText("");
			}

			String auxText2Value = cc.getAuxText2();
			if (auxText2Value != null && auxText2Value.length() > 0) {
				auxText2.setText(auxText2Value);
			} else {
				auxText2.setText("");
			}

			TextView headerText = (TextView) v.findViewById(R.id.categoryHeader);

			if (cc.noHeaders) {
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(
						View.GONE);
			} else {
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(
						View.VISIBLE);
				String name = cc.getName();

				ImageView collapseIcon = (ImageView) v
						.findViewById(R.id.collapseIcon);
				// The collapse arrow appears only with displayCollapse and a group count other
				// than one. The child count is appended only in that case, e.g. "News (4)".
				if (categoryConfiguration != null
						&& categoryConfiguration.isDisplayCollapse()
						&& getGroupCount() != 1) {

					collapseIcon.setVisibility(View.VISIBLE);
					collapseIcon
							.setImageResource(isExpanded ? R.drawable.arrow_down
									: R.drawable.arrow_right);

					v.setFocusable(false);

					if (categoryConfiguration != null
							&& categoryConfiguration.isDisplayCellCount()) {
						name += " (" + getChildrenCount(groupPosition) + ")";
					}
				} else {
					collapseIcon.setVisibility(View.GONE);
					v.setFocusable(true);
				}

				headerText.setText(name);
			}

		} else {
			v.findViewById(R.id.categoryHeaderContainer).setVisibility(
					View.GONE);
		}

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
