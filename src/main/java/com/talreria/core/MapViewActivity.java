/*
 * Shows content on a Google map: either one content item or a list of items as markers, together
 * with the user's own position and pins the user has dropped. onCreate builds the two overlays and
 * asks for the application configuration. onResult sets up the shared UI and calls init, which
 * picks the tab, requests a MapItem or CategoryContentList asynchronously and starts location
 * updates. Loader callbacks hand results to setItems on the UI thread, which clears and refills
 * itemizedOverlay and recentres the map. ownPositionItem is set by onLocationChanged and read by
 * setItems, route and directions requests, pin dropping and the "me" menu entry. layers holds the
 * satellite, street view and traffic flags, taken from Utils, from a default map type or from the
 * layers dialog.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.driving.DrivingDirections;
import com.talreria.core.driving.DrivingDirectionsFactory;
import com.talreria.core.driving.Route;
import com.talreria.core.driving.RouteOverlay;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentLocation;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Pin;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.PinManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.PinsOverlay;
import com.talreria.core.tools.ShowPointsOverlay;

import java.util.ArrayList;

/**
 * Acts as its own listener for location fixes, directions results, configuration delivery, view
 * clicks, and the marker and pin callbacks of both overlays.
 */
public class MapViewActivity extends MapActivity implements LocationListener,
		DrivingDirections.IDirectionsListener, BaseAppHelper.ApplicationConfigurationCallbackHandler,
		View.OnClickListener, ShowPointsOverlay.MapHandler, com.talreria.core.tools.PinsOverlay.PinHandler {
	private static final String TAG = "MapViewActivity";
	public static final String DEFAULT_MAP = "Map-Default";
	public static final String HYBRID_MODE = "Hybrid";
	public static final String MAP_MODE = "Map";
	public static final String SATELLITE_MODE = "Satellite";
	public static final String TAB_PARAM = "tab";
	public static final String ITEM_ID_PARAM = "itemId";
	public static final String LIST_ID_PARAM = "listId";

	/**
	 * Holds the content markers and the own-position marker; setItems clears it before refilling
	 * it.
	 */
	ShowPointsOverlay itemizedOverlay;
	/**
	 * Holds the user's dropped pins, loaded from PinManager in onCreate and kept in step with it
	 * by the pin dialog and deletePin.
	 */
	PinsOverlay pinsOverlay;
	MapView mMapView;
	/**
	 * Null until the first location fix, so every feature that needs the user's position checks it
	 * first.
	 */
	OverlayItem ownPositionItem;
	private ApplicationConfiguration ac;
	/**
	 * Index 0 feeds setSatellite, index 1 feeds setStreetView and index 2 feeds setTraffic, as
	 * applied by initMapView.
	 */
	boolean[] layers = new boolean[3];

	private BaseAppActivityHelper mBaseAppActivityHelper;

	PinManager getPinManager() {
		return PinManager.getInstance(this);
	}

	/**
	 * Created lazily on first use, so each activity instance has exactly one helper.
	 */
	protected BaseAppActivityHelper getBaseAppActivityHelper() {
		if (mBaseAppActivityHelper == null) {
			mBaseAppActivityHelper = new BaseAppActivityHelper(this);
		}
		return mBaseAppActivityHelper;
	}

	/** Called when the activity is first created. */

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_view);
		mMapView = (MapView) findViewById(R.id.mapView);
		itemizedOverlay = new ShowPointsOverlay(this, 
				this, getResources().getDrawable(R.drawable.pin_marker_red));
		pinsOverlay = new PinsOverlay(this, 
				this, getResources().getDrawable(R.drawable.marker));
		// Restores pins saved earlier, so they appear before any content has loaded.
		pinsOverlay.setPins(getPinManager().getAllPins());
		mMapView.getOverlays().add(itemizedOverlay);
		mMapView.getOverlays().add(pinsOverlay);
		// This activity is passed in as the handler, so the configuration can also reach onResult
		// later; a value returned at once is applied here directly.
		ac = getBaseAppActivityHelper().getApplicationConfiguration(this);
		if (ac != null) {
			this.onResult(ac);
		}

		getBaseAppActivityHelper().onStart();
		SlidingDrawer drawer = (SlidingDrawer)findViewById(R.id.drawer);
		// The drawer is not used on this screen and is hidden.
		drawer.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getBaseAppActivityHelper().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getBaseAppActivityHelper().onPause();
	}

	/**
	 * A saved map mode from Utils takes priority. A default map type is used only when nothing has
	 * been saved, and it is not written back.
	 */
	private void initMapModeView(String defaultMapView)  {
		layers = Utils.getMapMode(this);
		if (layers == null) {
			layers = new boolean[3];
			// Called with null by the list variant of setItems, so that case always falls back to
			// the configuration's default map view.
			if (defaultMapView == null || defaultMapView.length() == 0) {
				ApplicationConfiguration ac = getBaseAppActivityHelper().
				getApplicationConfiguration(this);
				defaultMapView = ac.getDefaultMapView();
			}
			// Example: "Hybrid" gives {true, false, false}, which turns satellite on. A string
			// that matches none of the three modes also leaves layers[0] false, because a new
			// array starts as all false.
			if (SATELLITE_MODE.equals(defaultMapView) ||
					HYBRID_MODE.equals(defaultMapView)) {
				layers[0] = true;
			} else if (MAP_MODE.equals(defaultMapView)) {
				layers[0] = false;
			}
			layers[1] = false;
			layers[2] = false;
		}
		initMapView();
	}

	/**
	 * Only pushes the flags to the view; saving them is left to callers such as the layers dialog.
	 */
	private void initMapView() {
		mMapView.setSatellite(layers[0]);
		mMapView.setStreetView(layers[1]);
		mMapView.setTraffic(layers[2]);
	}

	/**
	 * Shows a single item, using that item's own map type, centre and zoom span.
	 */
	private void setItems(MapItem mapItem) {
		ContentLocation loc = mapItem.getContentLocation();
		initMapModeView(loc.getMapViewType());
		// Clearing also removes the own-position marker, which is why the next step adds it again.
		itemizedOverlay.clear();
		if (ownPositionItem != null) {
			Drawable ic = this.getResources().getDrawable(R.drawable.pin_marker_blue);
			// Anchors the marker's bottom centre on its point. For example, a 32x48 icon gets the
			// bounds (-16, -48, 16, 0).
			ic.setBounds(-ic.getIntrinsicWidth()/2, -ic.getIntrinsicHeight(),
					ic.getIntrinsicWidth()/2, 0);
			ownPositionItem.setMarker(ic);
			itemizedOverlay.addCurrentItem(ownPositionItem);
		}
		// Converts degrees to microdegrees, so 48.8566 becomes 48856600.
		GeoPoint point = new GeoPoint((int) (loc.getLatitude() * 1E6),
				(int) (loc.getLongitude() * 1E6));
		OverlayItem itemPos = new OverlayItem(point,
				mapItem.getContentHeader().getTitle(), mapItem
				.getContentHeader().getSummary());
		itemizedOverlay.addOverlay(itemPos);
		MapController mc = mMapView.getController();
		mc.setCenter(point);
		// The item's latitude and longitude deltas become the visible span, also in microdegrees.
		mc.zoomToSpan((int) (loc.getLatitudeDelta() * 1E6),
				(int) (loc.getLongitudeDelta() * 1E6));	
	}

	/**
	 * Shows every located header from all categories and fits the view to the box around them.
	 */
	private void setItems(CategoryContentList categoryContentList) {
		initMapModeView(null);
		itemizedOverlay.clear();
		if (ownPositionItem != null) {
			Drawable ic = this.getResources().getDrawable(R.drawable.pin_marker_blue);
			ic.setBounds(-ic.getIntrinsicWidth()/2, -ic.getIntrinsicHeight(),
					ic.getIntrinsicWidth()/2, 0);
			ownPositionItem.setMarker(ic);
			itemizedOverlay.addCurrentItem(ownPositionItem);
		}
		// A value of 0 means "no bound yet", so the first located header sets all four bounds.
		int minLatitude = 0;
		int maxLatitude = 0;
		int minLongitude = 0;
		int maxLongitude = 0;

		ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
		for (CategoryContent cc : categoryContentList.getCategoryContent()) {
			for (ContentHeader header : cc.getHeaders()) {
				// Headers at exactly (0, 0) count as having no location and are left off the map.
				if (header.getLatitude() != 0 || header.getLongitude() != 0) {
					int latitude = (int) (header.getLatitude() * 1E6);
					int longitude = (int) (header.getLongitude() * 1E6);
					if (minLatitude == 0 || minLatitude > latitude) {
						minLatitude = latitude;
					}
					if (maxLatitude == 0 || maxLatitude < latitude) {
						maxLatitude = latitude;
					}
					if (minLongitude == 0 || minLongitude > longitude) {
						minLongitude = longitude;
					}
					if (maxLongitude == 0 || maxLongitude < longitude) {
						maxLongitude = longitude;
					}
					OverlayItem itemPos = new OverlayItem(new GeoPoint(latitude, longitude), header.getTitle(), header.getSummary());
					// The codes red, green and purple choose a coloured marker. Other codes, or no
					// code, keep the overlay's default marker.
					if (header.getColorCode() != null) {
						Drawable ic = null;
						if ("red".equals(header.getColorCode())) {
							ic = this.getResources().getDrawable(R.drawable.pin_marker_red);
						} else if ("green".equals(header.getColorCode())) {
							ic = this.getResources().getDrawable(R.drawable.pin_marker_green);
						} else if ("purple".equals(header.getColorCode())) {
							ic = this.getResources().getDrawable(R.drawable.pin_marker_purple);
						}
						if (ic != null) {
							ic.setBounds(-ic.getIntrinsicWidth()/2, -ic.getIntrinsicHeight(),
									ic.getIntrinsicWidth()/2, 0);
							itemPos.setMarker(ic);
						}					
					}

					overlays.add(itemPos);
				}
			}
		}
		itemizedOverlay.addOverlays(overlays);
		MapController mc = mMapView.getController();
		// Centres on the middle of the box and zooms to its size. For example, latitudes 48000000
		// and 49000000 give a centre of 48500000 and a span of 1000000. If nothing was located,
		// every value stays 0.
		mc.setCenter(new GeoPoint((maxLatitude + minLatitude) / 2,
				(maxLongitude + minLongitude) / 2));
		mc.zoomToSpan(maxLatitude - minLatitude, maxLongitude - minLongitude);	
	}

	@Override
    protected void onDestroy() {
		// Location updates are removed here, so fixes stop arriving once the activity is
		// destroyed.
		getBaseAppActivityHelper().onDestroy();
		getBaseAppActivityHelper().finishLoading();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override	
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override	
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix replaces the previous own-position marker instead of adding another one.
		GeoPoint point = new GeoPoint(
				(int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		if (ownPositionItem != null) {
			itemizedOverlay.removeOverlay(ownPositionItem);
		}
		ownPositionItem = new OverlayItem(point, getString(R.string.currentLocation), "");
		Drawable ic = getResources().getDrawable(R.drawable.pin_marker_blue);
		ic.setBounds(-ic.getIntrinsicWidth()/2, -ic.getIntrinsicHeight(),
				ic.getIntrinsicWidth()/2, 0);
		ownPositionItem.setMarker(ic);
		// Guards a fix that arrives before the overlay exists.
		if (itemizedOverlay != null) {
			itemizedOverlay.addCurrentItem(ownPositionItem);
		}
	}

	/**
	 * Any exception during setup is logged and swallowed, which can leave the UI partly set up.
	 */
	@Override
	public void onResult(ApplicationConfiguration applicationConfiguration) {
		try {
			getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
			getBaseAppActivityHelper().initTabsUI(applicationConfiguration);
			getBaseAppActivityHelper().updateFunctionButtons(applicationConfiguration);
			LinearLayout categoriesContainer = (LinearLayout)this.findViewById(R.id.categoriesContainer);
			categoriesContainer.setBackgroundColor(Utils.getColorValue(applicationConfiguration.getBackgroundColor()));
			mMapView.setBuiltInZoomControls(true);
			init(applicationConfiguration);
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}

	/**
	 * Chooses the tab and default category, loads the content and starts location tracking. The
	 * location part sits outside the try, so it still runs if the data setup fails.
	 */
	private void init(ApplicationConfiguration ac) {
		try {
			String tabKey = getIntent().getStringExtra(TAB_PARAM);
			TabConfiguration tc = null;
			// With no tab in the intent, the first tab that has a category of type "Map" is used.
			// Its key is written back to the intent, so later reads of the intent see the same
			// tab. If no tab matches, tc stays null and the resulting exception is logged by the
			// catch below.
			if (tabKey == null) {
				for (TabConfiguration t : ac.getTabs()) {
					for (CategoryConfiguration cc : t.getCategories()) {
						if (MAP_MODE.equals(cc.getType())) {
							tc = t;
							break;
						}
					}
					if (tc != null) 
						break;
				}
				getIntent().putExtra(TAB_PARAM, tc.getKey());
			} else {
				for (TabConfiguration t : ac.getTabs()) {
					if (t.getKey().equals(tabKey)) {
						tc = t;
						break;
					}
				}
			}
			// The first category is the fallback; the first category of type "Map" overrides it.
			String defaultCategoryKey = tc.getCategories().get(0).getKey();
			for (CategoryConfiguration cc : tc.getCategories()) {
				if (cc.getType().equals(MAP_MODE)) {
					defaultCategoryKey = cc.getKey();
					break;
				}
			}
			getBaseAppActivityHelper().initCategoryButtons(ac, tc, defaultCategoryKey);
			getBaseAppActivityHelper().setCurrentTab(ac, tc);

			String itemKey = getIntent().getStringExtra(ITEM_ID_PARAM);
			String listId = getIntent().getStringExtra(LIST_ID_PARAM);
			this.showItems(ac, itemKey, listId);
		} catch (Exception e) {
			Log.e(TAG, "init data", e);
		}
		// Get the location manager
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Get the name of the best provider
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider != null) {
			Location locationGPS = locationManager.getLastKnownLocation(bestProvider);
			if (locationGPS != null) {
				// A last known fix shows the own position right away, before the first update
				// comes in.
				onLocationChanged(locationGPS);
			}
			// Asks for updates at most once a minute and only after a move of at least one metre.
			locationManager.requestLocationUpdates(bestProvider, DateUtils.MINUTE_IN_MILLIS, 1, this);
		}
		mMapView.invalidate();
	}

	/**
	 * An item key takes precedence over a list id. When both are null, the configuration's default
	 * list id is used, and if that is empty the DEFAULT_MAP item is shown instead.
	 */
	private void showItems(ApplicationConfiguration ac, String itemKey, String listId) {
		if (itemKey == null && listId == null) {
			if (ac.getDefaultMapListID() != null && ac.getDefaultMapListID().length() > 0) {
				listId = ac.getDefaultMapListID();
			} else {
				itemKey = DEFAULT_MAP;
			}

		}
		try {
			if (itemKey != null) {
				BaseAppHelper.getResourceManager().getMapItem(
						getBaseAppActivityHelper().getSessionId(), itemKey , new XmlResourceLoadedCallback<MapItem> () {
							@Override
							public void xmlResourceLoaded(final MapItem item) {
								if (item != null && !isFinishing()) {
									// The items are set and redrawn on the UI thread, where the own
									// position changes too.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setItems(item);
											mMapView.invalidate();
										}
									});
								}								
							}
						});
			} else {
				BaseAppHelper.getResourceManager().getCategoryContentList(ac,
						getBaseAppActivityHelper().getSessionId(), listId, false, null, new XmlResourceLoadedCallback<CategoryContentList> () {
					@Override
					public void xmlResourceLoaded(final CategoryContentList result) {
						if (result != null) {							
							final ArrayList<CategoryContent> categoryContents = result.getCategoryContent();
							// A list with exactly one category holding exactly one header is shown
							// as that single item. Fetching it by its cid gives it the item's own
							// map type and zoom span instead of a fitted box.
							if (categoryContents.size() == 1 && categoryContents.get(0).getHeaders().size() == 1) {
								try {
									BaseAppHelper.getResourceManager().getMapItem(
											getBaseAppActivityHelper().getSessionId(),
											categoryContents.get(0).getHeaders().get(0).getCid(),
											new XmlResourceLoadedCallback<MapItem> () {
												@Override
												public void xmlResourceLoaded(MapItem item) {
													if (item != null) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																setItems(item);
																mMapView.invalidate();
															}
														});
													}
												}
											});
								} catch (Exception e) {
									Log.e(TAG, "init activity", e);
								}

							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setItems(result);
										mMapView.invalidate();
									}
								});
							}
						}
					}								
				});
			}
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}

	/**
	 * Shows the default map, ignoring the item and list ids in the intent, once the configuration
	 * is available.
	 */
	public void toHome() {
		BaseAppHelper.ApplicationConfigurationCallbackHandler handler = new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
				MapViewActivity.this.showItems(applicationConfiguration, null, null);	
			}
		};
		ApplicationConfiguration ac = getBaseAppActivityHelper().getApplicationConfiguration(handler);	
		if (ac != null) {
			handler.onResult(ac);
		}
	}

	/**
	 * Requests a driving route from the own position to the tapped point. startLoading here is
	 * balanced by finishLoading in each directions callback.
	 */
	@Override
	public void showPath(GeoPoint center) {
		getBaseAppActivityHelper().startLoading();
		DrivingDirections.Mode mode = DrivingDirections.Mode.DRIVING;
		DrivingDirections dd = DrivingDirectionsFactory.createDrivingDirections();
		if (ownPositionItem != null) {
			GeoPoint start = ownPositionItem.getPoint(); 
			dd.driveTo(start, center, mode, this);
		} else {
			// Without a known own position, the "not available" path runs at once, which also ends
			// the loading state.
			this.onDirectionsNotAvailable();
		}
	}

	/**
	 * Opens an external maps view from the own position to the point, converting microdegrees back
	 * to degrees: 48856600 becomes 48.8566.
	 */
	@Override
	public void directions(GeoPoint center) {
		if (ownPositionItem != null) {
			GeoPoint start = ownPositionItem.getPoint();
			double lat1 = ((double)start.getLatitudeE6())/1000000;
			double lon1 = ((double)start.getLongitudeE6())/1000000;
			double lat2 = ((double)center.getLatitudeE6())/1000000;
			double lon2 = ((double)center.getLongitudeE6())/1000000;

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?saddr=" +
							lat1 + "," + lon1 + "&daddr=" +
							lat2 + "," + lon2));
			this.startActivity(intent);
		} else {
			this.onDirectionsNotAvailable();
		}

	}

	/**
	 * Starts turn-by-turn navigation to the point and needs no own position, unlike directions and
	 * showPath.
	 */
	@Override
	public void navigate(GeoPoint center) {
		double lat2 = ((double)center.getLatitudeE6())/1000000;
		double lon2 = ((double)center.getLongitudeE6())/1000000;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("google.navigation:q=" +
				lat2 + "," + lon2));
		this.startActivity(intent);
		
	}
	@Override
	public void onDirectionsAvailable(Route route, DrivingDirections.Mode mode) {
		// A new route replaces the one shown before.
		for (int i = mMapView.getOverlays().size() - 1; i >= 0; i--) {
			if (mMapView.getOverlays().get(i) instanceof RouteOverlay) {
				mMapView.getOverlays().remove(i);
			}
		}
		// N route points make N-1 segment overlays. With four points the types are 1, 2 and 3.
		// With only two points the single segment is typed 1, because the first-segment test is
		// checked first.
		for (int i = 1; i < route.getGeoPoints().size(); i++) {
			// segment type: 1 = first, 3 = last, 2 = in between
			mMapView.getOverlays().add(new RouteOverlay((route.getGeoPoints()).get(i - 1),
					(route.getGeoPoints()).get(i), i==1? 1: 
						(i == route.getGeoPoints().size() - 1? 3: 
							2)));

		}
		Toast.makeText(this, route.getTotalDistance(), Toast.LENGTH_LONG).show();
		// Ends the loading state started in showPath.
		getBaseAppActivityHelper().finishLoading();
	}

	@Override
	public void onDirectionsNotAvailable() {
		Toast.makeText(this, R.string.pathUnavailable, Toast.LENGTH_LONG).show();	
		getBaseAppActivityHelper().finishLoading();
	}

	/**
	 * Required by MapActivity; this screen reports that it is not showing a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		getBaseAppActivityHelper().onClick(v);
	}
	
	/**
	 * Back is delegated to the helper when the intent carries "start" as true, and otherwise gets
	 * default handling. Either way, the key is reported as handled.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean locallyHandledIt = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	boolean started = getIntent().getBooleanExtra(
        			"start", false);
        	if (started) {
        		getBaseAppActivityHelper().onBackPressed();
        	} else {
        		super.onKeyDown(keyCode, event);
        	}
            locallyHandledIt = true;
        } else {
            locallyHandledIt = super.onKeyDown(keyCode, event);
        }

        return locallyHandledIt;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map, menu);
		// The configured text, when non-empty, replaces the title of the item at position 1 of the
		// inflated menu.
		if (ac != null && ac.getDefaultMapButtonText() != null && 
				!ac.getDefaultMapButtonText().equals("")) {
			MenuItem homeItem = menu.getItem(1);
			homeItem.setTitle(ac.getDefaultMapButtonText());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dropping a pin needs a known own position; the pin is placed there with a title typed by
		// the user.
		if (item.getItemId() == R.id.mapPin) {
			if (ownPositionItem == null) {
				Toast.makeText(this, R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
			} else {
				final LayoutInflater inflater = getLayoutInflater();
				final View dropPinLayout = inflater.inflate(R.layout.drop_pin, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(MapViewActivity.this);
				builder.setTitle(R.string.pin);
				builder.setView(dropPinLayout);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditText editText = (EditText)dropPinLayout.findViewById(R.id.pinTitle);
						String title = editText.getText().toString().trim();
						// A title that is only whitespace is rejected with a toast, and no pin is
						// created.
						if (title.length() == 0) {
							Toast.makeText(MapViewActivity.this, R.string.drop_pin_text_empty,
									Toast.LENGTH_LONG).show();							
						} else {
							Pin pin = new Pin();
							pin.setTitle(title);
							GeoPoint me = ownPositionItem.getPoint();
							// Pins store coordinates in microdegrees, the same units as GeoPoint.
							pin.setLatitude(me.getLatitudeE6());
							pin.setLongitude(me.getLongitudeE6());
							// The pin is saved through PinManager and also added to the overlay,
							// so it shows without reloading.
							getPinManager().addPin(pin);
							pinsOverlay.addPin(pin);
							MapView mapView = (MapView) findViewById(R.id.mapView);
							mapView.invalidate();
							MapController mapController = mapView.getController();
							mapController.animateTo(me);
							dialog.dismiss();
						}
					}
					
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		} else if (item.getItemId() == R.id.mapLayers) {
			CharSequence[] items = new CharSequence[] {getString(R.string.satellite), 
					getString(R.string.map), getString(R.string.traffic)};
			AlertDialog.Builder builder = new AlertDialog.Builder(MapViewActivity.this);
			builder.setTitle(R.string.mapLayersTitle);
			// The dialog checks a copy of layers, which only OK takes on; Cancel leaves them as
			// they were.
			final boolean[] checked = layers.clone();
			// The dialog writes each toggle into checked itself, so this listener has nothing to
			// do.
			builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The chosen flags are saved through Utils, so initMapModeView prefers them
					// over any default on later loads.
					layers = checked;
					Utils.setMapMode(MapViewActivity.this,layers[0], layers[1], layers[2]);
					initMapView();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (item.getItemId() == R.id.mapHome) {			
			toHome();
		} else if (item.getItemId() == R.id.mapMe) {
			if (ownPositionItem == null) {
				Toast.makeText(this, R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
			} else {
				GeoPoint me = ownPositionItem.getPoint();
				MapView mapView = (MapView) findViewById(R.id.mapView);
				MapController mapController = mapView.getController();
				mapController.animateTo(me);
				// Centres on the own position and zooms to the fixed level 18.
				mapController.setZoom(18); 
			}
		}
		return true;
	} 

	/**
	 * Removes the pin from storage and from the overlay, then redraws the map.
	 */
	@Override
	public void deletePin(Pin pin) {
		getPinManager().dropPin(pin);
		pinsOverlay.dropPin(pin);
		MapView mapView = (MapView) findViewById(R.id.mapView);
		mapView.invalidate();
	}

}
