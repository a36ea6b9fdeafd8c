/*
 * Stand-in for the app's remote content service (the WCF-style "ContentServiceRest.svc" REST service
 * that R.string.service_url names). It answers the requests CachingResourceManager builds, from a
 * folder of plist files, and serves the media and documents the content links to from that folder.
 *
 * Start: java stubs/content-service/ContentService.java [port] [content-folder]
 *        (defaults: 8765, stubs/content-service/content). Listens on the loopback address only.
 *
 * Folder layout: App/Config.plist, ContentList/<key>.plist, Content/<id>.plist, Map/<id>.plist;
 * any other file (media/, docs/, feeds/) is served by its path, e.g. /media/logo.png.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContentService {
	static final String BASE = "/ContentServiceRest.svc/";
	static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.:-]+");
	static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "gif", "image/gif",
			"pdf", "application/pdf", "txt", "text/plain", "html", "text/html", "rss", "application/rss+xml",
			"xml", "text/xml", "plist", "text/xml", "ttf", "font/ttf");

	final File root;
	/** What AddRating and AddAction received, in arrival order; GET Test/Recorded lists it. */
	final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

	ContentService(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File root = new File(args.length > 1 ? args[1] : "stubs/content-service/content");
		if (!new File(root, "App/Config.plist").isFile()) {
			throw new IllegalArgumentException("no App/Config.plist in " + root.getAbsolutePath());
		}
		ContentService service = new ContentService(root);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", service::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("content service on http://localhost:" + port + BASE + " serving " + root.getAbsolutePath());
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8), null);
			} else if (path.startsWith(BASE)) {
				service(ex, path.substring(BASE.length()).split("/", -1), q);
			} else {
				serveFile(ex, URLDecoder.decode(path, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/xml", error(500, String.valueOf(e)), null);
		} finally {
			ex.close();
		}
	}

	void service(HttpExchange ex, String[] p, Map<String, String> q) throws Exception {
		String op = p[0] + (p.length > 1 ? "/" + p[1] : "");
		if (op.equals("App/Instance") && p.length == 2) {
			// Instance ids carry a check part, so ids issued before a restart are still known.
			String id = UUID.randomUUID().toString();
			id = id + "-" + check(id);
			System.out.println("INSTANCE " + id + " ecid=" + q.get("ecid") + " av=" + q.get("av") + " ds=" + q.get("ds"));
			sendPlist(ex, 200, "<dict><key>InstanceId</key><string>" + id + "</string></dict>");
		} else if (op.equals("App/Session") && p.length == 2) {
			String inst = q.getOrDefault("i", "");
			int dash = inst.lastIndexOf('-');
			if (dash < 0 || !inst.substring(dash + 1).equals(check(inst.substring(0, dash)))) {
				send(ex, 403, "text/xml", error(403, "unknown instance " + inst), null);
				return;
			}
			String sid = UUID.randomUUID().toString().replace("-", "");
			System.out.println("SESSION " + sid + " instance=" + inst);
			sendPlist(ex, 200, "<dict><key>SessionId</key><string>" + sid + "</string></dict>");
		} else if (op.equals("App/Config") && p.length == 2) {
			sendStored(ex, "App/Config");
		} else if (op.equals("Content/AddAction") && p.length == 2) {
			record("ACTION cid=" + q.get("cid") + " gid=" + q.get("gid") + " dfmp=" + q.get("dfmp") + " session=" + q.get("hash"));
			sendPlist(ex, 200, "<dict><key>Result</key><string>OK</string></dict>");
		} else if ((p[0].equals("ContentList") || p[0].equals("Map") || p[0].equals("Content")) && p.length == 2) {
			sendStored(ex, p[0] + "/" + p[1]);
		} else if (op.equals("Search/Content") && p.length == 2) {
			sendPlist(ex, 200, search(q.getOrDefault("search", "")));
		} else if (p[0].equals("Content") && p.length == 4 && p[2].equals("AddRating")) {
			if (!p[3].matches("-?\\d+") || !NAME.matcher(p[1]).matches() || !stored("Content/" + p[1]).isFile()) {
				send(ex, 404, "text/xml", error(404, "cannot rate " + p[1] + " with " + p[3]), null);
				return;
			}
			record("RATING cid=" + p[1] + " rating=" + p[3] + " session=" + q.get("hash"));
			sendPlist(ex, 200, "<dict><key>Result</key><string>OK</string></dict>");
		} else if (op.equals("Test/Recorded") && p.length == 2) {
			String all;
			synchronized (recorded) { // a synchronized list is iterated under its own lock
				all = String.join("\n", recorded);
			}
			send(ex, 200, "text/plain", all.getBytes(StandardCharsets.UTF_8), null);
		} else {
			send(ex, 404, "text/xml", error(404, "unknown request " + String.join("/", p)), null);
		}
	}

	void record(String line) {
		recorded.add(line);
		System.out.println(line);
	}

	static String check(String s) {
		CRC32 crc = new CRC32();
		crc.update(("content-service:" + s).getBytes(StandardCharsets.UTF_8));
		return String.format("%08x", crc.getValue());
	}

	File stored(String name) {
		return new File(root, name + ".plist");
	}

	void sendStored(HttpExchange ex, String name) throws IOException {
		File f = stored(name);
		if (!NAME.matcher(name.substring(name.indexOf('/') + 1)).matches() || !f.isFile()) {
			send(ex, 404, "text/xml", error(404, "no " + name), null);
		} else {
			send(ex, 200, "text/xml", Files.readAllBytes(f.toPath()), f);
		}
	}

	void serveFile(HttpExchange ex, String path) throws IOException {
		File f = new File(root, path);
		boolean inside = f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
		if (!inside || !f.isFile()) {
			send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f.toPath()), f);
	}

	/**
	 * Collects the headers of every stored list whose Title or Summary holds the query (ignoring
	 * case), each CID once, into one content group.
	 */
	String search(String query) throws Exception {
		String needle = query.toLowerCase(Locale.ROOT);
		File[] lists = new File(root, "ContentList").listFiles((d, n) -> n.endsWith(".plist"));
		Document out = builder().newDocument();
		Element headers = out.createElement("array");
		Set<String> cids = new LinkedHashSet<String>();
		if (lists != null && needle.length() > 0) {
			java.util.Arrays.sort(lists);
			for (File f : lists) {
				Document d = builder().parse(f);
				org.w3c.dom.NodeList keys = d.getElementsByTagName("key");
				for (int i = 0; i < keys.getLength(); i++) {
					if (!"ContentHeaders".equals(keys.item(i).getTextContent())) {
						continue;
					}
					for (Node h = next(keys.item(i)).getFirstChild(); h != null; h = h.getNextSibling()) {
						if (!"dict".equals(h.getNodeName())) {
							continue;
						}
						Map<String, String> v = values(h);
						String text = (v.getOrDefault("Title", "") + "\n" + v.getOrDefault("Summary", "")).toLowerCase(Locale.ROOT);
						if (text.contains(needle) && cids.add(v.getOrDefault("CID", ""))) {
							headers.appendChild(out.importNode(h, true));
						}
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder("<dict><key>Key</key><string>Search</string><key>CategoryContent</key><array>");
		if (headers.hasChildNodes()) {
			sb.append("<dict><key>Name</key><string>Results for ").append(escape(query))
				.append("</string><key>Type</key><string>List</string><key>HeaderImgHeight</key><integer>0</integer>")
				.append("<key>ContentHeaders</key>").append(toXml(headers)).append("</dict>");
		}
		return sb.append("</array></dict>").toString();
	}

	static Node next(Node n) {
		do {
			n = n.getNextSibling();
		} while (n != null && n.getNodeType() != Node.ELEMENT_NODE);
		return n;
	}

	/** The scalar values of a plist dict, by key. */
	static Map<String, String> values(Node dict) {
		Map<String, String> res = new HashMap<String, String>();
		for (Node k = dict.getFirstChild(); k != null; k = k.getNextSibling()) {
			if ("key".equals(k.getNodeName()) && next(k) != null) {
				res.put(k.getTextContent(), next(k).getTextContent());
			}
		}
		return res;
	}

	static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder();
	}

	static String toXml(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		t.transform(new DOMSource(n), new StreamResult(bos));
		return bos.toString(StandardCharsets.UTF_8);
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static byte[] plist(String body) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">" + body + "</plist>\n").getBytes(StandardCharsets.UTF_8);
	}

	static byte[] error(int code, String message) {
		return plist("<dict><key>ErrorCode</key><integer>" + code + "</integer><key>ErrorMessage</key><string>"
				+ escape(message) + "</string></dict>");
	}

	static void sendPlist(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "text/xml", plist(body), null);
	}

	/**
	 * Sends the body; a stored file also gives the reply its Last-Modified date (RFC 1123, GMT) and an
	 * ETag (CRC-32 of the bytes).
	 */
	static void send(HttpExchange ex, int status, String type, byte[] body, File from) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type.startsWith("text/") ? type + "; charset=utf-8" : type);
		if (from != null) {
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			ex.getResponseHeaders().set("Last-Modified", f.format(new Date(from.lastModified())));
			CRC32 crc = new CRC32();
			crc.update(body);
			ex.getResponseHeaders().set("ETag", String.format("\"%08x\"", crc.getValue()));
		}
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> res = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i);
				String v = i < 0 ? "" : pair.substring(i + 1);
				try {
					res.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					res.putIfAbsent(k, v);
				}
			}
		}
		return res;
	}
}
