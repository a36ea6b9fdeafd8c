/*
 * Renders each category of an expandable list as a group row plus a single child row. The child
 * row is a horizontally scrolling strip of cards built from the category's headers or, for a
 * "TwitterFeed" category, a shared pager of tweets. getGroupView shows only the category image or
 * the header image. getChildView builds the strip, styles it from the ApplicationConfiguration and
 * shows the vertical category name. resume starts a Timer whose ticks reach a Handler that
 * advances the pager every five seconds, clean cancels it, and taps on a card go to the
 * HorizontalContentHeaderClick passed in.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.ui.VerticalTextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CategoriesContentHorizontalListAdapter extends
        CategoriesContentListAdapter {

    /**
     * A single pager shared by every Twitter group and every rebind. getChildView moves it from its
     * old parent to the row being bound, so of two Twitter rows on screen at the same time only the
     * last bound holds it.
     */
    private ViewPager vp;

    /**
     * Index the pager was last moved to. The handler overwrites it from getCurrentItem on every
     * tick, so it keeps nothing between ticks beyond that.
     */
    private int position = 0;

    /**
     * Receives the ContentHeader of a tapped card. It is set once in the constructor and called
     * from each card's click listener.
     */
    private HorizontalContentHeaderClick horizontalContentHeaderClick;

    /**
     * One instance is the background of every non-Twitter card, so the color and stroke rewritten
     * for each card apply to all cards at once.
     */
    private GradientDrawable backgroundDrawable;

    /**
     * Background of the shared pager, restyled each time a Twitter row binds.
     */
    private GradientDrawable backgroundDrawableForTwitter;

    /**
     * Built in the constructor without an explicit Looper, so its messages run on the thread that
     * constructed the adapter. That is where the pager is moved; the timer thread only sends
     * messages.
     */
    private Handler mHandler;

    /**
     * Non-null exactly while ticks are scheduled; resume checks it so that a second timer is never
     * started.
     */
    private Timer timer;

    private static String TAG = "CategoriesContentHorizontalListAdapter";

    /**
     * Callback for taps on the cards of a horizontal row.
     */
    public interface HorizontalContentHeaderClick {

        void onHorizontalContentHeaderClick(ContentHeader contentHeader);
    }

    /**
     * Both drawables get 6 dp rounded corners. Their color and stroke are set only at bind time,
     * because the stroke uses the header color computed in getChildView. The pager is created once
     * here, 120 dp high and as wide as its parent.
     */
    public CategoriesContentHorizontalListAdapter(Activity activity, HorizontalContentHeaderClick horizontalContentHeaderClick, ApplicationConfiguration ac, CategoryConfiguration cc) {
        super(activity, ac, cc);
        this.horizontalContentHeaderClick = horizontalContentHeaderClick;

        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setCornerRadius(Utils.fromDipToPixels(activity, 6));

        backgroundDrawableForTwitter = new GradientDrawable();
        backgroundDrawableForTwitter.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawableForTwitter.setCornerRadius(Utils.fromDipToPixels(activity, 6));

        vp = new ViewPager(activity);

        ViewPager.LayoutParams vLP = new ViewPager.LayoutParams();
        vLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
        vLP.height = Utils.fromDipToPixels(activity, 120);
        vp.setLayoutParams(vLP);

        // Advances the tweet pager to the next page, wrapping around at the end
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Before any Twitter row has bound, getAdapter returns null, the catch swallows
                // the exception and the tick does nothing. With 3 pages and the current page at 2,
                // position becomes 3, which is >= 3 and wraps to 0, so the pager animates back to
                // the first page.
                try {
                    int totalCount = vp.getAdapter().getCount();
                    position = vp.getCurrentItem();
                    position++;
                    if (position >= totalCount) {
                        position = 0;
                    }
                    vp.setCurrentItem(position, true);
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Starts the pager's timer as well, unless it is running; clean() cancels it.
     */
    @Override
    public void resume(ListView listView) {
        // super.resume runs on every call, even when the timer is already running and the method
        // returns early.
        super.resume(listView);
        if (timer != null) {
            return;
        }
        // The task runs on the Timer's own background thread, so it only sends a message and never
        // touches views itself.
        TimerTask timertask = new TimerTask() {

            @Override
            public void run() {
                // The message carries no data; handleMessage reacts only to its arrival.
                Message msg = new Message();
                mHandler.sendMessage(msg);
            }
        };

        // The first tick fires at once, then every 5000 ms, until clean() cancels the timer.
        timer = new Timer();
        timer.scheduleAtFixedRate(timertask, 0, 5 * 1000);
    }

    @Override
    public void clean() {
        // Cancelling stops further ticks. Nulling the field lets the next resume build a new
        // Timer, since a cancelled java.util.Timer cannot schedule again.
        super.clean();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child, the row holding all of the group's headers, so a
        // category appears as a title row followed by its strip.
        return 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        CategoryContent cc = getGroup(groupPosition);
        View v;
        if (convertView != null) {
            v = convertView;
        }
        else {
            v = inflater.inflate(R.layout.vertical_category_title_item, parent, false);
        }
        // In search mode the row shows the category's image, sized to the parent list. Otherwise
        // it shows the header image at its configured height.
        if (search) {
            ImageView searchCategoryImage = (ImageView) v.findViewById(R.id.searchCategoryImage);
            String image = cc.getImage();
            if (image != null && image.length() > 0) {
                Utils.setDrawable(activity, searchCategoryImage, imagesCache, image, parent.getWidth(), parent.getHeight());
                searchCategoryImage.setVisibility(View.VISIBLE);
            } else {
                searchCategoryImage.setVisibility(View.GONE);
            }

        } else {
            ImageView categoryHeaderImage = (ImageView) v.findViewById(R.id.categoryHeaderImage);
            String headerImage = cc.getHeaderImage();
            if (headerImage != null && headerImage.length() > 0) {
                // A header image height of 100 becomes 100 dp in pixels. The view gets that height
                // at full width, so the row matches the size the image is decoded at.
                int h = Utils.fromDipToPixels(activity, cc.getHeaderImageHeight());
                Utils.setDrawable(activity, categoryHeaderImage, imagesCache, headerImage, parent.getWidth(), h);
                categoryHeaderImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
                categoryHeaderImage.setVisibility(View.VISIBLE);
            } else {
                categoryHeaderImage.setVisibility(View.GONE);
            }

        }
        // The container holding the category name is always hidden in the group row; getChildView
        // shows or hides it in the child row.
        v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        if (convertView != null) {
            v = convertView;
        }
        else {
            // Child rows inflate the same layout as group rows and use different parts of it.
            v = inflater.inflate(R.layout.vertical_category_title_item, parent, false);
        }
        final CategoryContent cc = getGroup(groupPosition);
        final ArrayList<ContentHeader> cchList = cc.getHeaders();

        // A category with no headers gets the inflated view unchanged, and a fresh one in place of a
        // recycled view, which would still show the previous group's content.
        if (!cchList.isEmpty()) {
            // With no category configuration, the header color is used at full opacity 1.
            Double opacity = categoryConfiguration == null ? 1d : categoryConfiguration.getTableHeaderOpacity();
            // This color fills the row background and is also the 1 dp stroke of every card and of
            // the pager.
            int color = Utils.getColorValue(ac.getTableHeaderColor(), opacity);
            LinearLayout categoryHeaderBg = (LinearLayout) v.findViewById(R.id.categoryHeaderBg);
            categoryHeaderBg.setBackgroundColor(color);
            LinearLayout categoryHeaderList = (LinearLayout) v.findViewById(R.id.categoryHeaderList);
            // Cards left in a recycled row are removed before new ones are added.
            categoryHeaderList.removeAllViews();
            Context context = v.getContext();

            // For a Twitter category the body rebuilds the same pager once per header and draws no
            // cards. The headers only decide that the pager is shown, and the tweets come from
            // cc.getTweets().
            for (final ContentHeader ch : cchList) {

                // for Twitter

                if ("TwitterFeed".equals(cc.getType())) {
                    HorizontalScrollView horizontalSrollView = (HorizontalScrollView) v.findViewById(R.id.horizontalSrollView);
                    horizontalSrollView.setVisibility(View.GONE);

                    LinearLayout twitterView = (LinearLayout) v.findViewById(R.id.twitterView);
                    twitterView.setVisibility(View.VISIBLE);
                    // Removes whatever the recycled row held before the pager is attached again.
                    twitterView.removeAllViews();

                    backgroundDrawableForTwitter.setColor(Utils.getColorValue(ac.getTableCellColor(), ac.getBackgroundOpacity()));
                    backgroundDrawableForTwitter.setStroke(Utils.fromDipToPixels(context, 1), color);
                    vp.setBackgroundDrawable(backgroundDrawableForTwitter);

                    vp.setPadding(Utils.fromDipToPixels(context, 4), Utils.fromDipToPixels(context, 4), Utils.fromDipToPixels(context, 4), Utils.fromDipToPixels(context, 4));

                    ViewPagerAdapter vpAdapter = new ViewPagerAdapter(context, ac, cc.getTweets());
                    vp.setAdapter(vpAdapter);
                    // The shared pager is taken from the row that held it before, as addView
                    // throws while it has another parent.
                    if (vp.getParent() != null) {
                        ((ViewGroup) vp.getParent()).removeView(vp);
                    }
                    // Failures from addView are ignored, which leaves the Twitter area empty.
                    try {
                        twitterView.addView(vp);
                    } catch (Exception e) {
                    }
                } else {
                    // A row that showed a Twitter category shows its cards again.
                    v.findViewById(R.id.horizontalSrollView).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.twitterView).setVisibility(View.GONE);
                    // Each card is 165 by 145 dp: a vertical column of image, title and summary,
                    // centred horizontally.
                    LinearLayout ll = new LinearLayout(context);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(Utils.fromDipToPixels(context, 165), Utils.fromDipToPixels(context, 145)));
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setGravity(Gravity.CENTER_HORIZONTAL);
                    backgroundDrawable.setColor(Utils.getColorValue(ac.getTableCellColor(), ac.getBackgroundOpacity()));
                    backgroundDrawable.setStroke(Utils.fromDipToPixels(context, 1), color);
                    ll.setBackgroundDrawable(backgroundDrawable);
                    // The later setPadding(10, 10, 10, 0) replaces this padding, and those values
                    // are raw pixels, not dp.
                    ll.setPadding(Utils.fromDipToPixels(context, 1), Utils.fromDipToPixels(context, 1), Utils.fromDipToPixels(context, 1), Utils.fromDipToPixels(context, 1));

                    final ImageView contentHeaderImage = new ImageView(context);
                    String imageValue = ch.getImage();
                    if (imageValue != null && imageValue.length() > 0) {
                        contentHeaderImage.setVisibility(View.VISIBLE);
                        // The placeholder stays until the image is delivered. Width and height
                        // come from the header in dp.
                        contentHeaderImage.setImageResource(R.drawable.empty);
                        int itemWidth = Utils.fromDipToPixels(activity, ch.getImageWidth());
                        int itemHeight = Utils.fromDipToPixels(activity, ch.getImageHeight());
                        contentHeaderImage.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
                        // fastAction sets the drawable directly. action sends the same work
                        // through runOnUiThread, for a delivery that arrives off the UI thread.
                        Utils.setDrawable(imagesCache, imageValue, itemWidth, itemHeight, new Utils.Action() {
                            @Override
                            public void fastAction(Drawable d) {
                                contentHeaderImage.setImageDrawable(d);
                                d.invalidateSelf();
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
                        // With no image the view is GONE, so the title moves to the top of the
                        // card.
                        contentHeaderImage.setVisibility(View.GONE);
                    }
                    ll.setPadding(10, 10, 10, 0);
                    ll.addView(contentHeaderImage);

                    // for Title
                    Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
                    final TextView title = new TextView(v.getContext());
                    // Bold marks a header not yet viewed; in search results every title is normal
                    // weight.
                    if (search || ch.isViewed()) {
                        title.setTypeface(tf, Typeface.NORMAL);
                    } else {
                        title.setTypeface(tf, Typeface.BOLD);
                    }
                    title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
                    title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
                    title.setText(ch.getTitle());
                    // Title and summary are 140 dp wide inside the 165 dp card and wrap onto
                    // several lines if needed.
                    title.setLayoutParams(new ViewGroup.LayoutParams(Utils.fromDipToPixels(context, 140), ViewGroup.LayoutParams.WRAP_CONTENT));
                    title.setSingleLine(false);

                    title.setGravity(Gravity.CENTER);

                    title.setPadding(0, Utils.fromDipToPixels(context, 1), 0, 0);
                    ll.addView(title);

                    // for Summary
                    tf = Utils.getTypeface(activity, ac.getTableCellSecondaryFontName());

                    final TextView summary = new TextView(v.getContext());
                    summary.setTypeface(tf, Typeface.NORMAL);
                    summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
                    summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
                    summary.setText(ch.getSummary());
                    summary.setLayoutParams(new ViewGroup.LayoutParams(Utils.fromDipToPixels(context, 140), ViewGroup.LayoutParams.WRAP_CONTENT));
                    summary.setSingleLine(false);
                    summary.setGravity(Gravity.CENTER);
                    summary.setPadding(0, 0, 0, 0);

                    ll.addView(summary);

                    final View.OnClickListener headerClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The listener captures this iteration's ch, so each card reports its
                            // own header.
                            horizontalContentHeaderClick.onHorizontalContentHeaderClick(ch);
                        }
                    };
                    ll.setOnClickListener(headerClickListener);
                    // A 5 by 1 dp spacer goes before each card and one more after the loop. Three
                    // headers give spacer, card, spacer, card, spacer, card, spacer: seven
                    // children.
                    LinearLayout llp = new LinearLayout(v.getContext());
                    llp.setLayoutParams(new LinearLayout.LayoutParams(Utils.fromDipToPixels(context, 5), Utils.fromDipToPixels(context, 1)));
                    categoryHeaderList.addView(llp);
                    categoryHeaderList.addView(ll);
                }
            }
            // Trailing spacer. For a Twitter category it is the only child of the cleared list.
            LinearLayout llp = new LinearLayout(v.getContext());
            llp.setLayoutParams(new LinearLayout.LayoutParams(Utils.fromDipToPixels(context, 5), Utils.fromDipToPixels(context, 1)));
            categoryHeaderList.addView(llp);
            final VerticalTextView categoryHeaderText = (VerticalTextView) v.findViewById(R.id.categoryHeader);

            categoryHeaderText.setText(cc.getName());
            categoryHeaderText.setTextColor(Utils.getColorValue(ac.getTableHeaderTextColor()));
            Typeface tf = Utils.getTypeface(activity, ac.getTableHeaderFontName());
            // A null typeface leaves the current one in place.
            if (tf != null) {
                categoryHeaderText.setTypeface(tf);
            }
            categoryHeaderText.setTextSize((float) ac.getTableHeaderFontPoints());
            // The name is shown only when isDisplayHeader is true and noHeaders is false; every
            // other combination hides it.
            if (cc.isDisplayHeader()) {
                v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
                if (cc.noHeaders) {
                    v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
                }
            } else {
                v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
            }
        } else if (convertView != null) {
            v = inflater.inflate(R.layout.vertical_category_title_item, parent, false);
        }
        return v;
    }

    /**
     * Walks a view tree depth first. It clears each background's callback so the drawable no
     * longer refers back to its view, then removes a group's children once they have been handled.
     */
    protected void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {

                // AdapterView does not support removeAllViews(),
                // so clear the children of its first child instead

                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    try {
                        ((ViewGroup) (((ViewGroup) view).getChildAt(0)))
                                .removeAllViews();
                    } catch (UnsupportedOperationException e2) {
                        // A child that also refuses removeAllViews is skipped, and any other
                        // exception is ignored too.
                        continue;
                    } catch (Exception o) {
                    }
                }
            }
        }
    }
}
