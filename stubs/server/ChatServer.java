// Replacement of the app's chat server for this machine, not the real server: the chat socket
// protocol of server-api.md §3.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat server: plain TCP on 127.0.0.1, one line per command ({@code ;}-separated fields,
 * {@code \n}-terminated, UTF-8).
 *
 * <p>A main connection starts with {@code 1;1;<UserID>;<chatID>;} and then sends text
 * ({@code 1;3;<esc text>;}), routes ({@code 1;4;<routeID>;<esc title>;}), WeSpot switches
 * ({@code 1;6;<1|0>;0.0;0.0;}) and {@code 1;2;} to log out. Each is stored as a message of the chat
 * ({@link ChatApi}) and relayed to the chat's connections of the other members as
 * {@code 2;3;<name>;<date>;<esc text>}, {@code 2;4;<name>;<routeID>;<esc title>;<date>} or
 * {@code 2;6;<name>;<1|0>;<date>}; the sender's own connections get nothing back, as the client
 * already lists its own line. At login the messages of others the user has not seen yet are sent
 * (last 50). A login that names no user, no chat or a chat the user is not in leaves the
 * connection open but deaf, so the client does not reconnect in a loop.
 *
 * <p>A picture comes over a connection of its own: {@code 1;5;<UserID>;<chatID>;<imageID>;<bytes>;}
 * and the raw bytes. It is stored with {@link Store#savePictureBytes} (so the backend serves it),
 * the uploader gets {@code 2;5;<name>;<imageID>;<date>;<url>;} and the others
 * {@code 2;5;<name>;0;<date>;<url>;}. A refused upload is answered {@code 2;0;}.
 *
 * <p>Lines to a client are written one at a time with a short pause, each under 1024 bytes, since
 * the client reads 1024-byte chunks without joining them. Pushes to members who are not connected
 * are not sent (there is no push service here).
 */
public final class ChatServer {

	/** Longest line written to a client, '\n' included (the client reads 1024-byte chunks). */
	static final int MAX_LINE = 1023;
	/** Pause after each line written to a client, so lines arrive in separate reads. */
	static final long PACE_MILLIS = 40;
	/** Messages replayed at most at login. */
	static final int REPLAY = 50;
	/** Largest picture accepted. */
	static final int MAX_PICTURE = 16 * 1024 * 1024;

	private final ServerSocket server;
	private final Store store;
	/** chatId -> open, logged-in main connections; guarded by the store's lock. */
	private final Map<Long, List<Conn>> online = new HashMap<>();
	private final List<Socket> sockets = new ArrayList<>();
	private volatile boolean running = true;

	private ChatServer(ServerSocket server, Store store) {
		this.server = server;
		this.store = store;
	}

	/** Starts a chat server for the store on 127.0.0.1:port (0 = a free port). */
	public static ChatServer start(int port, Store store) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ChatServer cs = new ChatServer(ss, store);
		daemon(cs::acceptLoop, "chat-accept").start();
		return cs;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** "127.0.0.1:PORT", the value of -Dweride.chat.host for the app. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		List<Socket> open;
		synchronized (sockets) {
			open = new ArrayList<>(sockets);
		}
		for (Socket s : open)
			closeQuietly(s);
	}

	/**
	 * Starts the backend and the chat server on one store and runs until killed. Ports from the
	 * arguments [httpPort [chatPort]] or -Dweride.server.port (8080) and -Dweride.chat.port (1847).
	 */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("weride.server.port", 8080);
		int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("weride.chat.port", 1847);
		Store store = new Store();
		Backend backend = Backend.start(httpPort, store);
		ChatServer chat = start(chatPort, store);
		System.out.println("backend " + backend.getBaseUrl() + "  (-Dweride.api.base=" + backend.getBaseUrl() + ")");
		System.out.println("chat " + chat.getAddress() + "  (-Dweride.chat.host=" + chat.getAddress() + ")");
		System.out.flush();
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- connections

	/** A logged-in main connection; lines go out through its own writer thread. */
	private final class Conn {
		final Socket socket;
		final long userId;
		final long chatId;
		final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();

		Conn(Socket socket, long userId, long chatId) {
			this.socket = socket;
			this.userId = userId;
			this.chatId = chatId;
			daemon(this::writeLoop, "chat-write").start();
		}

		void send(String line) {
			out.offer(line.getBytes(StandardCharsets.UTF_8));
		}

		private void writeLoop() {
			try {
				OutputStream os = socket.getOutputStream();
				while (!socket.isClosed()) {
					byte[] b = out.take();
					if (b.length == 0)
						break;
					os.write(b);
					os.flush();
					Thread.sleep(PACE_MILLIS);
				}
			} catch (IOException | InterruptedException e) {
				closeQuietly(socket);
			}
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				synchronized (sockets) {
					sockets.add(s);
				}
				daemon(() -> serve(s), "chat-conn").start();
			} catch (IOException e) {
				if (running)
					log("accept failed: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			s.setKeepAlive(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String first = readLine(in);
			String[] f = first == null ? new String[0] : first.split(";", -1);
			if (f.length >= 2 && f[1].equals("1"))
				session(s, in, f);
			else if (f.length >= 2 && f[1].equals("5"))
				upload(s, in, f);
			else if (first != null)
				log("unknown first line: " + first);
		} catch (IOException e) {
			// the client went away
		} finally {
			closeQuietly(s);
			synchronized (sockets) {
				sockets.remove(s);
			}
		}
	}

	/** A main connection: login line f, then commands until logout or EOF. */
	private void session(Socket s, InputStream in, String[] f) throws IOException {
		Conn conn = null;
		synchronized (store) {
			Store.User u = f.length > 2 ? store.user(f[2]) : null;
			ChatApi.Chat chat = f.length > 3 ? ChatApi.chat(store, f[3]) : null;
			if (u != null && chat != null && ChatApi.isMember(store, chat, u.id)) {
				conn = new Conn(s, u.id, chat.id);
				online.computeIfAbsent(chat.id, k -> new ArrayList<>()).add(conn);
				List<ChatApi.Message> missed = ChatApi.unseen(chat, u.id);
				for (ChatApi.Message m : missed.subList(Math.max(0, missed.size() - REPLAY), missed.size()))
					conn.send(line(m, -1));
				if (!missed.isEmpty())
					ChatApi.markSeen(chat, u.id, missed.get(missed.size() - 1).id);
				log("login user " + u.id + " chat " + chat.id + " (" + missed.size() + " missed)");
			} else {
				log("login refused: " + String.join(";", f));
			}
		}
		try {
			String line;
			while ((line = readLine(in)) != null) {
				String[] c = line.split(";", -1);
				if (c.length < 2 || c[1].equals("2"))
					break;
				if (conn != null)
					command(conn, c);
			}
		} finally {
			if (conn != null) {
				synchronized (store) {
					List<Conn> list = online.get(conn.chatId);
					if (list != null) {
						list.remove(conn);
						if (list.isEmpty())
							online.remove(conn.chatId);
					}
				}
				conn.out.offer(new byte[0]);
			}
		}
	}

	/** Text (3), route (4) or WeSpot (6) from a logged-in connection. */
	private void command(Conn conn, String[] c) {
		synchronized (store) {
			ChatApi.Chat chat = ChatApi.state(store).chats.get(conn.chatId);
			Store.User u = store.user(conn.userId);
			if (chat == null || u == null || !ChatApi.isMember(store, chat, u.id))
				return;
			ChatApi.Message m;
			switch (c[1]) {
			case "3": {
				String text = unescape(field(c, 2));
				if (text.trim().isEmpty())
					return;
				m = ChatApi.addMessage(store, chat, u.id, ChatApi.TEXT, text, "", "", false);
				break;
			}
			case "4": {
				long routeId = Call.parseLong(field(c, 2), -1);
				if (routeId <= 0)
					return;
				m = ChatApi.addMessage(store, chat, u.id, ChatApi.ROUTE, unescape(field(c, 3)), Long.toString(routeId), "", false);
				break;
			}
			case "6": {
				if (chat.groupId == 0)
					return;
				boolean on = field(c, 2).trim().equals("1");
				WeSpotApi.setActive(store, u.id, chat.groupId, on);
				m = ChatApi.addMessage(store, chat, u.id, ChatApi.WESPOT, "", "", "", on);
				break;
			}
			default:
				return;
			}
			relay(chat, m);
		}
	}

	/** Sends m to the chat's connections of everyone but its author, who have now seen it. Hold the store's lock. */
	private void relay(ChatApi.Chat chat, ChatApi.Message m) {
		String line = line(m, -1);
		for (Conn o : online.getOrDefault(chat.id, new ArrayList<>())) {
			if (o.userId == m.userId)
				continue;
			o.send(line);
			ChatApi.markSeen(chat, o.userId, m.id);
		}
	}

	/** A picture upload: header f, then the bytes; answered on this connection. */
	private void upload(Socket s, InputStream in, String[] f) throws IOException {
		s.setSoTimeout(30000);
		long size = Call.parseLong(field(f, 5), -1);
		String reply = "2;0;\n";
		if (size > 0 && size <= MAX_PICTURE) {
			byte[] bytes = in.readNBytes((int) size);
			if (bytes.length == size) {
				synchronized (store) {
					Store.User u = store.user(field(f, 2));
					ChatApi.Chat chat = ChatApi.chat(store, field(f, 3));
					long imageId = Call.parseLong(field(f, 4), -1);
					if (u != null && chat != null && imageId > 0 && ChatApi.isMember(store, chat, u.id)) {
						String url = store.savePictureBytes(bytes);
						ChatApi.Message m = ChatApi.addMessage(store, chat, u.id, ChatApi.PICTURE, "", "", url, false);
						relay(chat, m);
						reply = line(m, imageId);
						log("picture from user " + u.id + " in chat " + chat.id + ": " + url);
					}
				}
			}
		}
		if (reply.startsWith("2;0;"))
			log("picture refused: " + String.join(";", f));
		OutputStream os = s.getOutputStream();
		os.write(reply.getBytes(StandardCharsets.UTF_8));
		os.flush();
		// The client reads the answer, then closes; wait for that rather than cutting it short.
		try {
			while (in.read() >= 0) {
				// drain
			}
		} catch (IOException e) {
			// closed or timed out
		}
	}

	// ---------------------------------------------------------------- lines

	/** The server line of a message; imageId is the uploader's id for its own answer, else -1 (0 sent). Hold the store's lock. */
	private String line(ChatApi.Message m, long imageId) {
		Store.User from = store.user(m.userId);
		String name = escape(from == null ? "" : from.userName);
		String date = chatDate(m.created);
		switch (m.type) {
		case ChatApi.ROUTE:
			return fit("2;4;" + name + ";" + m.refId + ";", escape(m.text), ";" + date + "\n");
		case ChatApi.PICTURE:
			return "2;5;" + name + ";" + (imageId > 0 ? imageId : 0) + ";" + date + ";" + m.picture + ";\n";
		case ChatApi.WESPOT:
			return "2;6;" + name + ";" + (m.on ? "1" : "0") + ";" + date + "\n";
		default:
			return fit("2;3;" + name + ";" + date + ";", escape(m.text), "\n");
		}
	}

	/** prefix + text + suffix, the text shortened (never inside an escape) to keep the line within MAX_LINE bytes. */
	static String fit(String prefix, String text, String suffix) {
		int room = MAX_LINE - utf8(prefix) - utf8(suffix);
		if (utf8(text) <= room)
			return prefix + text + suffix;
		StringBuilder b = new StringBuilder();
		int used = 0;
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			int n = utf8(new String(Character.toChars(cp)));
			if (used + n > Math.max(0, room))
				break;
			b.appendCodePoint(cp);
			used += n;
			i += Character.charCount(cp);
		}
		String t = b.toString();
		int amp = t.lastIndexOf('&');
		if (amp >= 0 && t.length() - amp < 4)
			t = t.substring(0, amp);
		return prefix + t + suffix;
	}

	private static int utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length;
	}

	/** The client's escaping: ";" as "&#59", "\n" as "&#13". */
	static String escape(String s) {
		return s.replace(";", "&#59").replace("\n", "&#13");
	}

	static String unescape(String s) {
		return s.replace("&#59", ";").replace("&#13", "\n");
	}

	/** UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", which the client's "yyyy-MM-d'T'HH:mm:ss.S'Z'" reads. */
	static String chatDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	/** One '\n'-terminated line as UTF-8 (a trailing '\r' dropped), or null at end of stream. Overlong lines are cut. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (b.size() < 256 * 1024)
				b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void log(String what) {
		System.out.println("[chat] " + what);
	}
}
