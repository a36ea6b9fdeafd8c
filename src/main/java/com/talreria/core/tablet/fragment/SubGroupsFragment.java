/*
 * Shows a row of toggle buttons for one tab's categories above an expandable list of content
 * headers, and acts on taps in either. setCategoryContentList picks one of three adapters from the
 * category's type, styles the button row to match the list's root category, and stores the adapter
 * in a field. The click handlers and the download callback read that field, and onDestroy cleans
 * it. Every public UI method dereferences getView(), so these methods need the layout from
 * onCreateView. A header tap is dispatched on its content data type: it may open another list or
 * entry through the activity's history manager, dial, email, text, scan a QR code, or download a
 * file.
 */
package com.talreria.core.tablet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.NotificationService;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.qr.QRCodeScanActivity;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.MainActivity;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

/**
 * The Fragment that contains an {@link ExpandableListView} of
 * {@link CategoryConfiguration}-s.
 *
 */
public class SubGroupsFragment extends BaseFragment implements
        ExpandableListView.OnChildClickListener, View.OnClickListener,
        CategoriesContentListGridAdapter.ContentHeaderClickListener,
        CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {

    public static final String TAG = "SubGroupsFragment";
    public static final String TAB_PARAM = "tab";
    public static final String CATEGORY_PARAM = "category";
    public static final String GRID_PARAM = "grid";
    public static final String START_PARAM = "start";

    int mCurCheckPosition = 0;
    /**
     * The adapter currently backing the list. Each setCategoryContentList call whose content list
     * has a key cleans the old adapter and replaces it. It stays null until the first such call.
     */
    private CategoriesContentListAdapter mCategoriesContentListAdapter;

    /**
     * Create a view for the {@link SubGroupsFragment} using the
     * list_fragment.xml layout.
     *
     * @param inflater   the layout inflater.
     * @param container  the container of the view.
     * @param savedState the saved state of this fragment.
     * @return The view for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedState) {
        Log.i("MainActivity", "onCreateView");
        // The layout is inflated with no parent, so the container argument is unused. The root
        // returned here is what getView() later returns to initUI and the other UI methods.
        return inflater.inflate(R.layout.list_fragment, null);
    }

    /**
     * After the activity is created.
     *
     * @param savedState The saved state associated with this activity.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        Log.i("MainActivity", "onActivityCreated " + getView());
    }

    /**
     * Stops the last adapter's download poller and pager timer along with the fragment.
     */
    @Override
    public void onDestroy() {
        // The field is still null if no keyed content list was ever shown.
        if (mCategoriesContentListAdapter != null) {
            mCategoriesContentListAdapter.clean();
        }
        super.onDestroy();
    }

    /**
     * Initialize the UI using the given {@link ApplicationConfiguration}.
     *
     * @param applicationConfiguration
     * @throws Exception if an error occurs.
     */
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        // getView() must already be non-null here, so this can only run after onCreateView has
        // returned the layout.
        LinearLayout categoriesContainer = (LinearLayout) getView().findViewById(R.id.categoriesContainer);
        Double opacity = applicationConfiguration.getBackgroundOpacity();
        int categoriesBgColor = Utils.getColorValue(
                applicationConfiguration.getBackgroundColor(), opacity);
        categoriesContainer.setBackgroundColor(categoriesBgColor);
        // Only the category button row gets the configured background here. The list area is
        // colored separately in initCategoriesListUI.
        initCategoriesListUI(applicationConfiguration);
    }

    /**
     * Initialize the Categories List UI using an {@link ApplicationConfiguration}.
     *
     * @param ac
     */
    private void initCategoriesListUI(ApplicationConfiguration ac) {
        ExpandableListView categoriesListView = (ExpandableListView) getView()
                .findViewById(R.id.categoriesListView);
        // Passing null removes the default expand and collapse arrow from the group rows.
        categoriesListView.setGroupIndicator(null);
        int bgColor = Utils.getColorValue(ac.getTableCellColor());
        // A transparent cache hint lets the list area's color or background image show through
        // while the list scrolls.
        categoriesListView.setCacheColorHint(Color.TRANSPARENT);
        View dataContainer =  getView().findViewById(R.id.dataContainer);
        dataContainer.setBackgroundColor(bgColor);

        // The empty view takes the same primary text color, font and size as the table cells.
        TextView emptyView = (TextView) getView().findViewById(R.id.empty);
        emptyView.setTextColor(Utils.getColorValue(ac
                .getTableTextPrimaryColor()));

        Typeface tf = Utils.getTypeface(getActivity(),
                ac.getTableCellPrimaryFontName());
        if (tf != null) {
            emptyView.setTypeface(tf);
        }
        // A configured size of 0 keeps the text size defined in the layout.
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }
        // From here on, the list view shows this text view whenever its adapter has no groups.
        categoriesListView.setEmptyView(emptyView);

        // Outside a search intent the placeholder text is cleared. For a search,
        // setCategoryContentList later sets the text.
        if (!Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction())) {
            emptyView.setText("");
        }

        PaintDrawable pd = new PaintDrawable(getResources().getColor(R.color.selector_color));
        categoriesListView.setSelector(pd);
        // Row taps reach onChildClick, which forwards them to the shared header click handler.
        categoriesListView.setOnChildClickListener(this);
    }

    /**
     * Set the tab configuration.
     *
     * @param ac
     * @param tabConfiguration
     */
    public void setTabConfiguration(ApplicationConfiguration ac,
                                    TabConfiguration tabConfiguration) {
        Log.i("MainActivity", "setTabConfiguration");
        LinearLayout categoriesContainer = (LinearLayout) getView().findViewById(R.id.categoriesContainer);
        // Buttons from the previously shown tab are removed first, so switching tabs does not add
        // buttons on top of old ones.
        categoriesContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater(getArguments());
        int index = 0;
        int color = Utils.getColorValue(ac.getCategoryButtonColor());
        // index marks the first and last buttons so their drawables can be shaped as the ends of
        // the row. With three categories, index 0 is first, index 2 is last and index 1 is
        // neither. A single category is both first and last.
        for (CategoryConfiguration categoryConf : tabConfiguration.getCategories()) {
            ToggleButton categoryButton = (ToggleButton) inflater.inflate(R.layout.category_button, null);
            categoryButton.setText(categoryConf.getTitle());
            categoryButton.setTextOff(categoryConf.getTitle());
            categoryButton.setTextOn(categoryConf.getTitle());
            // The tag carries the category. onClick reads it, and setCategoryContentList compares
            // it to pick the checked button.
            categoryButton.setTag(categoryConf);
            categoryButton.setOnClickListener(this);
            categoryButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(getResources(), color, index == 0, index == tabConfiguration.getCategories().size() - 1));
            categoriesContainer.addView(categoryButton);
            index++;
        }
        // This visibility may be overridden later by the root category's own display setting in
        // setCategoryContentList.
        if (tabConfiguration.isDisplayGroupNavigation()) {
            categoriesContainer.setVisibility(View.VISIBLE);
        } else {
            categoriesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Set the category content list of the UI component.
     *
     * @param ac
     * @param categoryConfiguration
     * @param ccl
     */
    public void setCategoryContentList(ApplicationConfiguration ac,
                                       CategoryConfiguration categoryConfiguration,
                                       final CategoryContentList ccl) {
        Log.i(TAG, "setCategoryContentList " + ccl.getKey());

        ExpandableListView categoriesListView = (ExpandableListView) getView()
                .findViewById(R.id.categoriesListView);
        // A null key skips all adapter and button work, and the content list is then handed to the
        // adapter already in place.
        String cid = ccl.getKey();

        if (cid != null) {
            String rootCategoryId;
            // The root category is the part of the key before its first hyphen, so "12-3-4" gives
            // "12". A key with no hyphen, or one that starts with a hyphen such as "-5", is used
            // whole.
            if (cid.indexOf("-") > 0) {
                rootCategoryId = cid.substring(0, cid.indexOf("-"));
            } else {
                rootCategoryId = cid;
            }

            CategoryConfiguration rootCategoryConfiguration = null;

            // The labeled break leaves both loops at the first match. Tabs are searched in order,
            // so the earliest tab holding that key wins.
            tabLoop:
            for (TabConfiguration tabConfiguration : ac.getTabs()) {
                for(CategoryConfiguration cc : tabConfiguration.getCategories()) {
                    if (rootCategoryId.equals(cc.getKey())){
                        rootCategoryConfiguration = cc;
                        break tabLoop;
                    }
                }
            }
            LinearLayout categoriesContainer = (LinearLayout) getView().findViewById(R.id.categoriesContainer);
            // A root category that is not found, or that has no display setting, leaves the row's
            // visibility as setTabConfiguration left it.
            if (rootCategoryConfiguration != null
                    && rootCategoryConfiguration.getDisplayGroupNav() != null) {
                if (rootCategoryConfiguration.getDisplayGroupNav()) {
                    categoriesContainer.setVisibility(View.VISIBLE);
                    // The cast holds because setTabConfiguration adds only ToggleButtons. The
                    // current category's button is checked and made unclickable, so tapping it
                    // cannot navigate to the list already shown.
                    for(int index = 0; index < categoriesContainer.getChildCount(); index++)
                    {
                        ToggleButton btn = (ToggleButton) categoriesContainer.getChildAt(index);
                        if (btn.getTag().equals(rootCategoryConfiguration)) {
                            btn.setChecked(true);
                            btn.setClickable(false);
                        } else {
                            btn.setChecked(false);
                            btn.setClickable(true);
                        }
                    }
                } else {
                    categoriesContainer.setVisibility(View.GONE);
                }
            }

            // Search results come with no category configuration; they show as a plain list.
            String type = categoryConfiguration == null ? null : categoryConfiguration.getType();
            Log.i(TAG, "type:" + type);
            // The old adapter's download poller is stopped before a new adapter replaces it.
            if (mCategoriesContentListAdapter != null) {
                mCategoriesContentListAdapter.clean();
            }
            // "List:Grid" and "ListMetro" get adapters that send header taps back to this fragment
            // and draw no dividers. Any other type, including the null type of a search, gets the
            // plain adapter.
            if ("List:Grid".equals(type)) {
                mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(getActivity(),
                        this, ac, categoryConfiguration);
                categoriesListView.setDividerHeight(0);
            } else if ("ListMetro".equals(type)) {
                mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(getActivity(),
                        this, ac, categoryConfiguration);
                categoriesListView.setDividerHeight(0);
            } else {
                mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ac, categoryConfiguration);
                // The plain adapter is told whether it is showing search results, which is the
                // case when no category configuration is given.
                mCategoriesContentListAdapter.setSearch(categoryConfiguration == null);
            }
            // resume receives the list view before the adapter is attached to it.
            mCategoriesContentListAdapter.resume(categoriesListView);
            categoriesListView.setAdapter(mCategoriesContentListAdapter);
        } else {
            // With no key, the category button row is hidden and the adapter already in place is
            // kept.
            getView().findViewById(R.id.categoriesContainer).setVisibility(View.GONE);
        }
        initListBackground(ccl);
        // The data goes to the adapter before the group count is read below. For example, a
        // collapsing category with three groups starts with every group closed, while a collapsing
        // category with one group is expanded.
        mCategoriesContentListAdapter.setCategoryContentList(ccl);
        // A search that matched nothing says so; an empty category shows a blank pane.
        ((TextView) getView().findViewById(R.id.empty)).setText(categoryConfiguration == null
                && Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction()) ? getString(R.string.no_results) : "");

        // Groups start expanded unless the category shown asks for collapsing, and a single
        // group is always expanded regardless.
        if (categoryConfiguration == null || !categoryConfiguration.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1) {
            for (int index = 0; index < mCategoriesContentListAdapter
                    .getGroupCount(); index++) {
                categoriesListView.expandGroup(index);
            }
        }

        // The listener is cleared again for lists with more groups, since the list view is reused.
        if (mCategoriesContentListAdapter.getGroupCount() == 1) {
            // a single group stays expanded: its header clicks are consumed
            categoriesListView
                    .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        public boolean onGroupClick(ExpandableListView parent, View v,
                                                    int groupPosition, long id) {
                            // return true to block collapsing the group
                            return true;
                        }
                    });
        } else {
            categoriesListView.setOnGroupClickListener(null);
        }
    }

    /**
     * Initialize the list background of the UI component using a given
     * {@link CategoryContentList}.
     *
     * @param resource
     */
    private void initListBackground(CategoryContentList resource) {
        // Without an image source, nothing changes here and the list area keeps the table cell
        // color set in initCategoriesListUI.
        if (resource != null
                && !Utils.isEmpty(resource.getBackgroundImageSrc())) {
            Utils.setDrawable(resource.getBackgroundImageSrc(), 0, 0,
                    new Utils.Action() {

                        // Both callback paths end in action, so the drawable is applied the same
                        // way however it arrives.
                        public void fastAction(final Drawable d) {
                            action(d);
                        }

                        public void action(final Drawable d) {
                            Utils.disableThreadPolicy();
                            // The callback may arrive off the UI thread, so view changes are
                            // posted to it; getActivity() and getView() are null if the fragment
                            // was detached meanwhile, and the background is then dropped.
                            final Activity activity = getActivity();
                            final View view = getView();
                            if (activity == null || view == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {

                                public void run() {
                                    // The same drawable goes on both the data area and the empty
                                    // view, so an empty list still shows the image.
                                    view.findViewById(R.id.dataContainer)
                                            .setBackgroundDrawable(d);
                                    view.findViewById(R.id.empty)
                                            .setBackgroundDrawable(d);
                                }
                            });
                        }
                    }
            );
        }
    }

    /**
     * Handle click events for this fragment.
     *
     * @param v the view fired the event.
     */
    public void onClick(View v) {
        // Only category buttons carry a CategoryConfiguration tag. Taps on any other view fall
        // through with no effect.
        Object tag = v.getTag();
        if (tag instanceof CategoryConfiguration) {
            CategoryConfiguration categoryConf = (CategoryConfiguration) tag;
            getMainActivity().getHistorySupportManager().setListCid(categoryConf);
        }
    }


    /**
     * Returning true marks the tap as handled. List rows end up in the same handler as taps from
     * the grid and horizontal adapters.
     */
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        ContentHeader ch = mCategoriesContentListAdapter.getChild(
                groupPosition, childPosition);
        onContentHeaderClick(ch);
        return true;
    }

    /**
     * Handle the click event of a {@link ContentHeader}.
     *
     * @param cch
     */
    public void contentHeaderClick(final ContentHeader cch) {
        // The content list is read from the current adapter, which must already be set by
        // setCategoryContentList.
        final CategoryContentList ccl = mCategoriesContentListAdapter
                .getCategoryContentList();
        // In notification lists, a header is marked viewed only on its first tap. That tap saves
        // the list under its key, refreshes widgets and rows, and recounts the tab's notification
        // badges. Later taps on the same header skip all of this.
        if (!cch.isViewed() && mCategoriesContentListAdapter != null
                && ccl.isNotification()) {
            cch.setViewed(true);
            BaseAppHelper.getResourceManager().saveCategoryContentList(ccl.getKey(), ccl);
            NotificationService.updateWidgets(getActivity().getApplicationContext());
            mCategoriesContentListAdapter.notifyDataSetChanged();
            getBaseAppActivityHelper().updateNotificationCountsInTab(getApplicationConfiguration());
        }
        // A header without a cid does nothing beyond the viewed marking above.
        if (cch.getCid() != null) {
            // Types that fetch or open the item themselves set this to false. Phone, Email,
            // GeoPosition, GeoList, QR, SMS and any type not named here still request the content
            // item on a background thread and ignore the result.
            boolean isNeedNotify = true;
            Log.i(TAG, cch.getContentDataType() + " " + cch.getCid());
            if ("List".equals(cch.getContentDataType())) {
                // A "List" header opens a category built from the header itself.
                getMainActivity().getHistorySupportManager().setListCid(new CategoryConfiguration(cch));
                isNeedNotify = false;
            } else if ("GroupList".equals(cch.getContentDataType())) {
                try {
                    BaseAppHelper.getResourceManager().getContentItem(getSessionId(), cch.getCid(),
                            new XmlResourceLoadedCallback<ContentItem>() {
                                // oldKey holds the content detail from the callback's first run. A
                                // later run with that same detail returns before navigating again,
                                // while a differing detail navigates again.
                                private String oldKey;
                                public void xmlResourceLoaded(ContentItem ci) {
                                    // An item that could not be loaded (offline and not kept) opens no list.
                                    if (ci == null) {
                                        return;
                                    }
                                    String key = ci.getContentDetail();
                                    if (oldKey == null) {
                                        oldKey = key;
                                    } else {
                                        if (oldKey.equals(key)) {
                                            return;
                                        }
                                    }
                                    getMainActivity().getHistorySupportManager().setListCid(new CategoryConfiguration(ci.getContentDetail()));
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, "init data", e);
                }
                isNeedNotify = false;
            } else if ("HTML".equals(cch.getContentDataType())) {
                getMainActivity().getHistorySupportManager().setEntryCid(cch.getCid());
                isNeedNotify = false;
            } else if ("Phone".equals(cch.getContentDataType())) {
                boolean useTitle = true;
                // Parentheses, spaces and hyphens are stripped before the check. "(555) 123-4567"
                // becomes "5551234567", which is all dialable, so the title is dialed as written.
                // A title such as "Front desk" fails at 'F', so the summary is dialed instead. An
                // empty title passes the check because the loop never runs.
                String num = cch.getTitle().replaceAll("[() -]", "");

                for (char c : num.toCharArray()) {
                    if (!PhoneNumberUtils.isDialable(c)) {
                        useTitle = false;
                        break;
                    }
                }

                Utils.callPhoneNumber(getActivity(), Uri.parse("tel:" + (useTitle ? cch.getTitle() : cch.getSummary())));
            } else if ("Email".equals(cch.getContentDataType())) {
                // The header's title is used as the email address.
                Utils.sendEmail(getActivity(), cch.getTitle());
            } else if ("GeoPosition".equals(cch.getContentDataType())) {
                getMainActivity().getHistorySupportManager().setMapEntryCid(cch.getCid());
            } else if ("GeoList".equals(cch.getContentDataType())) {
                getMainActivity().getHistorySupportManager().setMapListCid(cch.getCid());
            } else if ("QR".equals(cch.getContentDataType())) {
                scanQRCode(cch);
            } else if ("SMS".equals(cch.getContentDataType())) {
                // A well-formed title is the address and the summary is the message body.
                // Otherwise a well-formed summary is the address with no body. If neither is
                // well-formed, nothing is sent.
                if(PhoneNumberUtils.isWellFormedSmsAddress(cch.getTitle())){
                    Utils.sendSMS(getActivity(), cch.getTitle(), cch.getSummary());
                }else if(PhoneNumberUtils.isWellFormedSmsAddress(cch.getSummary())){
                    Utils.sendSMS(getActivity(), cch.getSummary(), null);
                }
            } else if ("Document".equals(cch.getContentDataType())) {
                // null, "audio" and "video" pass the media kind to the download manager, and they
                // also pick the toast text. Only null gets the message that the file will open
                // automatically.
                download(cch.getCid(), null);
                isNeedNotify = false;
            } else if ("Audio".equals(cch.getContentDataType())) {
                download(cch.getCid(), "audio");
                isNeedNotify = false;
            } else if ("Video".equals(cch.getContentDataType())) {
                download(cch.getCid(), "video");
                isNeedNotify = false;
            } else if ("StaticDisplay".equals(cch.getContentDataType())) {
                isNeedNotify = false;
            }
            if (isNeedNotify) {
                // The item request runs on its own thread, so the tap handler returns without
                // waiting for it.
                new Thread() {
                    public void run() {
                        try {
                            BaseAppHelper.getResourceManager().getContentItem(getSessionId(), cch.getCid(),
                                    new XmlResourceLoadedCallback<ContentItem>() {
                                public void xmlResourceLoaded(ContentItem resource) {
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "init data", e);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Handle content header click.
     *
     * @param cch the content header.
     */
    public void onContentHeaderClick(final ContentHeader cch) {
        contentHeaderClick(cch);
    }

    /**
     * Handle horizontal content header click
     *
     * @param cch the content header.
     */
    public void onHorizontalContentHeaderClick(final ContentHeader cch) {
        contentHeaderClick(cch);
    }

    /**
     * Scan a QR code using the QRCodeScanActivity.
     *
     * @param cch the content header.
     */
    private void scanQRCode(ContentHeader cch) {
        // The header travels with the scan intent, so the scan result can be tied back to the
        // tapped header.
        Intent intent = new Intent(getActivity(), QRCodeScanActivity.class);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("CONTENT_HEADER", cch);
        // Request code 1 identifies this scan when its result comes back to MainActivity, so it is
        // started from the activity (a fragment's request code would come back re-coded).
        getActivity().startActivityForResult(intent, MainActivity.SCAN_QR_CODE_REQUEST_CODE);
    }

    /**
     * Download the file using the given cid.
     *
     * @param cid         the content ID.
     * @param contentType the content type.
     */
    private void download(final String cid, final String contentType) {
        try {
            BaseAppHelper.getResourceManager().getContentItem(getSessionId(), cid,
                    new XmlResourceLoadedCallback<ContentItem>() {

                        public void xmlResourceLoaded(final ContentItem document) {
                            // A fragment detached meanwhile has no activity; nothing is then started.
                            final Activity activity = getActivity();
                            if (document != null && activity != null) {
                                Utils.disableThreadPolicy();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The content item's detail is the file's URL, and it keys
                                        // the downloaded file record.
                                        String url = document.getContentDetail();
                                        DownloadManager dm = DownloadManager.getInstance(activity);
                                        DownloadedFile df = dm.getDownloadedFile(url);
                                        // A stored copy with a newer version available is deleted
                                        // and treated as absent, so it is downloaded again instead
                                        // of being opened.
                                        if (df != null && dm.isUpdatedVersionExists(df)) {
                                            dm.removeFile(df);
                                            df = null;
                                        }
                                        // An up-to-date stored copy opens immediately, with no
                                        // toast and no download.
                                        if (df != null) {
                                            Utils.viewDownloadedFile(activity, df);
                                        } else {
                                            Toast.makeText(activity, contentType == null ? R.string.fileWillOpenAutomatically : R.string.willPlayAutomatically, Toast.LENGTH_LONG).show();

                                            dm.downloadAndSave(url, cid, contentType);
                                            // Rows are refreshed after the download starts.
                                            mCategoriesContentListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            } else if (document == null) {
                                // Only a failed load is logged. A loaded item that arrives after
                                // the fragment has detached is dropped silently.
                                Log.e(TAG, "Unable to load content item: " + cid);
                            }
                        }
                    });
        } catch (Exception e) {
            // Failures thrown while requesting the item are logged, and the tap has no further
            // effect.
            Log.e(TAG, "init data", e);
        }
    }
}
