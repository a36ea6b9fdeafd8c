/*
 * Builds a tablet action bar view that inflates its layout, wires its buttons and two popup menus
 * to one click handler, and styles itself from an application configuration. Whether the
 * configuration is returned at once or delivered later through the callback, initUI is posted to
 * the view's thread. There it sets up the logo, the gradient background and the primary and
 * secondary function buttons, then applies the network state. The bookmark, rate and share actions
 * read the stored content item and the main activity, so setContentItem and setMainActivity are
 * called before those buttons are used. initFunctionButtonsUi and updateNetworkStatus share
 * secondaryFunctionHidden.
 */
package com.talreria.core.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.BookmarkManager;

/**
 * Acts as the click listener for every button in its own layout and in both popups, so onClick
 * tells them apart by view id.
 */
public class ActionBarWidget extends RelativeLayout implements View.OnClickListener {

    private final static String TAG = "ActionBarWidget";
    /**
     * Set by setContentItem and read by the bookmark, rate and share actions; nothing here sets it
     * otherwise.
     */
    private ContentItem contentItem;
    /**
     * Used as the context for toasts, dialogs and intents, and as the source of the configuration,
     * the session id and the fallback click helper.
     */
    private MainActivity mainActivity;
    /**
     * Created once in initWidget and reused; onClick shows it under the briefcase button and
     * dismisses it before running any of its entries.
     */
    private PopupWindow briefcasePopup;
    /**
     * Created once in initWidget; setContentItem shows or hides its email, Facebook and Twitter
     * entries for each content item.
     */
    private PopupWindow sharePopup;
    /**
     * True when the configuration has neither a secondary image nor a secondary label;
     * updateNetworkStatus reads it so that coming back online does not reveal an unconfigured
     * button.
     */
    private boolean secondaryFunctionHidden;

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public ActionBarWidget(Context context) {
        super(context);
        initWidget(context);
    }

    public ActionBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget(context);
    }

    private void initWidget(Context context) {
        // Inflating with attachToRoot true makes the action_bar views children of this layout,
        // which is why the later findViewById calls on this view find them.
        LayoutInflater.from(context).inflate(R.layout.action_bar, this, true);
        findViewById(R.id.setBookmarkButton).setOnClickListener(this);
        findViewById(R.id.removeBookmarkButton).setOnClickListener(this);
        findViewById(R.id.rateButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);
        findViewById(R.id.offlineButton).setOnClickListener(this);
        findViewById(R.id.show_briefcase_popup).setOnClickListener(this);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup layouts are inflated without a parent because a PopupWindow hosts them, not
        // this view.
        View view = inflater.inflate(R.layout.briefcase_popup,
                                     null,
                                     false);

        // The final true makes the popup focusable, so it takes key events while shown.
        briefcasePopup = new PopupWindow(view,
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     true);
        // A background drawable is set because PopupWindow dismisses on outside touches only when
        // it has a background.
        briefcasePopup.setBackgroundDrawable(new BitmapDrawable());
        briefcasePopup.setOutsideTouchable(true);
        view.findViewById(R.id.bookmarks).setOnClickListener(this);
        view.findViewById(R.id.notes).setOnClickListener(this);
        view.findViewById(R.id.documents).setOnClickListener(this);
        view.findViewById(R.id.passkeys).setOnClickListener(this);
        view = inflater.inflate(R.layout.share_popup,
                     null,
                     false);
        sharePopup = new PopupWindow(view,
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     true);
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        sharePopup.setOutsideTouchable(true);
        view.findViewById(R.id.toEmail).setOnClickListener(this);
        view.findViewById(R.id.toTwitter).setOnClickListener(this);
        view.findViewById(R.id.toFacebook).setOnClickListener(this);

        BaseAppHelper.ApplicationConfigurationCallbackHandler callback = new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(final ApplicationConfiguration applicationConfiguration) {
                // A configuration that is not cached yet arrives on a loader thread, so the views
                // are set up on the view's thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        initUI(applicationConfiguration);
                    }
                });
            }
        };
        ApplicationConfiguration ac =
                BaseAppHelper.getInstance(context).getApplicationConfiguration(callback);

        // When the configuration comes back at once, the same callback runs here, so initUI is
        // still posted and runs later rather than inside the constructor.
        if (ac != null) {
            callback.onResult(ac);
        }
    }

    /**
     * Builds a top-to-bottom gradient of a lighter shade, the configured tint and a darker shade,
     * with a one-pixel black border.
     */
    protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration ac) {
        int tintColor = Utils.getColorValue(ac.getNavBarTint());
        int lighterColor = Utils.lighter(tintColor);
        int darkerColor = Utils.darker(tintColor);
        GradientDrawable navBarGradient =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {lighterColor, tintColor, darkerColor});
        navBarGradient.setShape(GradientDrawable.RECTANGLE);
        navBarGradient.setStroke(1, getResources().getColor(R.color.black));
        return navBarGradient;
    }


    private void initUI(final ApplicationConfiguration ac) {
        // The logo shows the header image when one is configured; otherwise it shows the client
        // name as text.
        final String headerImage = ac.getHeaderImage();
        if (headerImage != null && headerImage.length() > 0) {
            final ImageView imageView = (ImageView) findViewById(R.id.logoImage);
            imageView.setVisibility(VISIBLE);
            Utils.setDrawable(headerImage, imageView.getWidth(), imageView.getHeight(), new Utils.Action() {
                // fastAction sets the drawable directly, while action reaches the view only
                // through imageView.post, so the image is always set on the view's thread.
                @Override
                public void fastAction(Drawable d) {
                    imageView.setImageDrawable(d);
                }

                @Override
                public void action(final Drawable d) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            fastAction(d);
                        }
                    });
                }
            });
        } else {
            TextView textView = (TextView) findViewById(R.id.logoText);
            textView.setVisibility(VISIBLE);
            String title = ac.getClientName();
            textView.setText(title);
            textView.setTextColor(Utils.getColorValue(ac.getTableCellColor()));
            // Starts at 24 dip and lowers the size by one until the measured title fits three
            // quarters of the screen width. For example, on a screen 1281 px wide the integer
            // expression gives 3843 / 4 = 960 px, and a title measuring 1000 px at 24 is
            // re-measured at 23, 22 and so on.
            float textSize = 24;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            float size = textView.getPaint().measureText(title);
            DisplayMetrics realDisplayMetrics = getResources().getDisplayMetrics();
            int realWidth = realDisplayMetrics.widthPixels;
            float maxTextWidth = realWidth * 3 / 4;
            while (size > maxTextWidth) {
                --textSize;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                size = textView.getPaint().measureText(title);
            }
        }

        // The nav bar gradient becomes this view's background only after the logo branch has run.
        setBackgroundDrawable(getNavigationBarDrawable(ac));
        initFunctionButtonsUi(ac);

        // Called last so the offline state overrides any visibility set while the buttons were
        // configured; an unconfigured secondary button stays hidden.
        updateNetworkStatus();
    }

    /**
     * For each of the primary and secondary buttons it uses an image if one is configured, else a
     * label, else a fallback. It then tags the button with the configured URL or a default Search
     * URL, and gives it a state-dependent background.
     */
    public void initFunctionButtonsUi(final ApplicationConfiguration ac) {
        final TextView primary = (TextView) findViewById(R.id.primaryFunctionButton);
        final TextView secondary = (TextView) findViewById(R.id.secondaryFunctionButton);
        final TextView showSubGroups = (TextView) findViewById(R.id.showSubGroups);
        showSubGroups.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
        Button offlineButton = (Button) findViewById(R.id.offlineButton);
        // iconSize is computed once from 28 by Utils.fromDipToPixels, and used as both the load
        // size and the drawable bounds for both buttons.
        final int iconSize = Utils.fromDipToPixels(getContext(), 28);

        if (!Utils.isEmpty(ac.getPrimaryFunctionImageSrc())) {
            Utils.setDrawable(ac.getPrimaryFunctionImageSrc(), iconSize, iconSize, new Utils.Action() {
                @Override
                public void action(final Drawable d) {
                    primary.post(new Runnable() {
                        @Override
                        public void run() {
                            fastAction(d);
                        }
                    });
                }

                @Override
                public void fastAction(Drawable d) {
                    // A null drawable leaves the primary button as it was.
                    if (d != null) {
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set first; without them the icon would take no space.
                        d.setBounds(0, 0, iconSize, iconSize);
                        primary.setCompoundDrawables(null, d, null, null);
                    }
                }
            });
        } else if (!Utils.isEmpty(ac.getPrimaryFunctionLabel())) {
            primary.setText(ac.getPrimaryFunctionLabel());
            // Shrinks the label by half a dip from 16 until it fits the width from 32. For
            // example, a label measuring 70 px against a 64 px limit is re-measured at 15.5, then
            // 15, until it is no wider.
            float maxTextWidth = Utils.fromDipToPixels(getContext(), 32);
            float textSize = 16f;
            primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            float size = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
            while (size > maxTextWidth) {
                textSize -= 0.5f;
                primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                size = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
            }
        } else {
            // Fallback when neither image nor label is configured: a search icon with empty text.
            Drawable d = getResources().getDrawable(R.drawable.search);
            d.setBounds(0, 0, iconSize, iconSize);
            primary.setCompoundDrawables(null, d, null, null);
            primary.setText("");
        }

        if (!Utils.isEmpty(ac.getPrimaryFunctionUrl())) {
            // The tag carries the target for this button; onClick has no case for this id, so the
            // click goes to the activity helper with this view.
            primary.setTag(ac.getPrimaryFunctionUrl());
        } else {
            // The default target is "dfmp", then the dfmp_postfix string resource, then "://",
            // then "Search".
            String dfmpProtocolName = "dfmp" + getResources().getString(R.string.dfmp_postfix) + "://";
            primary.setTag(dfmpProtocolName + "Search");
        }
        primary.setOnClickListener(this);

        primary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));

        if (!Utils.isEmpty(ac.getSecondaryFunctionImageSrc())) {
            // The Handler binds to the looper of the thread that creates it; when called from
            // initUI, that is the view's thread, so handleMessage updates the button there.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Drawable d = (Drawable)msg.obj;
                    if (d != null) {
                        d.setBounds(0, 0, iconSize, iconSize);
                        secondary.setCompoundDrawables(null, d, null, null);
                    }
                }
            };
            Utils.setDrawable(ac.getSecondaryFunctionImageSrc(), iconSize, iconSize, new Utils.Action() {
                @Override
                public void action(Drawable d) {
                    // The message uses what 1 and carries the drawable as obj; handleMessage reads
                    // only obj.
                    Message message = handler.obtainMessage(1, d);
                    handler.sendMessage(message);
                }

                @Override
                public void fastAction(Drawable d) {
                    // The ready-drawable path also goes through the handler, so the secondary icon
                    // is always applied in a later message, unlike the primary icon.
                    action(d);
                }
            });
        } else if (!Utils.isEmpty(ac.getSecondaryFunctionLabel())) {
            secondary.setText(ac.getSecondaryFunctionLabel());
            float maxTextWidth = Utils.fromDipToPixels(getContext(), 32);
            float textSize = 16f;
            secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            float size = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
            while (size > maxTextWidth) {
                textSize -= 0.5f;
                secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                size = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
            }
        } else {
            // Without an image or a label, the secondary button is hidden, and updateNetworkStatus
            // keeps it hidden while online.
            secondary.setVisibility(GONE);
        }
        // Uses the same two checks as the branches above, so it is true exactly when the last
        // branch hid the button.
        secondaryFunctionHidden = Utils.isEmpty(ac.getSecondaryFunctionImageSrc()) && Utils.isEmpty(ac.getSecondaryFunctionLabel());


        if (!Utils.isEmpty(ac.getSecondaryFunctionUrl())) {
            secondary.setTag(ac.getSecondaryFunctionUrl());
        } else {
            String dfmpProtocolName = "dfmp" + getResources().getString(R.string.dfmp_postfix) + "://";
            secondary.setTag(dfmpProtocolName+"Search");
        }
        // Like the primary button, clicks fall through onClick to the activity helper along with
        // the tag.
        secondary.setOnClickListener(this);
        secondary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
        // Each button gets its own StateListDrawable from a separate call.
        offlineButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));

    }

    /**
     * Shows the primary and the configured secondary buttons when the network is reachable. When
     * it is not, it shows only the offline button. It can be called again whenever the
     * connectivity state changes.
     */
    public void updateNetworkStatus() {
        TextView primary = (TextView) findViewById(R.id.primaryFunctionButton);
        TextView secondary = (TextView) findViewById(R.id.secondaryFunctionButton);
        Button offlineButton = (Button) findViewById(R.id.offlineButton);
        // When offline, both function buttons are hidden whatever their configuration.
        if (BaseAppHelper.getResourceManager().isNetworkUnreachable()) {
            primary.setVisibility(GONE);
            secondary.setVisibility(GONE);
            offlineButton.setVisibility(VISIBLE);
        } else {
            primary.setVisibility(VISIBLE);
            // Online, the secondary button comes back only if the configuration gave it an image
            // or a label.
            secondary.setVisibility(secondaryFunctionHidden ? GONE : VISIBLE);
            offlineButton.setVisibility(GONE);
        }
    }

    /**
     * Returns a state list: the tint gradient when not pressed, and a dark gray to black gradient
     * when pressed. Both use five-pixel corners and a one-pixel gray border.
     */
    protected Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
        int tintColor = Utils.getColorValue(applicationConfiguration.getNavBarTint());
        int darkerColor = Utils.darker(tintColor);
        int lighterColor = Utils.lighter(tintColor);
        int black = getResources().getColor(R.color.black);
        int darkGray = getResources().getColor(R.color.gray);
        GradientDrawable navBtnGradient =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {lighterColor, tintColor, darkerColor});
        GradientDrawable pressedNavBtnGradient =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {darkGray, black, black});
        navBtnGradient.setShape(GradientDrawable.RECTANGLE);
        pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
        navBtnGradient.setCornerRadius(5);
        pressedNavBtnGradient.setCornerRadius(5);
        navBtnGradient.setStroke(1, getResources().getColor(R.color.gray));
        pressedNavBtnGradient.setStroke(1, getResources().getColor(R.color.gray));

        StateListDrawable sld = new StateListDrawable();
        // The two state specs exclude each other, so StateListDrawable's first-match rule picks
        // the pressed gradient only while the button is pressed.
        sld.addState(new int[] {-android.R.attr.state_pressed}, navBtnGradient);
        sld.addState(new int[] {android.R.attr.state_pressed}, pressedNavBtnGradient);
        return sld;
    }

    /**
     * Ids with no case here, such as the primary, secondary and offline buttons, go to the
     * activity helper in the last branch.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.setBookmarkButton) {
            setBookmark();
        } else if (v.getId() == R.id.removeBookmarkButton) {
            // Removes the bookmark by the content id, then swaps the set and remove buttons back
            // and confirms with a toast.
            BookmarkManager.getInstance(mainActivity).removeBookmark(contentItem.getContentHeader().getCid());
            findViewById(R.id.setBookmarkButton).setVisibility(VISIBLE);
            findViewById(R.id.removeBookmarkButton).setVisibility(GONE);
            Toast.makeText(mainActivity, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.rateButton) {
            rate();
        } else if (v.getId() == R.id.shareButton) {
            // Shows the share menu anchored below the share button.
            sharePopup.showAsDropDown(v);
        } else if (v.getId() == R.id.toEmail) {
            // Each share entry dismisses the menu before it starts another activity.
            sharePopup.dismiss();
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("plain/text");
            // The subject is "<client name>: <title>"; the body is the forward preamble, a blank
            // line and the shareTextPostfix string.
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            mainActivity.getApplicationConfiguration().getClientName() + ": " +
                            contentItem.getContentHeader().getTitle());
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                            mainActivity.getApplicationConfiguration().getContentFwdPreamble() + "\n\n" +
                            mainActivity.getString(R.string.shareTextPostfix));
            // Wraps the intent in a chooser titled send_mail_title so the user picks the sending
            // app.
            mainActivity.startActivity(Intent.createChooser(intent,
                                                            mainActivity.getString(R.string.send_mail_title)));
        } else if (v.getId() == R.id.toTwitter) {
            sharePopup.dismiss();
            Intent intent = new Intent(mainActivity, TabletPostToTwitterActivity.class);
            // The Twitter screen gets one "body" extra of "<title> - <Twitter preamble>".
            intent.putExtra("body",
                            contentItem.getContentHeader().getTitle() + " - " +
                            mainActivity.getApplicationConfiguration().getTwitterFwdPreamble());
            mainActivity.startActivity(intent);
        } else if (v.getId() == R.id.toFacebook) {
            sharePopup.dismiss();
            Intent intent = new Intent(mainActivity, TabletPostToFacebookActivity.class);
            // The Facebook screen gets one "body" extra of "<title> - <Facebook preamble>".
            intent.putExtra("body",
                            contentItem.getContentHeader().getTitle() + " - " +
                            mainActivity.getApplicationConfiguration().getFacebookFwdPreamble());
            mainActivity.startActivity(intent);
        } else if (v.getId() == R.id.show_briefcase_popup) {
            showBriefcase();
        } else if (v.getId() == R.id.bookmarks) {
            briefcasePopup.dismiss();
            Intent intent = new Intent(mainActivity, TabletToolsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("toolsActionParam", "Bookmarks");
            // Only the bookmarks entry starts for a result, with
            // MainActivity.SHOW_BOOKMARKS_REQUEST_CODE, so MainActivity can react when it returns;
            // notes, documents and passkeys use startActivity.
            mainActivity.startActivityForResult(intent, MainActivity.SHOW_BOOKMARKS_REQUEST_CODE);
        } else if (v.getId() == R.id.notes) {
            briefcasePopup.dismiss();
            showNotesDialog();
        } else if (v.getId() == R.id.documents) {
            briefcasePopup.dismiss();
            showDocumentsDialog();
        } else if (v.getId() == R.id.passkeys) {
            briefcasePopup.dismiss();
            showPasskeysDialog();
        } else {
            mainActivity.getBaseAppActivityHelper().onClick(v);
        }
    }

    /**
     * Opens the tools screen in documents mode; showNotesDialog and showPasskeysDialog differ only
     * by the toolsActionParam value.
     */
    public void showDocumentsDialog() {
        Intent intent = new Intent(mainActivity, TabletToolsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("toolsActionParam", "Documents");
        mainActivity.startActivity(intent);
    }

    /**
     * Shows a rating dialog with the rate_dialog layout; setCancelable(false) means only its two
     * buttons close it.
     */
    public void rate() {

        final View dialogLayout = mainActivity.getLayoutInflater().inflate(R.layout.rate_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder
                .setMessage(R.string.rateThis)
                .setCancelable(false)
                .setPositiveButton(R.string.rateButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        RatingBar rateBar =
                                (RatingBar) dialogLayout.findViewById(R.id.rateBar);
                        // The rating is truncated toward zero, so 3.5 stars is sent as 3.
                        final int rating = (int)rateBar.getRating();
                        // The rate request runs on a new thread, off the UI thread; any exception
                        // is only logged, so the user gets no feedback either way.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    BaseAppHelper.getResourceManager()
                                        .rate(mainActivity.getBaseAppActivityHelper().getSessionId(),
                                              contentItem.getContentHeader().getCid(), rating);
                                } catch (Exception e) {
                                    Log.e("bug", "unable to rate", e);
                                }
                            }
                        }.start();
                     }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setView(dialogLayout);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void setBookmark() {
        // Bookmarks are keyed by content id; if that id is already saved, only a toast is shown
        // and nothing is written.
        if (BookmarkManager.getInstance(mainActivity).isBookmarked(contentItem.getContentHeader().getCid())) {
            Toast.makeText(mainActivity, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
        } else {
            // The bookmark copies the id, title and summary from the current content header.
            Bookmark b = new Bookmark();
            b.setId(contentItem.getContentHeader().getCid());
            b.setTitle(contentItem.getContentHeader().getTitle());
            b.setSummary(contentItem.getContentHeader().getSummary());
            BookmarkManager.getInstance(mainActivity).saveBookmark(b);
            // After saving, the remove button replaces the set button, matching what
            // setContentItem shows for a bookmarked item.
            findViewById(R.id.setBookmarkButton).setVisibility(GONE);
            findViewById(R.id.removeBookmarkButton).setVisibility(VISIBLE);
            Toast.makeText(mainActivity, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
        }
    }

    public void showNotesDialog() {
        Intent intent = new Intent(mainActivity, TabletToolsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("toolsActionParam", "Notes");
        mainActivity.startActivity(intent);
    }

    public void showPasskeysDialog() {
        Intent intent = new Intent(mainActivity, TabletToolsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("toolsActionParam", "Passkeys");
        mainActivity.startActivity(intent);
    }

    /**
     * Shows the briefcase menu anchored below its own button; onClick calls this for that button.
     */
    public void showBriefcase() {
        briefcasePopup.showAsDropDown(findViewById(R.id.show_briefcase_popup));
    }

    /**
     * Stores the item, then sets which action buttons and share entries are visible from the
     * header's flags.
     */
    public void setContentItem(final ContentItem item) {
        this.contentItem = item;
        ContentHeader ch = contentItem.getContentHeader();
        if (ch.isForBookmark()) {
            // Uses getContext rather than mainActivity, so this check works even before
            // setMainActivity.
            if (BookmarkManager.getInstance(getContext()).isBookmarked(ch.getCid())) {
                findViewById(R.id.setBookmarkButton).setVisibility(GONE);
                findViewById(R.id.removeBookmarkButton).setVisibility(VISIBLE);
            } else {
                findViewById(R.id.setBookmarkButton).setVisibility(VISIBLE);
                findViewById(R.id.removeBookmarkButton).setVisibility(GONE);
            }
        } else {
            // Content that is not bookmarkable hides both bookmark buttons, whatever is already
            // stored.
            findViewById(R.id.setBookmarkButton).setVisibility(GONE);
            findViewById(R.id.removeBookmarkButton).setVisibility(GONE);
        }
        findViewById(R.id.rateButton).setVisibility(ch.isForRating() ? VISIBLE : GONE);
        sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(ch.isForTellFriend() ? VISIBLE : GONE);
        sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(ch.isForFacebook() ? VISIBLE : GONE);
        sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(ch.isForTwitter() ? VISIBLE : GONE);

        // The share button is shown only when at least one share entry is visible, so the menu
        // never opens empty.
        boolean anyShareTarget = ch.isForTellFriend() ||
                           ch.isForFacebook() ||
                           ch.isForTwitter();
        findViewById(R.id.shareButton).setVisibility(anyShareTarget ? VISIBLE : GONE);
    }
}
