/*
 * Stand-in for the phone book's web service (test fixture, not product code): a small HTTP server
 * on loopback that does the service's work for the client in this project.
 *   POST /asynchandler.ashx        WBXML requests (FeedHandler)
 *   POST /ClientImageHandler.ashx  binary image records (ImageHandler)
 * Every request must pass HTTP Digest authentication (MD5, qop=auth) against the seeded users;
 * otherwise the answer is 401 with a fresh challenge. State is kept in memory (StubState), seeded
 * from a plain text file.
 *
 * Start: java stubserver.StubServer [port [seed-file]]
 * or the system properties stubserver.port (default 8080), stubserver.host (default 127.0.0.1)
 * and stubserver.seed (default stubs/stubserver/seed.txt). Runs on the JDK, not on the phone.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	static final String REALM = "StubService";
	private static final String CONTENT_TYPE = "application/vnd.syncml+wbxml";
	private static final int MAX_NONCES = 1000;

	private final StubState state;
	private final FeedHandler feeds;
	private final ImageHandler images;
	private final HttpServer http;
	private final ExecutorService pool;
	private final SecureRandom random = new SecureRandom();
	private final String opaque;
	/** Nonces handed out, oldest first; any of them is accepted. */
	private final Map<String, Boolean> nonces = new LinkedHashMap<String, Boolean>() {
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
			return size() > MAX_NONCES;
		}
	};
	private boolean quiet;

	private StubServer(StubState state, String host, int port) throws IOException {
		this.state = state;
		this.feeds = new FeedHandler(state);
		this.images = new ImageHandler(state);
		byte[] o = new byte[4];
		random.nextBytes(o);
		this.opaque = hex(o);
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext("/asynchandler.ashx", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex, true);
			}
		});
		http.createContext("/ClientImageHandler.ashx", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex, false);
			}
		});
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				drain(ex.getRequestBody());
				reply(ex, 404, null);
			}
		});
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
	}

	/** Starts a server; port 0 picks a free one (see {@link #port()}). */
	public static StubServer start(String host, int port, File seed) throws IOException {
		StubServer s = new StubServer(StubState.load(seed), host, port);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Turns the one-line-per-request log off. */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8080"));
		String seed = args.length > 1 ? args[1] : System.getProperty("stubserver.seed", "stubs/stubserver/seed.txt");
		String host = System.getProperty("stubserver.host", "127.0.0.1");
		StubServer s = start(host, port, new File(seed));
		System.out.println("stub web service on http://" + host + ":" + s.port() + "/asynchandler.ashx and /ClientImageHandler.ashx, "
				+ s.state.users.size() + " users from " + seed);
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex, boolean feed) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Allow", "POST");
				reply(ex, 405, null);
				return;
			}
			StubState.User user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", challenge());
				log(ex, "-", 401, "login required or refused");
				reply(ex, 401, null);
				return;
			}
			String[] note = { "" };
			byte[] answer = feed ? feeds.handle(user, new ByteArrayInputStream(body), note)
					: images.handle(new ByteArrayInputStream(body), note);
			int status = answer == null ? 400 : 200;
			log(ex, user.login, status, note[0]);
			if (answer != null) ex.getResponseHeaders().set("Content-Type", feed ? CONTENT_TYPE : "application/octet-stream");
			reply(ex, status, answer);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, null);
		} finally {
			ex.close();
		}
	}

	private void log(HttpExchange ex, String user, int status, String note) {
		if (!quiet) System.out.println("[stub] " + ex.getRequestURI().getPath() + " " + user + " " + status + " " + note);
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) out.write(b, 0, n);
		return out.toByteArray();
	}

	private static void drain(InputStream in) throws IOException {
		readAll(in);
	}

	// ---------------------------------------------------------------- digest authentication

	/**
	 * The challenge. The client splits it on blanks and reads realm, nonce and opaque at fixed
	 * offsets, so no value holds a blank or a quote, and a blank follows each comma. The nonce is
	 * Base64 (the client decodes it).
	 */
	private String challenge() {
		byte[] n = new byte[12];
		random.nextBytes(n);
		String nonce = Base64.getEncoder().encodeToString(n);
		synchronized (nonces) {
			nonces.put(nonce, Boolean.TRUE);
		}
		return "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", opaque=\"" + opaque + "\", qop=\"auth\", algorithm=MD5";
	}

	private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");

	/** The user whose Digest credentials are right, or null. */
	StubState.User authenticate(String header) {
		if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) return null;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = PARAM.matcher(header.substring(7));
		while (m.find()) {
			p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
		}
		String nonce = p.get("nonce");
		synchronized (nonces) {
			if (nonce == null || !nonces.containsKey(nonce)) return null;
		}
		StubState.User u = state.user(p.get("username"));
		if (u == null || u.password == null || p.get("response") == null) return null;
		String ha1 = md5(u.login + ":" + REALM + ":" + u.password);
		String ha2 = md5("POST:" + p.get("uri"));
		String expected;
		if (p.get("qop") != null) {
			expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		} else {
			expected = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		return expected.equalsIgnoreCase(p.get("response")) ? u : null;
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
