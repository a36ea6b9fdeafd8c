/*
 * Runs each lookup on a new thread of its own. That thread sends one GET request, parses the XML
 * reply into a Route and posts the outcome to the main looper. An exception, a non-200 answer and
 * a route without points all reach the listener as onDirectionsNotAvailable rather than as a
 * thrown error.
 */
package com.talreria.core.driving;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.maps.GeoPoint;

/**
 * Asks the directions service for the route on a background thread and reports the result on the
 * main thread.
 *
 * <p>Request: GET {@link #SERVICE_URL}?from=lat,lng&to=lat,lng (degrees).
 * Reply: &lt;route&gt;&lt;distance&gt;1.2 km&lt;/distance&gt;&lt;point lat=".." lng=".."/&gt;...&lt;/route&gt;,
 * points in route order.
 */
class DrivingDirectionsImpl implements DrivingDirections {

	private static final String TAG = "DrivingDirections";

	/** The directions service on this machine (stubs/directions-service). */
	static final String SERVICE_URL = "http://localhost:8766/directions";

	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
	 * them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void driveTo(final GeoPoint start, final GeoPoint end, final Mode mode,
			final IDirectionsListener listener) {
		new Thread(new Runnable() {
			public void run() {
				Route route = null;
				try {
					route = fetchRoute(start, end);
				} catch (Exception e) {
					Log.e(TAG, "driveTo", e);
				}
				// route must be copied into a final local before the inner Runnable can read it.
				final Route result = route;
				handler.post(new Runnable() {
					public void run() {
						// The travel mode is not part of the request; it is only handed back to
						// the listener.
						if (result != null && result.getGeoPoints().size() > 0) {
							listener.onDirectionsAvailable(result, mode);
						} else {
							listener.onDirectionsNotAvailable();
						}
					}
				});
			}
		}).start();
	}

	private static Route fetchRoute(GeoPoint start, GeoPoint end) throws Exception {
		URL url = new URL(SERVICE_URL + "?from=" + degrees(start) + "&to=" + degrees(end));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "service answered " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			Route route = new Route();
			NodeList points = root.getElementsByTagName("point");
			for (int i = 0; i < points.getLength(); i++) {
				Element p = (Element) points.item(i);
				// Degrees become integer microdegrees: lat "47.123456" gives 47123456. A missing
				// attribute reads as "", which makes parseDouble throw NumberFormatException and
				// fails the whole lookup.
				route.getGeoPoints().add(new GeoPoint(
						(int) Math.round(Double.parseDouble(p.getAttribute("lat")) * 1E6),
						(int) Math.round(Double.parseDouble(p.getAttribute("lng")) * 1E6)));
			}
			NodeList distance = root.getElementsByTagName("distance");
			// Only the first distance element counts. Without one, Route keeps its empty-string
			// default.
			if (distance.getLength() > 0) {
				route.setTotalDistance(distance.item(0).getTextContent().trim());
			}
			return route;
		} finally {
			conn.disconnect();
		}
	}

	private static String degrees(GeoPoint p) {
		// Locale.US forces a dot as the decimal separator. For example, a latitude of 47123456
		// prints as 47.123456.
		return String.format(Locale.US, "%.6f,%.6f", p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
	}
}
