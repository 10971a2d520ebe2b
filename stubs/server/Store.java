// Replacement of the app's backend for this machine, not the real server: all its state, in memory.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything the server knows, for the life of the process. Every public method is synchronized on
 * the store, and {@link Backend} runs each {@link Api} call while holding that same lock, so API
 * code may read and change the public fields and lists freely. Code running on other threads
 * (a chat socket server, a test) must do {@code synchronized (store) { ... }} around direct field
 * access.
 *
 * <p>Ids are positive longs; on the wire they travel as decimal strings. A user's public UserID
 * and internal ID are the same number (server-api.md §1.4).
 *
 * <p>Domains keep their own state in a {@link Part}: {@code store.part(RouteState.class)} creates
 * it once and returns the same object afterwards.
 */
public class Store {

	/** The state of one domain (routes, groups, chats, ...), created on first use by {@link #part}. */
	public interface Part {
		/**
		 * This part's contribution to a user counter shown in profiles: key is "NumGroups" or
		 * "NumRoutes" ("NumFriends" is counted by the store itself).
		 */
		default int userCount(String key, User user) {
			return 0;
		}

		/** A request this part created (group invitation 2, join request 3) was accepted or rejected. */
		default void requestAnswered(Request request, boolean accepted) {
		}
	}

	public static final class User {
		public final long id;
		public String userName = "";
		public String mail = "";
		/** Plain text, as the client sends it; "" for accounts made through Facebook. */
		public String password = "";
		public String firstName = "";
		public String bio = "";
		public String telephone = "";
		/** Avatar URL ("" = none). */
		public String picture = "";
		/** 0 unset, 1 man, 2 woman. */
		public int gender;
		/** "yyyy-MM-dd" or "". */
		public String birthday = "";
		public boolean pilot;
		public boolean hasMoto;
		public String countryId = "";
		public String provinceId = "";
		public String cityName = "";
		public String postalCode = "";
		/** Privacity bitmask (server-api.md §5). */
		public int privacity;
		/** Free text of /update_user_visibility. */
		public String visibility = "";
		/** 0 km, 1 miles. */
		public int units;
		/** Notification permission bitmask (1, 2, 4, 16, 32). */
		public int notifications = 1 | 2 | 4 | 16 | 32;
		public boolean validatedMail;
		/** Milliseconds since the epoch; a test may move it back to age the account. */
		public long registeredAt;
		public long lastAccess;
		public String facebookId = "";
		public String deviceToken = "";
		public int deviceType;
		public boolean loggedIn;
		public final List<Moto> motos = new ArrayList<>();
		public final List<Subscription> subscriptions = new ArrayList<>();

		User(long id) {
			this.id = id;
		}

		/** The id as the client sends it (both UserID and ID). */
		public String uid() {
			return Long.toString(id);
		}

		/** The default moto, else the first, else null. */
		public Moto defaultMoto() {
			for (Moto m : motos)
				if (m.isDefault)
					return m;
			return motos.isEmpty() ? null : motos.get(0);
		}
	}

	/** A moto of the catalogue (one year row) or one entered by hand (verified false). */
	public static final class CatalogMoto {
		/** The catalogue MotoID (the year row ID). */
		public final long id;
		public final String brandId;
		public final String brand;
		public final String modelId;
		public final String model;
		public final String year;
		public final boolean verified;

		CatalogMoto(long id, String brandId, String brand, String modelId, String model, String year, boolean verified) {
			this.id = id;
			this.brandId = brandId;
			this.brand = brand;
			this.modelId = modelId;
			this.model = model;
			this.year = year;
			this.verified = verified;
		}
	}

	/** A moto owned by a user (the "entry"). */
	public static final class Moto {
		public final long id;
		public final long userId;
		public CatalogMoto catalog;
		public String picture = "";
		public boolean isDefault;

		Moto(long id, long userId, CatalogMoto catalog) {
			this.id = id;
			this.userId = userId;
			this.catalog = catalog;
		}

		/** "Brand Model Year", the text lists show. */
		public String description() {
			return (catalog.brand + " " + catalog.model + " " + catalog.year).trim();
		}
	}

	public static final class Make {
		public final String id;
		public final String name;
		public final List<Model> models = new ArrayList<>();

		Make(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static final class Model {
		public final String id;
		public final String name;
		public final List<CatalogMoto> years = new ArrayList<>();

		Model(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** A province or a city; cities have coordinates (0 when the file gives none). */
	public static final class Place {
		public final String id;
		public final String name;
		public final String countryId;
		public final double latitude;
		public final double longitude;

		Place(String id, String name, String countryId, double latitude, double longitude) {
			this.id = id;
			this.name = name;
			this.countryId = countryId;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public static final class Country {
		public final String id;
		public final String name;
		/** ISO code, e.g. "ES". */
		public final String code;
		public final List<Place> provinces = new ArrayList<>();
		public final List<Place> cities = new ArrayList<>();

		Country(String id, String name, String code) {
			this.id = id;
			this.name = name;
			this.code = code;
		}
	}

	/** A subscription record. The server never activates one: State stays 0 or 1. */
	public static final class Subscription {
		public final long id;
		public final long userId;
		/** 1 three months, 2 one year. */
		public int type;
		/** 0 inactive, 1 pending (2 active is never set here). */
		public int state;
		public long expirationDate;
		public String transactionNumber = "";
		public String transactionData = "";

		Subscription(long id, long userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	/** A mail the server would have sent. */
	public static final class SentMail {
		public final String to;
		/** "validation", "password_recovery" or "invitation". */
		public final String kind;
		/** The user the mail is about or from. */
		public final long userId;

		SentMail(String to, String kind, long userId) {
			this.to = to;
			this.kind = kind;
			this.userId = userId;
		}
	}

	/** A pending or answered request: 1 friend request, 2 group invitation, 3 request to join a group. */
	public static final class Request {
		public final long id;
		public final int type;
		public final long fromUserId;
		public final long toUserId;
		public final long groupId;
		public String groupName = "";
		public boolean groupPublic;
		public final long created;
		/** 0 pending, 1 accepted, 2 rejected. */
		public int status;

		Request(long id, int type, long fromUserId, long toUserId, long groupId, long created) {
			this.id = id;
			this.type = type;
			this.fromUserId = fromUserId;
			this.toUserId = toUserId;
			this.groupId = groupId;
			this.created = created;
		}
	}

	/**
	 * A timeline entry (server-api.md §2.2 RequestType). It is seen by its author, the author's
	 * friends and the users in {@code audience} (e.g. a group's members). {@code fields} holds the
	 * row's other keys (GroupID, RouteName, ...).
	 */
	public static final class Activity {
		public final long id;
		public final long userId;
		public final int type;
		public final long time;
		public final ObjectNode fields = Json.obj();
		public final Set<Long> audience = new HashSet<>();

		Activity(long id, long userId, int type, long time) {
			this.id = id;
			this.userId = userId;
			this.type = type;
			this.time = time;
		}
	}

	// ---------------------------------------------------------------- settings

	/** "http://127.0.0.1:PORT", set by Backend; the prefix of every picture URL. */
	public volatile String baseUrl = "http://127.0.0.1";
	/** Seconds an account may stay unvalidated before /login answers 505 (weride.server.validationHours, default 168). */
	public long validationPeriodSeconds = Long.getLong("weride.server.validationHours", 168L) * 3600L;
	/** The version /getCurrentStoreVersion answers (weride.server.storeVersion, default the manifest's versionName). */
	public String storeVersion = System.getProperty("weride.server.storeVersion", manifestVersion());

	// ---------------------------------------------------------------- state

	private final Map<String, Long> counters = new HashMap<>();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<Long, byte[]> pictures = new HashMap<>();
	private final Map<Long, CatalogMoto> catalogMotos = new LinkedHashMap<>();
	/** Catalogue of makes, models and years, from catalogue.json. */
	public final List<Make> makes = new ArrayList<>();
	/** Countries with provinces and cities, from catalogue.json. */
	public final List<Country> countries = new ArrayList<>();
	/** userId -> (friendId -> favourite flag). Symmetric. */
	private final Map<Long, Map<Long, Boolean>> friends = new HashMap<>();
	public final List<Request> requests = new ArrayList<>();
	public final List<Activity> activities = new ArrayList<>();
	/** Mails the server would have sent, oldest first. */
	public final List<SentMail> mails = new ArrayList<>();
	/** Every subscription call's request body, with "method" added, oldest first. */
	public final List<ObjectNode> subscriptionCalls = new ArrayList<>();
	/**
	 * What the server would learn from Facebook about an id: Facebook id -> mail. The client never
	 * sends the mail on /facebook_login (server-api.md §7.10), so 402 is decided from this.
	 */
	public final Map<String, String> facebookMails = new HashMap<>();
	private final Map<Class<?>, Part> parts = new LinkedHashMap<>();

	public Store() {
		Catalogue.load(this);
	}

	// ---------------------------------------------------------------- ids

	/** The next id of a kind ("user", "route", ...), starting at 1. */
	public synchronized long nextId(String kind) {
		long next = counters.getOrDefault(kind, 0L) + 1;
		counters.put(kind, next);
		return next;
	}

	// ---------------------------------------------------------------- parts

	/**
	 * The state object of a domain, created on first use with its (Store) or no-argument
	 * constructor.
	 */
	public synchronized <T extends Part> T part(Class<T> type) {
		Part p = parts.get(type);
		if (p == null) {
			try {
				try {
					p = type.getDeclaredConstructor(Store.class).newInstance(this);
				} catch (NoSuchMethodException e) {
					p = type.getDeclaredConstructor().newInstance();
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + type.getName(), e);
			}
			parts.put(type, p);
		}
		return type.cast(p);
	}

	/** NumFriends, NumGroups or NumRoutes of a user. */
	public synchronized int userCount(String key, User user) {
		int n = "NumFriends".equals(key) ? friendIds(user.id).size() : 0;
		for (Part p : parts.values())
			n += p.userCount(key, user);
		return n;
	}

	// ---------------------------------------------------------------- users

	/** A new, unvalidated account registered now. */
	public synchronized User addUser(String userName, String mail, String password) {
		User u = new User(nextId("user"));
		u.userName = userName == null ? "" : userName;
		u.mail = mail == null ? "" : mail;
		u.password = password == null ? "" : password;
		u.registeredAt = System.currentTimeMillis();
		u.lastAccess = u.registeredAt;
		users.put(u.id, u);
		return u;
	}

	public synchronized User user(long id) {
		return users.get(id);
	}

	/** The user with that decimal id, or null (also for "" and non-numbers). */
	public synchronized User user(String id) {
		long n = Call.parseLong(id, -1);
		return n > 0 ? users.get(n) : null;
	}

	public synchronized List<User> users() {
		return new ArrayList<>(users.values());
	}

	/** Case-insensitive match on the nickname; null for empty text. */
	public synchronized User userByName(String name) {
		if (name == null || name.trim().isEmpty())
			return null;
		for (User u : users.values())
			if (u.userName.equalsIgnoreCase(name.trim()))
				return u;
		return null;
	}

	/** Case-insensitive match on the mail; null for empty text. */
	public synchronized User userByMail(String mail) {
		if (mail == null || mail.trim().isEmpty())
			return null;
		for (User u : users.values())
			if (u.mail.equalsIgnoreCase(mail.trim()))
				return u;
		return null;
	}

	public synchronized User userByFacebookId(String facebookId) {
		if (facebookId == null || facebookId.trim().isEmpty())
			return null;
		for (User u : users.values())
			if (u.facebookId.equals(facebookId.trim()))
				return u;
		return null;
	}

	public synchronized void sendMail(String to, String kind, User user) {
		mails.add(new SentMail(to, kind, user.id));
	}

	// ---------------------------------------------------------------- friends

	public synchronized boolean areFriends(long a, long b) {
		Map<Long, Boolean> m = friends.get(a);
		return m != null && m.containsKey(b);
	}

	public synchronized void addFriends(long a, long b) {
		if (a == b)
			return;
		friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).putIfAbsent(b, false);
		friends.computeIfAbsent(b, k -> new LinkedHashMap<>()).putIfAbsent(a, false);
	}

	public synchronized void removeFriends(long a, long b) {
		Map<Long, Boolean> m = friends.get(a);
		if (m != null)
			m.remove(b);
		m = friends.get(b);
		if (m != null)
			m.remove(a);
	}

	public synchronized List<Long> friendIds(long userId) {
		Map<Long, Boolean> m = friends.get(userId);
		return m == null ? new ArrayList<>() : new ArrayList<>(m.keySet());
	}

	/** Whether userId marked friendId as a favourite. */
	public synchronized boolean isFavorite(long userId, long friendId) {
		Map<Long, Boolean> m = friends.get(userId);
		return m != null && Boolean.TRUE.equals(m.get(friendId));
	}

	public synchronized void setFavorite(long userId, long friendId, boolean favorite) {
		Map<Long, Boolean> m = friends.get(userId);
		if (m != null && m.containsKey(friendId))
			m.put(friendId, favorite);
	}

	/** RelationType of target as caller sees it: 1 friend, 2 friend request pending, else 0. */
	public synchronized int relationType(User caller, User target) {
		if (caller == null || target == null || caller.id == target.id)
			return 0;
		if (areFriends(caller.id, target.id))
			return 1;
		for (Request r : requests)
			if (r.type == 1 && r.status == 0 && ((r.fromUserId == caller.id && r.toUserId == target.id)
					|| (r.fromUserId == target.id && r.toUserId == caller.id)))
				return 2;
		return 0;
	}

	// ---------------------------------------------------------------- requests and activities

	/** A pending request, or the pending one already there with the same type, users and group. */
	public synchronized Request addRequest(int type, long fromUserId, long toUserId, long groupId) {
		for (Request r : requests)
			if (r.status == 0 && r.type == type && r.fromUserId == fromUserId && r.toUserId == toUserId && r.groupId == groupId)
				return r;
		Request r = new Request(nextId("request"), type, fromUserId, toUserId, groupId, System.currentTimeMillis());
		requests.add(r);
		return r;
	}

	public synchronized Request request(String id) {
		long n = Call.parseLong(id, -1);
		for (Request r : requests)
			if (r.id == n)
				return r;
		return null;
	}

	/**
	 * Answers a pending request: a friend request makes the two users friends; group requests are
	 * passed to the parts.
	 */
	public synchronized void answerRequest(Request r, boolean accept) {
		if (r.status != 0)
			return;
		r.status = accept ? 1 : 2;
		if (r.type == 1 && accept)
			addFriends(r.fromUserId, r.toUserId);
		for (Part p : new ArrayList<>(parts.values()))
			p.requestAnswered(r, accept);
	}

	/** A new timeline entry of user, dated now; fill its fields and audience. */
	public synchronized Activity addActivity(User user, int type) {
		Activity a = new Activity(nextId("activity"), user.id, type, System.currentTimeMillis());
		activities.add(a);
		return a;
	}

	// ---------------------------------------------------------------- motos

	public synchronized CatalogMoto catalogMoto(String motoId) {
		return catalogMotos.get(Call.parseLong(motoId, -1));
	}

	/** A moto entered by hand (not listed in the catalogue; verified false). */
	public synchronized CatalogMoto addCustomMoto(String brand, String model, String year) {
		long id = nextCatalogId();
		CatalogMoto c = new CatalogMoto(id, "", brand, "", model, year, false);
		catalogMotos.put(id, c);
		return c;
	}

	private long nextCatalogId() {
		long max = 0;
		for (long k : catalogMotos.keySet())
			max = Math.max(max, k);
		return max + 1;
	}

	/** Gives user a moto; a default one clears the other defaults, and the first one is default. */
	public synchronized Moto addMoto(User user, CatalogMoto catalog, String picture, boolean isDefault) {
		Moto m = new Moto(nextId("usermoto"), user.id, catalog);
		m.picture = picture == null ? "" : picture;
		user.motos.add(m);
		if (isDefault || user.motos.size() == 1)
			setDefaultMoto(user, m);
		user.hasMoto = true;
		return m;
	}

	public synchronized Moto moto(User user, String entryId) {
		long n = Call.parseLong(entryId, -1);
		for (Moto m : user.motos)
			if (m.id == n)
				return m;
		return null;
	}

	public synchronized void setDefaultMoto(User user, Moto moto) {
		for (Moto m : user.motos)
			m.isDefault = m == moto;
	}

	/** Removes the entry; if it was the default, the first remaining one becomes default. */
	public synchronized void deleteMoto(User user, Moto moto) {
		user.motos.remove(moto);
		if (moto.isDefault && !user.motos.isEmpty())
			setDefaultMoto(user, user.motos.get(0));
		user.hasMoto = !user.motos.isEmpty();
	}

	// ---------------------------------------------------------------- places

	/** The country with that ID or ISO code (case-insensitive), or null. */
	public synchronized Country country(String idOrCode) {
		if (idOrCode == null || idOrCode.trim().isEmpty())
			return null;
		String t = idOrCode.trim();
		for (Country c : countries)
			if (c.id.equals(t) || c.code.equalsIgnoreCase(t))
				return c;
		return null;
	}

	public synchronized Place province(String id) {
		if (id == null || id.isEmpty())
			return null;
		for (Country c : countries)
			for (Place p : c.provinces)
				if (p.id.equals(id))
					return p;
		return null;
	}

	// ---------------------------------------------------------------- subscriptions

	public synchronized Subscription addSubscription(User user, int type) {
		Subscription s = new Subscription(nextId("subscription"), user.id);
		s.type = type;
		s.state = 1;
		user.subscriptions.add(s);
		return s;
	}

	public synchronized Subscription subscription(long id) {
		for (User u : users.values())
			for (Subscription s : u.subscriptions)
				if (s.id == id)
					return s;
		return null;
	}

	// ---------------------------------------------------------------- pictures

	private static final Pattern PICTURE_URL = Pattern.compile("/weride/pictures/(\\d+)\\.jpg");

	/**
	 * Stores an uploaded picture and returns its URL. Base64 (line breaks and a data: prefix
	 * allowed) is stored; "" or null keeps {@code current}; an http(s) URL is returned unchanged.
	 * Fails with INVALID when the text is not Base64.
	 */
	public synchronized String savePicture(String value, String current) throws ApiError {
		if (value == null || value.trim().isEmpty())
			return current == null ? "" : current;
		String v = value.trim();
		if (v.startsWith("http://") || v.startsWith("https://"))
			return v;
		if (v.startsWith("data:")) {
			int comma = v.indexOf(',');
			v = comma < 0 ? "" : v.substring(comma + 1);
		}
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(v.replace('-', '+').replace('_', '/'));
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (bytes.length == 0)
			throw new ApiError(ApiError.INVALID, "The picture could not be read.");
		return savePictureBytes(bytes);
	}

	/** Stores image bytes (e.g. a chat upload) and returns the absolute URL serving them. */
	public synchronized String savePictureBytes(byte[] bytes) {
		long id = nextId("picture");
		pictures.put(id, bytes.clone());
		return pictureUrl(id);
	}

	public String pictureUrl(long id) {
		return baseUrl + "/weride/pictures/" + id + ".jpg";
	}

	/** The bytes behind one of our picture URLs (any host), or null. */
	public synchronized byte[] pictureOfUrl(String url) {
		if (url == null)
			return null;
		Matcher m = PICTURE_URL.matcher(url);
		return m.find() ? pictures.get(Long.parseLong(m.group(1))) : null;
	}

	// ---------------------------------------------------------------- catalogue loading

	/** Fills countries, makes and catalogue motos from the data file's JSON. */
	synchronized void loadCatalogue(JsonNode root) {
		for (JsonNode c : root.path("countries")) {
			Country country = new Country(c.path("ID").asText(), c.path("Name").asText(), c.path("Code").asText());
			for (JsonNode p : c.path("provinces"))
				country.provinces.add(new Place(p.path("ID").asText(), p.path("Name").asText(), country.id,
						p.path("Latitude").asDouble(), p.path("Longitude").asDouble()));
			for (JsonNode p : c.path("cities"))
				country.cities.add(new Place(p.path("ID").asText(), p.path("Name").asText(), country.id,
						p.path("Latitude").asDouble(), p.path("Longitude").asDouble()));
			countries.add(country);
		}
		for (JsonNode mk : root.path("makes")) {
			Make make = new Make(mk.path("Marca_Url").asText(), mk.path("Marca").asText());
			for (JsonNode md : mk.path("models")) {
				Model model = new Model(md.path("Modelo_Url").asText(), md.path("nom_model").asText());
				for (JsonNode y : md.path("years")) {
					CatalogMoto cm = new CatalogMoto(y.path("ID").asLong(), make.id, make.name, model.id, model.name,
							y.path("Anio").asText(), true);
					catalogMotos.put(cm.id, cm);
					model.years.add(cm);
				}
				make.models.add(model);
			}
			makes.add(make);
		}
	}

	/** The app manifest's android:versionName, or "1.0" when it cannot be read. */
	static String manifestVersion() {
		Path p = Paths.get(System.getProperty("weride.project.dir", "."), "src/main/AndroidManifest.xml");
		try {
			Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"").matcher(new String(Files.readAllBytes(p), "UTF-8"));
			if (m.find())
				return m.group(1);
		} catch (IOException e) {
			// the default below
		}
		return "1.0";
	}

	/** Reads catalogue.json. */
	static final class Catalogue {
		private Catalogue() {
		}

		/**
		 * From {@code <weride.stubs.dir>/server/catalogue.json} (default {@code <weride.project.dir>/stubs},
		 * the project dir defaulting to the working directory), else from the class path
		 * (/server/catalogue.json).
		 */
		static void load(Store store) {
			Path file = Paths.get(System.getProperty("weride.stubs.dir",
					Paths.get(System.getProperty("weride.project.dir", "."), "stubs").toString()), "server", "catalogue.json");
			try {
				if (Files.isRegularFile(file)) {
					store.loadCatalogue(Json.MAPPER.readTree(file.toFile()));
					return;
				}
				try (InputStream in = Store.class.getResourceAsStream("/server/catalogue.json")) {
					if (in != null) {
						store.loadCatalogue(Json.MAPPER.readTree(in));
						return;
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + file.toAbsolutePath() + ": " + e.getMessage(), e);
			}
			throw new IllegalStateException("catalogue not found: " + file.toAbsolutePath()
					+ " (set -Dweride.stubs.dir to the project's stubs directory)");
		}
	}

	/** Lower-cased, trimmed text for comparisons. */
	public static String norm(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}
}
