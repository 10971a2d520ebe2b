// Replacement of the app's backend for this machine, not the real server: the HTTP side.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * The app's backend for this machine: {@code POST <any prefix>/index.php/<method>} with a JSON
 * body answers the envelope {@code {success, errorCode, msg, data}} (HTTP 200 always, gzip when
 * asked); {@code GET /weride/pictures/<id>.jpg}, {@code /weride/thumbnail.php?w=&src=} and
 * {@code /weride/thumbnail_rotate.php?src=&full_image=1} serve stored pictures. Binds 127.0.0.1.
 *
 * <p>Start in-process with {@link #start(int)} (0 = a free port) or from the command line with
 * {@link #main(String[])}. The app finds it through {@code -Dweride.api.base=<getBaseUrl()>}.
 */
public final class Backend {

	static {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Every server method, by name. Each domain adds its methods here with ONE line:
	 * {@code XxxApi.register(apis);}
	 */
	static Map<String, Api> registry() {
		Map<String, Api> apis = new HashMap<>();
		AccountApi.register(apis);
		RouteApi.register(apis);
		FriendApi.register(apis);
		GroupApi.register(apis);
		ChatApi.register(apis);
		WeSpotApi.register(apis);
		return apis;
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private final Store store;
	private final Map<String, Api> apis;
	private final Map<String, Integer> calls = new ConcurrentHashMap<>();

	private Backend(HttpServer server, ExecutorService pool, Store store, Map<String, Api> apis) {
		this.server = server;
		this.pool = pool;
		this.store = store;
		this.apis = apis;
	}

	/** Starts a server with a new, empty store on 127.0.0.1:port (0 = a free port). */
	public static Backend start(int port) throws IOException {
		return start(port, new Store());
	}

	/** Starts a server on the given store. */
	public static Backend start(int port, Store store) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-http");
			t.setDaemon(true);
			return t;
		});
		Backend backend = new Backend(server, pool, store, registry());
		server.createContext("/", backend::handle);
		server.setExecutor(pool);
		server.start();
		store.baseUrl = backend.getBaseUrl();
		return backend;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public Store getStore() {
		return store;
	}

	/** How many requests for that method (e.g. "get_chats") have come in since the start. */
	public int calls(String method) {
		return calls.getOrDefault(method, 0);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Port from the first argument or -Dweride.server.port (default 8080); runs until killed. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("weride.server.port", 8080);
		Backend backend = start(port);
		System.out.println(backend.getBaseUrl());
		System.out.flush();
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			int api = path.indexOf("/index.php");
			if (api >= 0) {
				answerApi(ex, methodName(path.substring(api + "/index.php".length())));
			} else if (path.startsWith("/weride/pictures/")) {
				byte[] bytes = store.pictureOfUrl(path);
				send(ex, bytes == null ? 404 : 200, "image/jpeg", bytes == null ? new byte[0] : bytes);
			} else if (path.endsWith("/thumbnail.php") || path.endsWith("/thumbnail_rotate.php")) {
				answerThumbnail(ex, path.endsWith("/thumbnail_rotate.php"));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The last non-empty segment after index.php, e.g. "/login" gives "login". */
	static String methodName(String rest) {
		String r = rest;
		while (r.endsWith("/"))
			r = r.substring(0, r.length() - 1);
		int slash = r.lastIndexOf('/');
		return slash >= 0 ? r.substring(slash + 1) : r;
	}

	private void answerApi(HttpExchange ex, String method) throws IOException {
		JsonNode body;
		try (InputStream in = ex.getRequestBody()) {
			byte[] raw = in.readAllBytes();
			body = raw.length == 0 ? Json.obj() : Json.MAPPER.readTree(raw);
		} catch (IOException e) {
			body = Json.obj();
		}
		ObjectNode envelope = dispatch(method, body);
		byte[] out = Json.MAPPER.writeValueAsBytes(envelope);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.toLowerCase().contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(out);
			}
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			out = zipped.toByteArray();
		}
		send(ex, 200, "application/json; charset=utf-8", out);
	}

	/** Runs one method under the store's lock and wraps its result in the envelope. */
	ObjectNode dispatch(String method, JsonNode body) {
		ObjectNode env = Json.obj();
		calls.merge(method, 1, Integer::sum);
		Api api = apis.get(method);
		if (api == null) {
			log(method, "unknown method");
			return fail(env, ApiError.NOT_FOUND, "Unknown method: " + method);
		}
		try {
			JsonNode data;
			synchronized (store) {
				data = api.call(store, new Call(store, method, body));
			}
			env.put("success", 1);
			env.put("errorCode", 0);
			env.put("msg", "");
			env.set("data", data == null ? NullNode.getInstance() : data);
			log(method, "ok");
			return env;
		} catch (ApiError e) {
			log(method, "error " + e.errorCode + " " + e.getMessage());
			return fail(env, e.errorCode, e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			return fail(env, -1, "Server error: " + e);
		}
	}

	private static ObjectNode fail(ObjectNode env, int code, String msg) {
		env.put("success", 0);
		env.put("errorCode", code);
		env.put("msg", msg);
		env.set("data", NullNode.getInstance());
		return env;
	}

	private static void log(String method, String what) {
		System.out.println("[backend] /" + method + ": " + what);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	// ---------------------------------------------------------------- pictures

	/** thumbnail.php scales src to width w; thumbnail_rotate.php gives it whole, EXIF rotation applied. */
	private void answerThumbnail(HttpExchange ex, boolean rotate) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] bytes = store.pictureOfUrl(q.get("src"));
		if (bytes == null) {
			send(ex, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		if (img == null) {
			// Not an image the JDK can read: hand back what was stored.
			send(ex, 200, "image/jpeg", bytes);
			return;
		}
		if (rotate) {
			img = rotate(img, exifOrientation(bytes));
		} else {
			int w = (int) Call.parseLong(q.get("w"), 0);
			if (w > 0 && w < img.getWidth())
				img = scale(img, w, Math.max(1, Math.round(img.getHeight() * (float) w / img.getWidth())));
		}
		send(ex, 200, "image/jpeg", jpeg(img));
	}

	/** Query parameters, decoded; src keeps everything up to the next known parameter. */
	static Map<String, String> query(String raw) {
		Map<String, String> out = new HashMap<>();
		if (raw == null)
			return out;
		for (String part : raw.split("&(?=(w|src|full_image)=)")) {
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			out.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	private static BufferedImage scale(BufferedImage src, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** Turns the image upright for EXIF orientation 3 (180°), 6 (90° clockwise) or 8 (270°). */
	private static BufferedImage rotate(BufferedImage src, int orientation) {
		int quarter = orientation == 6 ? 1 : orientation == 3 ? 2 : orientation == 8 ? 3 : 0;
		if (quarter == 0)
			return src;
		int w = src.getWidth(), h = src.getHeight();
		int ow = quarter == 2 ? w : h, oh = quarter == 2 ? h : w;
		BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		AffineTransform t = new AffineTransform();
		t.translate(ow / 2.0, oh / 2.0);
		t.quadrantRotate(quarter);
		t.translate(-w / 2.0, -h / 2.0);
		g.drawImage(src, t, null);
		g.dispose();
		return out;
	}

	/** The EXIF orientation tag (0x0112) of a JPEG, or 1 when there is none. */
	static int exifOrientation(byte[] b) {
		int i = 2;
		if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8)
			return 1;
		while (i + 4 <= b.length && (b[i] & 0xff) == 0xff) {
			int marker = b[i + 1] & 0xff;
			int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
			if (marker == 0xe1 && i + 10 <= b.length && new String(b, i + 4, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
				int tiff = i + 10;
				if (tiff + 8 > b.length)
					return 1;
				boolean le = b[tiff] == 'I';
				int ifd = tiff + readInt(b, tiff + 4, 4, le);
				if (ifd + 2 > b.length)
					return 1;
				int n = readInt(b, ifd, 2, le);
				for (int e = 0; e < n; e++) {
					int entry = ifd + 2 + e * 12;
					if (entry + 12 > b.length)
						return 1;
					if (readInt(b, entry, 2, le) == 0x0112)
						return readInt(b, entry + 8, 2, le);
				}
				return 1;
			}
			if (marker == 0xda || len < 2)
				return 1;
			i += 2 + len;
		}
		return 1;
	}

	private static int readInt(byte[] b, int at, int size, boolean littleEndian) {
		int v = 0;
		for (int k = 0; k < size; k++) {
			int byteAt = littleEndian ? at + size - 1 - k : at + k;
			v = (v << 8) | (b[byteAt] & 0xff);
		}
		return v;
	}

	private static byte[] jpeg(BufferedImage img) throws IOException {
		BufferedImage rgb = img;
		if (img.getType() != BufferedImage.TYPE_INT_RGB && img.getType() != BufferedImage.TYPE_3BYTE_BGR)
			rgb = scale(img, img.getWidth(), img.getHeight());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(rgb, "jpg", out);
		return out.toByteArray();
	}
}
