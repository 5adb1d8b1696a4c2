/*
 * Stand-in for the servers the app calls, none of which can be had here: the game API
 * (api.example, or host:port for the local server of env 3), the CDN (cdn.example), the CAMP
 * conversion server (sp.ca-mpr.jp) and the referrer collector (collector.example). One small
 * server answers all of them, on 127.0.0.1 ports 80 and 443 (root) and on a free local port;
 * stubs/hosts points the names at this machine and stubs/make-certificate.sh makes the https
 * certificate (see pom.xml). Its answers are computed from the request and the files it serves.
 * The purchase endpoints answer refused/unpaid unless a test's own call sets them. It prints what
 * it receives.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	private static final String SALT = "YOUR_HASH_SALT";
	private static StandInServer instance;

	private final HttpServer local;
	/** Every request received: "METHOD host path [body]". */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** CDN files under their md5 names, by list: "bgm" and "image", name to content. */
	private final Map<String, Map<String, byte[]>> cdnLists = new HashMap<String, Map<String, byte[]>>();
	private final Map<String, LinkedList<String>> pollActions = new HashMap<String, LinkedList<String>>();
	private final Set<String> acceptedSignatures = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());
	private volatile boolean dropping = false;

	/** The one server of this JVM, started on first use. */
	public static synchronized StandInServer start() throws Exception {
		if (instance == null) {
			instance = new StandInServer();
		}
		return instance;
	}

	private StandInServer() throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		local = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		for (HttpServer server : new HttpServer[] { http, https, local }) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		reset();
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(
				Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("stub-keystore.p12").toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** host:port of the local game server, for the server choice "local" (env 3). */
	public String localHostPort() {
		return "127.0.0.1:" + local.getAddress().getPort();
	}

	/** Back to the first state: the app's files on the CDN, nothing paid, nothing queued. */
	public synchronized void reset() throws IOException {
		received.clear();
		pollActions.clear();
		acceptedSignatures.clear();
		paidOrders.clear();
		dropping = false;
		cdnLists.clear();
		cdnLists.put("bgm", new LinkedHashMap<String, byte[]>());
		cdnLists.put("image", new LinkedHashMap<String, byte[]>());
		putCdnFile("bgm", "legend_001.ogg", Files.readAllBytes(Paths.get("src/main/assets/sound/music_001.ogg")));
		putCdnFile("image", "event_banner.png", Files.readAllBytes(Paths.get("src/main/assets/image/btn_ok.png")));
	}

	public synchronized void putCdnFile(String list, String name, byte[] content) {
		cdnLists.get(list).put(name, content);
	}

	public synchronized void removeCdnFile(String list, String name) {
		cdnLists.get(list).remove(name);
	}

	/** The next poll of this uuid answers with this action. */
	public synchronized void queuePollAction(String uuid, String action) {
		pollActions.computeIfAbsent(uuid, k -> new LinkedList<String>()).add(action);
	}

	/** Test use only: /api/kakin/androidVerify accepts purchase data with this signature. */
	public void acceptSignature(String signature) {
		acceptedSignatures.add(signature);
	}

	/** Test use only: /api/kakin/android answers this order as paid. */
	public void payOrder(String orderId) {
		paidOrders.add(orderId);
	}

	/** While set, every connection is closed without an answer, as an unreachable server. */
	public void setDropping(boolean dropping) {
		this.dropping = dropping;
	}

	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** How many requests received start with this line prefix. */
	public long count(String prefix) {
		return received().stream().filter(line -> line.startsWith(prefix)).count();
	}

	public static String md5(byte[] content) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String deviceKey(String uuid) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest((uuid + SALT).getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String line = exchange.getRequestMethod() + " " + host + " " + path + (query == null ? "" : "?" + query)
					+ (body.isEmpty() ? "" : " " + body);
			received.add(line);
			System.out.println("[stand-in server] " + line);
			// Unlike a server that truly cannot be reached, a dropped request has already been
			// recorded above, so received() and count() still include it.
			if (dropping) {
				return;
			}
			Answer answer;
			if ("cdn.example".equals(host)) {
				answer = cdn(path);
			} else if ("sp.ca-mpr.jp".equals(host)) {
				answer = path.startsWith("/s/") || path.equals("/sp.socket.check") ? text(200, "OK") : text(404, "");
			} else if ("collector.example".equals(host)) {
				answer = body.isEmpty() ? text(400, "") : text(200, "correct!");
			} else {
				answer = api(path, form(body));
			}
			exchange.getResponseHeaders().set("Content-Type", answer.type);
			if ("HEAD".equals(exchange.getRequestMethod()) || answer.content.length == 0) {
				exchange.sendResponseHeaders(answer.status, -1);
			} else {
				exchange.sendResponseHeaders(answer.status, answer.content.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer.content);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private synchronized Answer cdn(String path) throws Exception {
		String base = "/5xhaz/android/";
		if (path.equals(base + "terminal_list.json")) {
			return json("[{\"device\":\"robolectric\",\"model\":\"robolectric\"},"
					+ "{\"device\":\"generic\",\"model\":\"sdk\"}]");
		} else if (path.equals(base + "updateResources.json")) {
			return json(fileList("bgm", "cdn.example/5xhaz/android/bgm"));
		} else if (path.equals(base + "anim_image/updateImgResources.json")) {
			return json(fileList("image", "cdn.example/5xhaz/android/anim_image"));
		} else if (path.equals(base + "purchase/purchasePrice_0204new.json")) {
			StringBuilder sb = new StringBuilder("[");
			int[] prices = { 100, 300, 500, 1000, 3000, 5000 };
			for (int i = 0; i < prices.length; i++) {
				sb.append(i == 0 ? "" : ",").append("{\"productId\":\"jp.co.soltavex.gangroad.virtualmoney00")
						.append(i + 1).append("\",\"price\":\"").append(prices[i]).append("\"}");
			}
			return json(sb.append("]").toString());
		}
		for (String list : new String[] { "bgm", "image" }) {
			String dir = base + ("bgm".equals(list) ? "bgm/" : "anim_image/");
			if (path.startsWith(dir) && cdnLists.get(list).containsKey(path.substring(dir.length()))) {
				return new Answer(200, "application/octet-stream", cdnLists.get(list).get(path.substring(dir.length())));
			}
		}
		return text(404, "");
	}

	private String fileList(String list, String filePath) throws Exception {
		StringBuilder sb = new StringBuilder("[");
		for (Map.Entry<String, byte[]> file : cdnLists.get(list).entrySet()) {
			sb.append(sb.length() == 1 ? "" : ",").append("{\"filePath\":\"").append(filePath)
					.append("\",\"dataName\":\"").append(file.getKey()).append("\",\"md5\":\"")
					.append(md5(file.getValue())).append("\",\"urlScheme\":\"http\"}");
		}
		return sb.append("]").toString();
	}

	private synchronized Answer api(String path, Map<String, String> form) throws Exception {
		String[] p = path.split("/");
		if (path.startsWith("/api/uuid/create/") && p.length == 7) {
			// the same device hash always gets the same uuid
			return json("{\"status\":0,\"uuid\":\"" + UUID.nameUUIDFromBytes(p[6].getBytes(StandardCharsets.UTF_8)) + "\"}");
		} else if (path.startsWith("/api/dinf/") && p.length == 8) {
			return deviceKey(p[3]).equals(p[4]) ? json("{\"status\":0}") : text(403, "bad key");
		} else if (path.equals("/api/device/regist")) {
			return deviceKey(form.get("uuid")).equals(form.get("key")) ? json("{\"status\":0}") : text(403, "bad key");
		} else if (path.startsWith("/api/poll/") && p.length == 6) {
			LinkedList<String> actions = pollActions.get(p[3]);
			String action = (actions == null || actions.isEmpty()) ? "" : actions.removeFirst();
			return json("{\"action\":\"" + action + "\"}");
		} else if (path.equals("/api/kakin/androidVerify")) {
			return json("{\"code\":\"" + (acceptedSignatures.contains(form.get("signature")) ? "0" : "1") + "\"}");
		} else if (path.equals("/api/kakin/android")) {
			if (form.get("uuid") == null || !deviceKey(form.get("uuid")).equals(form.get("key"))) {
				return text(403, "bad key");
			}
			return json("{\"check\":\"" + (paidOrders.contains(form.get("order_id")) ? "0" : "200") + "\"}");
		} else if (path.startsWith("/game/")) {
			return new Answer(200, "text/html; charset=utf-8",
					("<html><body><p>" + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		return text(404, "");
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Answer json(String json) {
		return new Answer(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer text(int status, String text) {
		return new Answer(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	private static final class Answer {
		final int status;
		final String type;
		final byte[] content;

		Answer(int status, String type, byte[] content) {
			this.status = status;
			this.type = type;
			this.content = content;
		}
	}
}
