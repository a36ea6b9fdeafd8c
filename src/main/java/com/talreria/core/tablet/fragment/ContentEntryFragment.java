/*
 * Shows either an HTML content item in a WebView or a map of places, and lets the user act on that
 * map. The three inputs (a content item, a single map item, or a list of category contents) are
 * mutually exclusive: each setter stores its value and clears the other two. The setters only
 * touch views when the view exists, and onResume re-applies whichever value is still set. initMap
 * runs on every resume and rebuilds the two marker overlays and the location subscription, so it
 * must run before the map setters, which use mMapView and itemizedOverlay. The device position
 * feeds a shared own-position marker that pin dropping, centring on the user and directions all
 * depend on.
 */
package com.talreria.core.tablet.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.App;
import com.talreria.core.EntryViewActivity;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.driving.DrivingDirections;
import com.talreria.core.driving.DrivingDirectionsFactory;
import com.talreria.core.driving.Route;
import com.talreria.core.driving.RouteOverlay;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentLocation;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Pin;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PinManager;
import com.talreria.core.tablet.ActionBarWidget;
import com.talreria.core.tools.PinsOverlay;
import com.talreria.core.tools.ShowPointsOverlay;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The fragment registers itself as the click listener, overlay handler, directions callback and
 * location listener, so every callback below reads and writes the same fields.
 */
public class ContentEntryFragment extends BaseFragment implements View.OnClickListener,
        ShowPointsOverlay.MapHandler, PinsOverlay.PinHandler, DrivingDirections.IDirectionsListener, LocationListener {

    private static final String TAG = "ContentEntryFragment";

    /**
     * Besides being rendered, it supplies the cid and zoom flag that the WebView's URL handling
     * reads, so it must be non-null whenever a page link is followed.
     */
    private ContentItem contentItem;

    private CategoryContentList mapItems;

    /**
     * At most one of contentItem, mapItem and mapItems is non-null at a time; onResume uses this
     * to decide what to redisplay.
     */
    private MapItem mapItem;

    /**
     * Created once per view in onCreateView and reused each time the map-tools button is pressed.
     */
    private PopupWindow toolsPopup;

    /**
     * Index 0 is satellite, 1 is street view (labelled "map" in the layers dialog) and 2 is
     * traffic, matching the dialog's item order and Utils.setMapMode's arguments.
     */
    boolean[] layers = new boolean[3];

    MapView mMapView;

    /**
     * Holds the user's saved pins, reloaded from PinManager by initMap.
     */
    PinsOverlay pinsOverlay;

    /**
     * Holds the content markers plus the own-position marker; it is recreated on every resume.
     */
    ShowPointsOverlay itemizedOverlay;

    /**
     * Null until the first location fix; pin dropping, centring on the user, directions and
     * showPath all check it first.
     */
    OverlayItem ownPositionItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.entry_fragment, null);
        v.findViewById(R.id.showSubGroups).setOnClickListener(this);
        v.findViewById(R.id.mapTools).setOnClickListener(this);

        ((ActionBarWidget)v.findViewById(R.id.actionBar)).setMainActivity(getMainActivity());

        View popupView = getActivity().getLayoutInflater().inflate(R.layout.map_tools_popup, null, false);
        // The popup is focusable, and the empty background drawable is what lets an outside touch
        // dismiss it on older platform versions.
        toolsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        toolsPopup.setBackgroundDrawable(new BitmapDrawable());
        toolsPopup.setOutsideTouchable(true);

        // All four popup buttons share this fragment's onClick, which tells them apart by view id.
        popupView.findViewById(R.id.mapPin).setOnClickListener(this);
        popupView.findViewById(R.id.mapHome).setOnClickListener(this);
        popupView.findViewById(R.id.mapLayers).setOnClickListener(this);
        popupView.findViewById(R.id.mapMe).setOnClickListener(this);

        final WebView contentView = (WebView) v.findViewById(R.id.contentWebView);

        contentView.getSettings().setUserAgentString(App.userAgent);
        // The agent is read back after setting it so onPageStarted can restore exactly this value
        // after switching to the alternative agent.
        final String correctAgentString = contentView.getSettings().getUserAgentString();

        contentView.getSettings().setJavaScriptEnabled(true);
        if(Utils.getAndroidVersion() >= 8.0){
            contentView.getSettings().setPluginsEnabled(true);
        }
        contentView.getSettings().setAllowFileAccess(true);

        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the loading indicator that onPageStarted began.
                finishLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Pages whose host ends with an IGNORED_HOSTS entry go to an external viewer, and
                // the method returns before startLoading or super, so no indicator is left
                // running. A null host, as for loaded data, skips both the check and startLoading
                // but still picks a user agent.
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if(host != null){
                    for (String ignored: EntryViewActivity.IGNORED_HOSTS) {
                        if(host.endsWith(ignored)){
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return;
                        }
                    }
                    startLoading();
                }

                // Only the two listed mobile prefixes get the alternative agent; every other page
                // gets the saved one back, so the switch never outlives the page that needed it.
                if(url.startsWith("http://mobile.twitter.com") || url.startsWith("https://mobile.twitter.com")){
                    contentView.getSettings().setUserAgentString("mvl");
                } else {
                    contentView.getSettings().setUserAgentString(correctAgentString);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // doAction returns true when the app helper handled the URL itself; doDefault is
                // its inverse, and only unhandled URLs get the file-suffix checks.
                boolean doDefault = !getBaseAppActivityHelper().doAction(null, contentItem
                        .getContentHeader().getCid(), url);
                if(doDefault){
                    Uri uri = Uri.parse(url);
                    String fileName = uri.getLastPathSegment();
                    if (fileName != null) {
                        // Matching uses the last path segment, so any query string does not take
                        // part.
                        for (String ignored : EntryViewActivity.IGNORED_URLS) {
                            if (fileName.endsWith(ignored)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                return true;
                            }
                        }
                        // Document links are downloaded and shown by openDocument instead of being
                        // loaded in the WebView.
                        for (String documentSuffix : EntryViewActivity.DOCUMENT_URLS) {
                            if (fileName.endsWith(documentSuffix)) {
                                openDocument(url, false);
                                return true;
                            }
                        }
                    }
                    // Zoomable items start fully zoomed out with a wide viewport before the
                    // WebView loads the link.
                    if (contentItem.getContentHeader().isForZoom()) {
                        contentView.getSettings().setUseWideViewPort(true);
                        contentView.setInitialScale(1);
                    }
                }
                // Returning true stops the WebView from loading the URL. That happens when the
                // helper handled it or it was handed to an external viewer or the document path;
                // otherwise false lets the WebView load it.
                return !doDefault;
            }
        });

        return v;
    }

    /**
     * A cached copy is shown at once unless a newer version exists. Otherwise the file is
     * downloaded behind a modal progress dialog and shown when it finishes.
     */
    private void openDocument(String url, boolean finishThisActivity) {
        final DownloadManager dm = DownloadManager.getInstance(getActivity());
        DownloadedFile df = dm.getDownloadedFile(url);
        // Removing the stale copy and nulling df forces the download branch below.
        if (df != null && dm.isUpdatedVersionExists(df)) {
            dm.removeFile(df);
            df = null;
        }

        if (df != null) {
            Utils.viewDownloadedFile(getActivity(), df);

        } else {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The listener is registered before downloadAndSave so no progress or finish event is
            // missed.
            dm.addDownloadListener(new DownloadManager.DownloadListener() {
                @Override
                public void onDownloadStarted(String url) {
                }

                @Override
                public void onDownloadProgress(DownloadedFile df, long size, long downloaded) {
                    // Both values are cast to int, so the bar works in bytes up to the int range.
                    progressDialog.setProgress((int) downloaded);
                    progressDialog.setMax((int) size);
                }

                @Override
                public void onDownloadFinished(final DownloadedFile df) {
                    Utils.disableThreadPolicy();
                    // The dialog and viewer are touched through runOnUiThread because the finish
                    // callback is not assumed to run on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();

                            Utils.viewDownloadedFile(getActivity(), df);
                        }
                    });
                    // The listener removes itself so later downloads do not drive this dismissed
                    // dialog.
                    dm.removeDownloadListener(this);
                }
            });
            dm.downloadAndSave(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initMap must come first: the map setters below use the overlays and map view it creates.
        initMap();
        if(contentItem != null || mapItem != null || mapItems != null){
            // The setters clear the other two fields, so only one branch can apply; a map item
            // wins over a list, and a list wins over a content item.
            if(mapItem != null){
                setMapItem(mapItem);
            } else if(mapItems != null){
                setMapItems(mapItems);
            } else {
                setContentItem(contentItem);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop while the screen is away; initMap asks for them again on resume.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        getBaseAppActivityHelper().onDestroy();
        getBaseAppActivityHelper().finishLoading();

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.showSubGroups) {
            getMainActivity().showSubGroupsDialog();
        } else if (v.getId() == R.id.mapTools) {
            View view = toolsPopup.getContentView();
            // The popup is measured first because its size is needed for the offsets.
            // showAsDropDown places it below the anchor's left edge; the offsets move it left by
            // its width and up by the anchor's height plus its own. Example: a 48 px anchor and a
            // 200x150 popup give offsets (-200, -198), so it sits above and to the left of the
            // button.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            toolsPopup.showAsDropDown(v, -view.getMeasuredWidth(), -v.getHeight()-view.getMeasuredHeight());
        } else if (v.getId() == R.id.mapPin) {
            toolsPopup.dismiss();

            // A pin is dropped at the user's current position, so without a fix there is nothing
            // to place.
            if (ownPositionItem == null) {
                Toast.makeText(getActivity(), R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
                return;
            }

            final View layout = getActivity().getLayoutInflater().inflate(R.layout.drop_pin, null);
            AlertDialog.Builder pinBuilder = new AlertDialog.Builder(getActivity());
            pinBuilder.setTitle(R.string.pin);
            pinBuilder.setView(layout);

            pinBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EditText pinTitle = (EditText) layout.findViewById(R.id.pinTitle);
                    String title = pinTitle.getText().toString().trim();
                    // An empty or whitespace-only title only shows a toast; nothing is stored.
                    if (title.length() == 0) {
                        Toast.makeText(getActivity(), R.string.drop_pin_text_empty, Toast.LENGTH_LONG).show();
                    } else {
                        Pin pin = new Pin();
                        pin.setTitle(title);
                        GeoPoint me = ownPositionItem.getPoint();
                        // Pin coordinates are the map's microdegree integers, taken straight from
                        // the GeoPoint.
                        pin.setLatitude(me.getLatitudeE6());
                        pin.setLongitude(me.getLongitudeE6());
                        // The pin goes to the persistent manager and to the visible overlay, so it
                        // shows now and after initMap reloads pins on the next resume.
                        getPinManager().addPin(pin);
                        pinsOverlay.addPin(pin);

                        MapView mapView = (MapView) getActivity().findViewById(R.id.mapView);
                        mapView.invalidate();
                        mapView.getController().animateTo(me);

                        dialog.dismiss();
                    }
                }
            });
            pinBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog pinDialog = pinBuilder.create();
            pinDialog.show();
        } else if (v.getId() == R.id.mapLayers) {
            toolsPopup.dismiss();

            CharSequence[] items = new CharSequence[] { getString(R.string.satellite),
                    getString(R.string.map), getString(R.string.traffic)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.mapLayersTitle);
            // The dialog edits this copy in place as boxes are ticked. Cancelling discards it,
            // leaving layers unchanged, and OK adopts it.
            final boolean[] checked = layers.clone();
            builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    layers = checked;
                    // The choice is saved through Utils before being applied, so initMapModeView
                    // finds it on the next map display.
                    Utils.setMapMode(getActivity(), layers[0], layers[1], layers[2]);
                    initMapView();

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        } else if (v.getId() == R.id.mapHome) {
            toolsPopup.dismiss();
            getMainActivity().getHistorySupportManager().setMapEntryCid("Map-Default");
        } else if (v.getId() == R.id.mapMe) {
            toolsPopup.dismiss();

            if (ownPositionItem == null) {
                Toast.makeText(getActivity(), R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
                return;
            }

            GeoPoint me = ownPositionItem.getPoint();

            MapController controller = mMapView.getController();
            controller.animateTo(me);
            // Centring on the user also zooms in to level 18, whatever the current zoom.
            controller.setZoom(18);
        }
    }

    /**
     * Shows the content side, hiding the map and its tools. With a null item or header the WebView
     * is hidden and the empty view is styled from the application configuration. Called before the
     * view exists, it only stores the item for onResume.
     */
    public void setContentItem(ContentItem contentItem) {
        this.contentItem = contentItem;
        mapItems = null;
        mapItem = null;
        if(getView() != null){
            ApplicationConfiguration ac = getApplicationConfiguration();

            getView().findViewById(R.id.contentWebView).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.mapView).setVisibility(View.GONE);
            getView().findViewById(R.id.mapTools).setVisibility(View.GONE);

            ActionBarWidget actionBar = (ActionBarWidget)getView().findViewById(R.id.actionBar);
            actionBar.setContentItem(contentItem);

            WebView webView = (WebView) getView().findViewById(R.id.contentWebView);
            webView.getSettings().setUserAgentString(App.userAgent);

            if(contentItem != null && contentItem.getContentHeader() != null){
                String detail = contentItem.getContentDetail();

                Log.i(TAG, "type: " + contentItem.getContentHeader().getContentDataType() + " " + contentItem.getContentHeader().getContentType());
                // Only non-Document types are rendered as HTML here; for a Document the WebView is
                // made visible but not reloaded.
                if (!"Document".equals(contentItem.getContentHeader().getContentDataType())) {
                    // Removes the first viewport meta tag, from its start to the next '>'.
                    // Example: "<head><meta name="viewport" content="x"></head>" becomes
                    // "<head></head>".
                    int mvInd = detail.indexOf("<meta name=\"viewport\"");
                    if (mvInd > 0) {
                        int endInd = detail.indexOf(">", mvInd);
                        detail = detail.substring(0, mvInd) + detail.substring(endInd+1);
                    }

                    // Older Android versions need the video tags rewritten
                    if(Utils.getAndroidVersion() < 8.0){
                        detail = EntryViewActivity.handleVideoTags(getActivity(), detail);
                    }

                    if(Utils.getAndroidVersion() > 5.0){
                        // Reflection is used because the method may be missing on the running
                        // platform; any failure just leaves the default scrollbar behaviour.
                        try {
                            Method setScrollbarFadingEnabledMethod
                                    = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
                            setScrollbarFadingEnabledMethod.invoke(webView, true);
                        } catch (Exception e) {
                            // Unable to set this flag
                        }
                    }

                    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    webView.setMapTrackballToArrowKeys(false);
                    
                    detail = detail.replaceAll("\\'www.", "\\'http://www.");

                    // Any earlier indicator is ended before loading; onPageFinished calls
                    // finishLoading again when this load completes.
                    finishLoading();

                    // With a null base URL, relative links in the HTML have nothing to resolve
                    // against.
                    webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);

                    if (contentItem.getContentHeader().isForZoom()) {
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                    }
                    else{
                        webView.getSettings().setSupportZoom(false);
                    }
                }
            } else {
                webView.setVisibility(View.GONE);

                TextView emptyView = (TextView)getView().findViewById(R.id.empty);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor()));
                emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
                Typeface tf = Utils.getTypeface(getActivity(), ac.getTableCellPrimaryFontName());
                if (tf != null) {
                    emptyView.setTypeface(tf);
                }
                // A font size of zero means not configured, so the view keeps its layout size.
                if (ac.getTableCellPrimaryFontPoints() != 0d) {
                    emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
                }

                finishLoading();
            }
        }
    }

    PinManager getPinManager() {
        return PinManager.getInstance(getActivity());
    }

    private void initMap() {
        // getView must be non-null here, which holds when it is called from onResume.
        mMapView = (MapView)getView().findViewById(R.id.mapView);
        // initMap runs on every resume; the overlays of an earlier resume go, so their markers do not stay.
        mMapView.getOverlays().remove(itemizedOverlay);
        mMapView.getOverlays().remove(pinsOverlay);

        itemizedOverlay = new ShowPointsOverlay(getActivity(), this,
                getActivity().getResources().getDrawable(R.drawable.pin_marker_red));

        pinsOverlay = new PinsOverlay(getActivity(), this, getResources()
                .getDrawable(R.drawable.marker));
        // Pins come from PinManager on every resume, so pins added or deleted earlier are
        // reflected.
        pinsOverlay.setPins(getPinManager().getAllPins());

        // itemizedOverlay is added before pinsOverlay, so saved pins draw on top of content
        // markers.
        mMapView.getOverlays().add(itemizedOverlay);
        mMapView.getOverlays().add(pinsOverlay);

        mMapView.setBuiltInZoomControls(true);

        LocationManager locationManager
                = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Asks for a fine-accuracy, low-power provider with no altitude or bearing; cost is
        // allowed.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // With enabledOnly true, null means no suitable provider is enabled. Then no updates are
        // requested and ownPositionItem keeps any earlier value.
        String provider = locationManager.getBestProvider(criteria, true);

        if(provider != null){
            // The last known fix is applied at once so the user's marker shows before the first
            // update. This works because itemizedOverlay was recreated above.
            Location l = locationManager.getLastKnownLocation(provider);
            if(l != null){
                onLocationChanged(l);
            }
            // Updates arrive at most once a minute and only after a move of at least one metre.
            locationManager.requestLocationUpdates(provider, DateUtils.MINUTE_IN_MILLIS, 1, this);
        }

        mMapView.invalidate();
    }

    /**
     * Switches to the map for a single item. Needs mMapView and itemizedOverlay from initMap;
     * before the view exists it only stores the item for onResume.
     */
    public void setMapItem(MapItem mapItem) {
        contentItem = null;
        mapItems = null;
        this.mapItem = mapItem;

        if(getView() != null){
            mMapView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.mapTools).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.contentWebView).setVisibility(View.GONE);

            setItems(mapItem);
        }
    }

    /**
     * Same as setMapItem but for a whole list of category contents, whose markers are fitted into
     * view together.
     */
    public void setMapItems(CategoryContentList mapItems) {
        contentItem = null;
        this.mapItems = mapItems;
        mapItem = null;

        if(getView() != null){
            mMapView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.mapTools).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.contentWebView).setVisibility(View.GONE);

            setItems(mapItems);
        }
    }

    /**
     * A saved mode from Utils.getMapMode wins. Only when none is saved is a mode built from the
     * given name, falling back to the configured default when the name is null or empty. Example:
     * "Hybrid" gives satellite on, street view and traffic off. An unknown name leaves all three
     * off.
     */
    public void initMapModeView(String mapView) {
        layers = Utils.getMapMode(getActivity());
        if(layers == null){
            layers = new boolean[3];

            if(mapView == null || mapView.length() == 0){
                mapView = getApplicationConfiguration().getDefaultMapView();
            }

            if("Satellite".equals(mapView) || "Hybrid".equals(mapView)){
                layers[0] = true;
            } else if("Map".equals(mapView)){
                layers[0] = false;
            }
            layers[1] = false;
            layers[2] = false;
        }

        initMapView();
    }

    /**
     * Pushes the three layer flags onto the map view; it is called again after the layers dialog
     * changes them.
     */
    void initMapView() {
        mMapView.setSatellite(layers[0]);
        mMapView.setStreetView(layers[1]);
        mMapView.setTraffic(layers[2]);
    }

    private void setItems(MapItem mapItem) {
        ContentLocation loc = mapItem.getContentLocation();

        // The item's own map view type picks the layers only when no mode has been saved.
        initMapModeView(loc.getMapViewType());

        // Clearing removes the own-position marker too, so it is added back below when a fix
        // exists.
        itemizedOverlay.clear();

        if(ownPositionItem != null){
            Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
            // The bounds centre the marker horizontally with its bottom edge on the point, so the
            // pin's tip marks the spot.
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
            ownPositionItem.setMarker(marker);
            itemizedOverlay.addCurrentItem(ownPositionItem);
        }

        // Degrees are scaled to microdegrees and truncated. Example: 12.5 becomes 12500000.
        GeoPoint point = new GeoPoint((int)(loc.getLatitude()*1e6), (int)(loc.getLongitude()*1e6));
        OverlayItem itemPos = new OverlayItem(point, mapItem.getContentHeader().getTitle(),
                mapItem.getContentHeader().getSummary());
        itemizedOverlay.addOverlay(itemPos);

        MapController controller = mMapView.getController();
        controller.setCenter(point);
        // The location's latitude and longitude deltas set the visible span, also in microdegrees.
        controller.zoomToSpan((int)(loc.getLatitudeDelta()*1e6), (int)(loc.getLongitudeDelta()*1e6));
    }

    /**
     * Places one marker per header with coordinates, then centres and zooms the map onto their
     * bounding box.
     */
    private void setItems(CategoryContentList list) {
        // A null name means the list uses the configured default view unless a mode is saved.
        initMapModeView(null);

        itemizedOverlay.clear();

        if(ownPositionItem != null){
            Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
            ownPositionItem.setMarker(marker);
            itemizedOverlay.addCurrentItem(ownPositionItem);
        }

        int minLat = 0, maxLat = 0;
        int minLon = 0, maxLon = 0;
        ArrayList<OverlayItem> itemsToAdd = new ArrayList<OverlayItem>();
        for (CategoryContent content : list.getCategoryContent()) {
            for (ContentHeader header : content.getHeaders()) {
                // A header at exactly (0, 0) counts as having no location and gets no marker.
                if(header.getLatitude() == 0d && header.getLongitude() == 0d){
                    continue;
                }

                int lat = (int)(header.getLatitude() * 1e6);
                int lon = (int)(header.getLongitude() * 1e6);
                // A bound of 0 counts as not yet set, so the first located header fills all four
                // bounds.
                if(minLat == 0 || minLat > lat){
                    minLat = lat;
                }
                if(maxLat == 0 || maxLat < lat){
                    maxLat = lat;
                }
                if(minLon == 0 || minLon > lon){
                    minLon = lon;
                }
                if(maxLon == 0 || maxLon < lon){
                    maxLon = lon;
                }

                OverlayItem overlayItem = new OverlayItem(new GeoPoint(lat, lon), header.getTitle(),
                        header.getSummary());
                // Only red, green and purple get their own drawable; other or null codes keep the
                // overlay's default marker.
                if(header.getColorCode() != null){
                    Drawable marker = null;
                    if("red".equals(header.getColorCode())){
                        marker = getResources().getDrawable(R.drawable.pin_marker_red);
                    } else if("green".equals(header.getColorCode())){
                        marker = getResources().getDrawable(R.drawable.pin_marker_green);
                    } else if("purple".equals(header.getColorCode())){
                        marker = getResources().getDrawable(R.drawable.pin_marker_purple);
                    }
                    if(marker != null){
                        // Example: a 32x40 drawable gets bounds (-16, -40, 16, 0), tip at the
                        // point.
                        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
                        overlayItem.setMarker(marker);
                    }
                }
                itemsToAdd.add(overlayItem);
            }
        }
        // All markers are added in one call after the loop.
        itemizedOverlay.addOverlays(itemsToAdd);

        MapController controller = mMapView.getController();
        // Example: latitudes 10.0 and 12.0 give bounds 10000000 and 12000000, a centre of 11000000
        // and a span of 2000000. Microdegree sums stay within int range. If no header had
        // coordinates, every bound stays 0, so the map centres on (0, 0) with a zero span.
        controller.setCenter(new GeoPoint((maxLat+minLat)/2, (maxLon+minLon)/2));
        controller.zoomToSpan(maxLat-minLat, maxLon-minLon);
    }

    /**
     * Opens an external map app for a route from the user's position to the point, with
     * coordinates converted back to decimal degrees, e.g. 52520000 becomes 52.52. Without a fix it
     * reports that no path is available.
     */
    public void directions(GeoPoint point) {
        if(ownPositionItem != null){
            GeoPoint ownPoint = ownPositionItem.getPoint();
            double ownLat = ownPoint.getLatitudeE6()/1e6;
            double ownLon = ownPoint.getLongitudeE6()/1e6;
            double toLat = point.getLatitudeE6()/1e6;
            double toLon = point.getLongitudeE6()/1e6;
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr="+ownLat+","+ownLon+"&daddr="+toLat+","+toLon));
            startActivity(intent);
        } else {
            onDirectionsNotAvailable();
        }
    }

    /**
     * Also ends the loading indicator, since showPath starts one before this can be reached.
     */
    public void onDirectionsNotAvailable() {
        Toast.makeText(getActivity(), R.string.pathUnavailable, Toast.LENGTH_LONG).show();
        getBaseAppActivityHelper().finishLoading();
    }

    /**
     * Needs no own position: only the destination goes into the navigation URI handed to an
     * external app.
     */
    public void navigate(GeoPoint point) {
        double toLat = point.getLatitudeE6()/1e6;
        double toLon = point.getLongitudeE6()/1e6;

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q="+toLat+","+toLon));
        startActivity(intent);
    }

    /**
     * Starts the indicator before the directions request. The result comes back through
     * onDirectionsAvailable or onDirectionsNotAvailable, and both end it; the mode is always
     * driving.
     */
    public void showPath(GeoPoint destPoint) {
        getBaseAppActivityHelper().startLoading();

        DrivingDirections.Mode mode = DrivingDirections.Mode.DRIVING;

        DrivingDirections directions = DrivingDirectionsFactory.createDrivingDirections();
        if(ownPositionItem != null){
            GeoPoint ownPoint = ownPositionItem.getPoint();
            directions.driveTo(ownPoint, destPoint, mode, this);
        } else {
            onDirectionsNotAvailable();
        }
    }

    /**
     * Removes the pin from storage and the overlay, then redraws so it disappears at once.
     */
    public void deletePin(Pin pin) {
        getPinManager().dropPin(pin);
        pinsOverlay.dropPin(pin);
        mMapView.invalidate();
    }

    public void onDirectionsAvailable(Route route, DrivingDirections.Mode mode) {
        // A new route replaces the one shown before.
        for (int i = mMapView.getOverlays().size() - 1; i >= 0; i--) {
            if (mMapView.getOverlays().get(i) instanceof RouteOverlay) {
                mMapView.getOverlays().remove(i);
            }
        }
        // Segment kinds: 1 = first, 3 = last, 2 = in between
        for (int i = 1; i < route.getGeoPoints().size(); i++) {
            mMapView.getOverlays().add(new RouteOverlay(route.getGeoPoints().get(i - 1),
                    route.getGeoPoints().get(i), i == 1 ? 1 : (i == route.getGeoPoints()
                            .size() - 1 ? 3 : 2)));
        }
        Toast.makeText(getActivity(), route.getTotalDistance(), Toast.LENGTH_LONG).show();
        getBaseAppActivityHelper().finishLoading();
    }

    public void onLocationChanged(Location l) {
        Log.i(TAG, "onLocationChanged " + l.getLatitude() + " " + l.getLongitude());
        // The fix is scaled to microdegrees like other map points; the old marker is removed first
        // so only one own-position marker exists.
        GeoPoint point = new GeoPoint((int) (l.getLatitude()*1e6), (int) (l.getLongitude()*1e6));
        if(ownPositionItem != null){
            itemizedOverlay.removeOverlay(ownPositionItem);
        }
        ownPositionItem = new OverlayItem(point, getString(R.string.currentLocation), "");
        Drawable marker = getResources().getDrawable(R.drawable.pin_marker_blue);
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
        ownPositionItem.setMarker(marker);
        itemizedOverlay.addCurrentItem(ownPositionItem);
    }

    /**
     * Provider changes are not tracked; initMap picks a provider again on the next resume.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void updateNetworkStatus() {
        // Forwards the status to the action bar in this fragment's view.
        getActionBar().updateNetworkStatus();
    }

    public ActionBarWidget getActionBar() {
        // Valid only while the view exists; before onCreateView or after the view is gone, getView
        // is null.
        return (ActionBarWidget) getView().findViewById(R.id.actionBar);
    }

}
