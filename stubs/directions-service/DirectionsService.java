/*
 * Stand-in for the online driving-directions web service the map screens ask for a route
 * (com.talreria.core.driving.DrivingDirectionsImpl). It plans no real roads: the route is two
 * straight segments, start -> midpoint -> end, and its distance is the great-circle distance.
 *
 * Start: java stubs/directions-service/DirectionsService.java [port]   (default 8766, loopback only)
 *
 * Request: GET /directions?from=<lat>,<lng>&to=<lat>,<lng>   (degrees)
 * Reply (200, application/xml):
 *   <route>
 *     <distance>1.2 km</distance>
 *     <point lat="51.500000" lng="-0.120000"/>   start, midpoint, end
 *     ...
 *   </route>
 * A missing or malformed point answers 400, any other path 404 (plain text).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsService {

	static final double EARTH_RADIUS_KM = 6371.0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", DirectionsService::handle);
		server.start();
		System.out.println("Directions service on http://localhost:" + port + "/directions");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			if (!"GET".equals(ex.getRequestMethod()) || !"/directions".equals(ex.getRequestURI().getPath())) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			double[] from = point(q.get("from"));
			double[] to = point(q.get("to"));
			if (from == null || to == null) {
				send(ex, 400, "text/plain", "from and to must be <lat>,<lng> in degrees");
				return;
			}
			send(ex, 200, "application/xml", route(from, to));
		} finally {
			ex.close();
		}
	}

	static String route(double[] from, double[] to) {
		double[] mid = {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2};
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<route>\n");
		sb.append(String.format(Locale.US, "  <distance>%.1f km</distance>\n", distanceKm(from, to)));
		for (double[] p : new double[][] {from, mid, to}) {
			sb.append(String.format(Locale.US, "  <point lat=\"%.6f\" lng=\"%.6f\"/>\n", p[0], p[1]));
		}
		return sb.append("</route>\n").toString();
	}

	/** Great-circle (haversine) distance between two lat/lng points in degrees. */
	static double distanceKm(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
		double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static double[] point(String s) {
		if (s == null) {
			return null;
		}
		String[] parts = s.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
			if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
				return null;
			}
			return new double[] {lat, lng};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
