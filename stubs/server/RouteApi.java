// Replacement of the app's backend for this machine, not the real server: routes and the map calls
// (server-api.md §2.4 maps, §2.5).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes with their points, photos (files of Type "2"), likes, comments and shares; the route
 * lists; and geocoding, reverse geocoding and leg routing from the catalogue's places. A route is
 * seen by its owner, by everybody once public, and by the users and group members it was shared
 * with.
 */
public final class RouteApi {

	/** File Type of route photos. */
	public static final String FILE_TYPE = "2";
	/** Average speed of a /get_google_maps_route leg, km/h. */
	static final double LEG_SPEED_KMH = 60;
	/** Largest gap between two points of a /get_google_maps_route leg, metres. */
	static final double LEG_STEP_METRES = 2000;

	/** What routes need to know of groups; the groups domain sets it with {@link #groups(Groups)}. */
	public interface Groups {
		/** The internal ids of the group's members, or null when there is no such group. */
		List<Long> members(Store store, long groupId);

		/** The group's name ("" when unknown). */
		String name(Store store, long groupId);
	}

	private static volatile Groups groups;

	/** Lets routes check group shares (membership, names); call it from the groups' register method. */
	public static void groups(Groups g) {
		groups = g;
	}

	/** One point of a route, PointType ordinal in type (0 none, 1 start, 2 way, 3 break, 4 finish, 5 user). */
	public static final class Point {
		public final double lat;
		public final double lon;
		public final int type;

		Point(double lat, double lon, int type) {
			this.lat = lat;
			this.lon = lon;
			this.type = type;
		}
	}

	public static final class Comment {
		public final long id;
		public final long userId;
		public final String text;
		public final long created;

		Comment(long id, long userId, String text, long created) {
			this.id = id;
			this.userId = userId;
			this.text = text;
			this.created = created;
		}
	}

	/** A route shared with a user (toUserId) or a group (groupId); the other one is 0. */
	public static final class Share {
		public final long routeId;
		public final long toUserId;
		public final long groupId;

		Share(long routeId, long toUserId, long groupId) {
			this.routeId = routeId;
			this.toUserId = toUserId;
			this.groupId = groupId;
		}
	}

	public static final class Route {
		public final long id;
		public final long userId;
		public final long created;
		public String name = "";
		public String description = "";
		/** 1 road, 2 off-road, 3 trail. */
		public int categoryId;
		public boolean isPublic;
		/** Metres. */
		public int distance;
		/** Seconds. */
		public int time;
		/** Cover URL ("" = none). */
		public String picture = "";
		public final List<Point> points = new ArrayList<>();
		/** Start point and the nearest catalogue places to it. */
		public double latitude;
		public double longitude;
		public String countryId = "";
		public String provinceId = "";
		public String cityName = "";
		/** Users who like it, in the order they did. */
		public final Set<Long> likes = new LinkedHashSet<>();
		/** Oldest first. */
		public final List<Comment> comments = new ArrayList<>();

		Route(long id, long userId, long created) {
			this.id = id;
			this.userId = userId;
			this.created = created;
		}

		/** "City, Country", the location text lists show. */
		public String location(Store store) {
			Store.Country c = store.country(countryId);
			if (c == null)
				return cityName;
			return cityName.isEmpty() ? c.name : cityName + ", " + c.name;
		}

		public String hash() {
			return String.format("%08x", (id * 2654435761L) & 0xffffffffL);
		}
	}

	/** Every route and share. */
	public static final class Routes implements Store.Part {
		public final Map<Long, Route> routes = new LinkedHashMap<>();
		/** Oldest first. */
		public final List<Share> shares = new ArrayList<>();

		public Route route(long id) {
			return routes.get(id);
		}

		/** The routes shared with a group, latest share first, each once (a group's route list). */
		public List<Route> sharedWithGroup(long groupId) {
			Set<Route> out = new LinkedHashSet<>();
			for (int i = shares.size() - 1; i >= 0; i--) {
				Share s = shares.get(i);
				Route r = routes.get(s.routeId);
				if (s.groupId == groupId && r != null)
					out.add(r);
			}
			return new ArrayList<>(out);
		}

		@Override
		public int userCount(String key, Store.User user) {
			if (!"NumRoutes".equals(key))
				return 0;
			int n = 0;
			for (Route r : routes.values())
				if (r.userId == user.id)
					n++;
			return n;
		}
	}

	private RouteApi() {
	}

	public static void register(Map<String, Api> apis) {
		FilesApi.register(apis);
		// §2.4 maps
		apis.put("get_google_maps_city", RouteApi::mapsCity);
		apis.put("get_google_maps_nearestcity", RouteApi::mapsNearestCity);
		apis.put("get_google_maps_route", RouteApi::mapsRoute);
		// §2.5 routes
		apis.put("get_routes", RouteApi::getRoutes);
		apis.put("get_route_info", RouteApi::getRouteInfo);
		apis.put("get_route_points", RouteApi::getRoutePoints);
		apis.put("add_route", RouteApi::addRoute);
		apis.put("update_route", RouteApi::updateRoute);
		apis.put("publish_route", RouteApi::publishRoute);
		apis.put("del_route", RouteApi::deleteRoute);
		apis.put("delete_route_file", (s, c) -> {
			route(s, c.st("RouteID"));
			FilesApi.delete(s, c.user(), c.st("RouteID"), c.st("FileID"), FILE_TYPE);
			return null;
		});
		apis.put("share_route", RouteApi::shareRoute);
		apis.put("add_comment", RouteApi::addComment);
		apis.put("get_route_like_users", RouteApi::likeUsers);
		apis.put("add_like", (s, c) -> likeOf(s, c, true));
		apis.put("del_like", (s, c) -> likeOf(s, c, false));
		FilesApi.owner(FILE_TYPE, new FilesApi.Owner() {
			@Override
			public void checkAdd(Store store, Store.User user, long refId) throws ApiError {
				visibleRoute(store, user, Long.toString(refId));
			}

			@Override
			public boolean mayDeleteAny(Store store, Store.User user, long refId) {
				Route r = store.part(Routes.class).route(refId);
				return r != null && r.userId == user.id;
			}

			@Override
			public void added(Store store, Store.User user, FilesApi.FileEntry f) {
				Route r = store.part(Routes.class).route(f.refId);
				if (r != null && r.isPublic)
					routeActivity(store, user, 16, r).fields.put("PhotoUrl", f.url);
			}
		});
	}

	/** /add_like and /del_like: LikeType "3" likes a route, "4" a wall post ({@link WallApi}). */
	private static JsonNode likeOf(Store store, Call c, boolean like) throws ApiError {
		String kind = c.st("LikeType");
		if ("3".equals(kind))
			return like(store, c, like);
		if ("4".equals(kind))
			return WallApi.like(store, c, like);
		throw new ApiError(ApiError.INVALID, "Unknown LikeType " + kind + ".");
	}

	// ---------------------------------------------------------------- access

	/** The route with that id, or NOT_FOUND. */
	static Route route(Store store, String id) throws ApiError {
		Route r = store.part(Routes.class).route(Call.parseLong(id, -1));
		if (r == null)
			throw new ApiError(ApiError.NOT_FOUND, "This route does not exist.");
		return r;
	}

	/** Whether user may see r: owner, public, or shared with the user or a group of theirs. */
	public static boolean canView(Store store, Route r, Store.User user) {
		if (r.isPublic || r.userId == user.id)
			return true;
		Groups g = groups;
		for (Share s : store.part(Routes.class).shares) {
			if (s.routeId != r.id)
				continue;
			if (s.toUserId == user.id)
				return true;
			if (s.groupId > 0 && g != null) {
				List<Long> members = g.members(store, s.groupId);
				if (members != null && members.contains(user.id))
					return true;
			}
		}
		return false;
	}

	static Route visibleRoute(Store store, Store.User user, String id) throws ApiError {
		Route r = route(store, id);
		if (!canView(store, r, user))
			throw new ApiError(ApiError.REFUSED, "This route is private.");
		return r;
	}

	static Route ownRoute(Store store, Store.User user, String id) throws ApiError {
		Route r = route(store, id);
		if (r.userId != user.id)
			throw new ApiError(ApiError.REFUSED, "Only the creator of the route can do this.");
		return r;
	}

	// ---------------------------------------------------------------- JSON

	/** RouteItem of /get_routes, as viewer sees it. */
	static ObjectNode item(Store store, Route r, Store.User viewer) {
		Store.User owner = store.user(r.userId);
		Store.Country country = store.country(r.countryId);
		ObjectNode o = Json.obj();
		o.put("ID", Long.toString(r.id));
		o.put("Name", r.name);
		o.put("Public", Json.b(r.isPublic));
		o.put("CategoryID", r.categoryId);
		o.put("Country", r.location(store));
		o.put("Distance", r.distance);
		o.put("Picture", r.picture);
		o.put("NumComments", r.comments.size());
		o.put("NumLikes", r.likes.size());
		o.put("UserID", Long.toString(r.userId));
		o.put("UserName", owner == null ? "" : owner.userName);
		o.put("CountryID", r.countryId);
		o.put("CountryName", country == null ? "" : country.name);
		o.put("Description", r.description);
		o.put("Time", r.time);
		o.put("Longitude", r.longitude);
		o.put("Latitude", r.latitude);
		o.put("RouteHash", r.hash());
		o.put("Like", Json.b(r.likes.contains(viewer.id)));
		o.put("IsMine", Json.b(r.userId == viewer.id));
		o.set("Files", FilesApi.list(store, r.id, FILE_TYPE));
		return o;
	}

	/** A timeline entry of user about r, with the route fields the timeline shows. */
	static Store.Activity routeActivity(Store store, Store.User user, int type, Route r) {
		Store.Activity a = store.addActivity(user, type);
		a.fields.put("RouteID", Long.toString(r.id));
		a.fields.put("RouteName", r.name);
		a.fields.put("RouteDistance", Integer.toString(r.distance));
		a.fields.put("RouteTime", Integer.toString(r.time));
		a.fields.put("RouteCategory", Integer.toString(r.categoryId));
		a.fields.put("PhotoUrl", r.picture);
		return a;
	}

	// ---------------------------------------------------------------- §2.5 lists

	static JsonNode getRoutes(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Routes st = store.part(Routes.class);
		int type = c.i("Type");
		String userId = c.st("RouteUserID");
		String groupId = c.st("GroupID");
		List<Route> found = new ArrayList<>();
		boolean ofGroup = false;
		if ((type == 3 || type == 4) && !userId.isEmpty()) {
			Store.User target = store.user(userId);
			if (target == null)
				throw new ApiError(ApiError.NOT_FOUND, "This user does not exist.");
			if (!FriendApi.sees(store, u, target, 4))
				throw new ApiError(ApiError.REFUSED, target.userName + " only shows the routes to friends.");
			for (Route r : st.routes.values())
				if (r.userId == target.id && canView(store, r, u))
					found.add(r);
		} else if ((type == 3 || type == 4) && !groupId.isEmpty()) {
			ofGroup = true;
			for (Route r : st.sharedWithGroup(Call.parseLong(groupId, -1)))
				if (canView(store, r, u))
					found.add(r);
		} else {
			for (Route r : st.routes.values())
				if (type == 3 || type == 4 ? r.userId == u.id
						: canView(store, r, u) && (type != 2 || r.likes.contains(u.id)))
					found.add(r);
		}
		found.removeIf(r -> !matches(store, r, c));
		if (type == 1) {
			double lat = c.d("Lat"), lon = c.d("Lon");
			found.sort(Comparator.comparingDouble(r -> metres(lat, lon, r.latitude, r.longitude)));
		} else if (!ofGroup) {
			found.sort(Comparator.comparingLong((Route r) -> r.id).reversed());
		}
		return c.page(found, r -> item(store, r, u));
	}

	/** The search filters: text, country, province, city, distance in km, category. */
	static boolean matches(Store store, Route r, Call c) {
		String search = fold(c.s("Search"));
		if (!search.isEmpty() && !fold(r.name).contains(search) && !fold(r.description).contains(search)
				&& !fold(r.location(store)).contains(search))
			return false;
		String countryId = c.st("CountryID");
		if (!countryId.isEmpty()) {
			Store.Country country = store.country(countryId);
			if (country == null || !country.id.equals(r.countryId))
				return false;
		}
		String provinceId = c.st("ProvinceID");
		if (!provinceId.isEmpty() && !provinceId.equals(r.provinceId))
			return false;
		String city = fold(c.s("CityName"));
		if (!city.isEmpty() && !fold(r.cityName).contains(city))
			return false;
		long km = r.distance / 1000;
		long min = Call.parseLong(c.st("DistanceMin"), -1), max = Call.parseLong(c.st("DistanceMax"), -1);
		if ((min >= 0 && km < min) || (max >= 0 && km > max))
			return false;
		long category = Call.parseLong(c.st("CategoryID"), 0);
		return category == 0 || category == r.categoryId;
	}

	// ---------------------------------------------------------------- §2.5 one route

	static JsonNode getRouteInfo(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Route r = visibleRoute(store, u, c.st("RouteID"));
		ObjectNode o = item(store, r, u);
		o.put("UserIDHash", Long.toString(r.userId));
		ArrayNode comments = o.putArray("Comments");
		for (int i = r.comments.size() - 1; i >= 0; i--) {
			Comment cm = r.comments.get(i);
			Store.User author = store.user(cm.userId);
			comments.addObject()
					.put("ID", Long.toString(cm.id))
					.put("Comment", cm.text)
					.put("Username", author == null ? "" : author.userName)
					.put("UserPicture", author == null ? "" : author.picture)
					.put("Created", Json.dt(cm.created));
		}
		return o;
	}

	static JsonNode getRoutePoints(Store store, Call c) throws ApiError {
		Route r = visibleRoute(store, c.user(), c.st("RouteID"));
		ObjectNode o = Json.obj();
		ArrayNode points = o.putArray("Points");
		for (Point p : r.points)
			points.addObject().put("Lat", p.lat).put("Lon", p.lon).put("Type", p.type);
		return o;
	}

	static JsonNode addRoute(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		String name = c.st("Name").isEmpty() ? c.st("RouteName") : c.st("Name");
		if (name.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter a name for the route.");
		int category = category(c);
		List<Point> points = new ArrayList<>();
		JsonNode sent = c.node("Points");
		if (sent != null)
			for (JsonNode p : sent) {
				JsonNode lat = p.get("Lat"), lon = p.get("Lon");
				if (lat == null || lon == null || Math.abs(lat.asDouble()) > 90 || Math.abs(lon.asDouble()) > 180)
					throw new ApiError(ApiError.INVALID, "The points of the route could not be read.");
				points.add(new Point(lat.asDouble(), lon.asDouble(), p.path("Type").asInt(0)));
			}
		if (points.isEmpty())
			throw new ApiError(ApiError.INVALID, "The route has no points.");
		String picture = store.savePicture(c.sOrNull("Picture"), "");
		List<String> photos = new ArrayList<>();
		for (String p : c.strings("Pictures")) {
			String url = store.savePicture(p, "");
			if (!url.isEmpty())
				photos.add(url);
		}

		Route r = new Route(store.nextId("route"), u.id, System.currentTimeMillis());
		r.name = name;
		r.description = c.s("Description");
		r.categoryId = category;
		r.isPublic = c.b("Public");
		r.distance = Math.max(0, c.i("Distance"));
		r.time = Math.max(0, c.i("Time"));
		r.picture = picture;
		r.points.addAll(points);
		locate(store, r);
		store.part(Routes.class).routes.put(r.id, r);
		for (String url : photos)
			FilesApi.add(store, u, FILE_TYPE, r.id, url);
		if (r.isPublic)
			routeActivity(store, u, 4, r);
		return Json.obj().put("ID", Long.toString(r.id));
	}

	/**
	 * Set-up for tests: a route of owner along latLon (lat, lon, lat, lon, ...; the first point the
	 * start, the last the finish) with its length along them and 60 km/h, stored as /add_route does.
	 */
	public static Route addRoute(Store store, Store.User owner, String name, int categoryId, boolean isPublic, double... latLon) {
		synchronized (store) {
			Route r = new Route(store.nextId("route"), owner.id, System.currentTimeMillis());
			r.name = name;
			r.categoryId = categoryId;
			r.isPublic = isPublic;
			double metres = 0;
			for (int i = 0; i + 1 < latLon.length; i += 2) {
				int type = i == 0 ? 1 : i + 2 >= latLon.length ? 4 : 0;
				r.points.add(new Point(latLon[i], latLon[i + 1], type));
				if (i > 0)
					metres += metres(latLon[i - 2], latLon[i - 1], latLon[i], latLon[i + 1]);
			}
			r.distance = (int) Math.round(metres);
			r.time = (int) Math.round(metres / (LEG_SPEED_KMH / 3.6));
			locate(store, r);
			store.part(Routes.class).routes.put(r.id, r);
			return r;
		}
	}

	private static int category(Call c) throws ApiError {
		int category = c.i("CategoryID");
		if (category < 1 || category > 3)
			throw new ApiError(ApiError.INVALID, "Choose the kind of route: road, off-road or trail.");
		return category;
	}

	/** Sets the start point and the catalogue's nearest city, its country and nearest province. */
	static void locate(Store store, Route r) {
		Point start = r.points.get(0);
		for (Point p : r.points)
			if (p.type == 1) {
				start = p;
				break;
			}
		r.latitude = start.lat;
		r.longitude = start.lon;
		Store.Place city = nearest(allCities(store), start.lat, start.lon);
		r.cityName = city == null ? "" : city.name;
		r.countryId = city == null ? "" : city.countryId;
		Store.Country country = store.country(r.countryId);
		Store.Place province = country == null ? null : nearest(country.provinces, start.lat, start.lon);
		r.provinceId = province == null ? "" : province.id;
	}

	static JsonNode updateRoute(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Route r = ownRoute(store, u, c.st("RouteID"));
		String name = c.st("Name");
		if (name.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter a name for the route.");
		int category = category(c);
		String picture = store.savePicture(c.sOrNull("Picture"), r.picture);
		r.name = name;
		r.description = c.s("Description");
		r.categoryId = category;
		r.picture = picture;
		// A public route stays public.
		if (!r.isPublic && c.b("Public"))
			publish(store, u, r);
		return null;
	}

	static JsonNode publishRoute(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Route r = ownRoute(store, u, c.st("RouteID"));
		if (!r.isPublic)
			publish(store, u, r);
		return null;
	}

	private static void publish(Store store, Store.User u, Route r) {
		r.isPublic = true;
		routeActivity(store, u, 4, r);
	}

	static JsonNode deleteRoute(Store store, Call c) throws ApiError {
		Route r = ownRoute(store, c.user(), c.st("RouteID"));
		Routes st = store.part(Routes.class);
		st.routes.remove(r.id);
		st.shares.removeIf(s -> s.routeId == r.id);
		FilesApi.removeAll(store, r.id, FILE_TYPE);
		String id = Long.toString(r.id);
		store.activities.removeIf(a -> id.equals(a.fields.path("RouteID").asText()));
		return null;
	}

	static JsonNode shareRoute(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Route r = visibleRoute(store, u, c.st("RouteID"));
		String to = c.st("ToUserID"), group = c.st("GroupID");
		if (to.isEmpty() == group.isEmpty())
			throw new ApiError(ApiError.INVALID, "Choose a friend or a group to share the route with.");
		Routes st = store.part(Routes.class);
		if (!to.isEmpty()) {
			Store.User friend = store.user(to);
			if (friend == null)
				throw new ApiError(ApiError.NOT_FOUND, "This user does not exist.");
			if (!store.areFriends(u.id, friend.id))
				throw new ApiError(ApiError.REFUSED, "You can only share routes with your friends.");
			st.shares.add(new Share(r.id, friend.id, 0));
			if (r.isPublic)
				routeActivity(store, u, 17, r).audience.add(friend.id);
			return null;
		}
		long groupId = Call.parseLong(group, -1);
		if (groupId <= 0)
			throw new ApiError(ApiError.NOT_FOUND, "This group does not exist.");
		Groups g = groups;
		List<Long> members = g == null ? null : g.members(store, groupId);
		if (g != null && members == null)
			throw new ApiError(ApiError.NOT_FOUND, "This group does not exist.");
		if (members != null && !members.contains(u.id))
			throw new ApiError(ApiError.REFUSED, "You are not a member of this group.");
		st.shares.add(new Share(r.id, 0, groupId));
		if (r.isPublic) {
			Store.Activity a = routeActivity(store, u, 18, r);
			a.fields.put("GroupID", Long.toString(groupId));
			a.fields.put("GroupName", g == null ? "" : g.name(store, groupId));
			if (members != null)
				a.audience.addAll(members);
		}
		return null;
	}

	static JsonNode addComment(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		if (!c.st("CommentType").isEmpty() && !"3".equals(c.st("CommentType")))
			throw new ApiError(ApiError.INVALID, "Unknown CommentType " + c.st("CommentType") + ".");
		Route r = visibleRoute(store, u, c.st("RefID"));
		String text = c.st("Comment");
		if (text.isEmpty())
			throw new ApiError(ApiError.INVALID, "Write a comment.");
		Comment cm = new Comment(store.nextId("comment"), u.id, text, System.currentTimeMillis());
		r.comments.add(cm);
		if (r.isPublic)
			routeActivity(store, u, 19, r).fields.put("Message", text);
		return Json.obj().put("ID", Long.toString(cm.id));
	}

	static JsonNode like(Store store, Call c, boolean like) throws ApiError {
		Store.User u = c.user();
		Route r = visibleRoute(store, u, c.st("RefID"));
		if (!like)
			r.likes.remove(u.id);
		else if (r.likes.add(u.id) && r.isPublic)
			routeActivity(store, u, 20, r);
		return null;
	}

	static JsonNode likeUsers(Store store, Call c) throws ApiError {
		Route r = visibleRoute(store, c.user(), c.st("RouteID"));
		ArrayNode out = Json.arr();
		for (long id : r.likes) {
			Store.User liker = store.user(id);
			if (liker != null)
				out.add(AccountApi.userListItem(store, liker));
		}
		return out;
	}

	// ---------------------------------------------------------------- §2.4 maps

	/** Geocodes free text to a catalogue city, province or country (accents and case ignored). */
	static JsonNode mapsCity(Store store, Call c) throws ApiError {
		String text = c.st("City");
		if (text.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter a place to search for.");
		double[] at = geocode(store, text);
		if (at == null)
			throw new ApiError(ApiError.NOT_FOUND, "No place called " + text + " was found.");
		return Json.obj().put("lat", at[0]).put("lon", at[1]);
	}

	static JsonNode mapsNearestCity(Store store, Call c) throws ApiError {
		Store.Place city = nearest(allCities(store), c.d("Lat"), c.d("Lon"));
		if (city == null)
			throw new ApiError(ApiError.NOT_FOUND, "No city was found near this point.");
		Store.Country country = store.country(city.countryId);
		return Json.obj().put("city", city.name).put("CountryID", city.countryId)
				.put("CountryCode", country == null ? "" : country.code);
	}

	/**
	 * A leg from (lat1, lon1) to (lat2, lon2): the straight line with a point at least every
	 * {@link #LEG_STEP_METRES}, its length, and the time at {@link #LEG_SPEED_KMH}.
	 */
	static JsonNode mapsRoute(Store store, Call c) {
		double lat1 = c.d("lat1"), lon1 = c.d("lon1"), lat2 = c.d("lat2"), lon2 = c.d("lon2");
		double metres = metres(lat1, lon1, lat2, lon2);
		int steps = (int) Math.max(1, Math.min(500, Math.ceil(metres / LEG_STEP_METRES)));
		ObjectNode o = Json.obj();
		o.put("distance", Math.round(metres));
		o.put("time", Math.round(metres / (LEG_SPEED_KMH / 3.6)));
		ArrayNode points = o.putArray("points");
		for (int i = 0; i <= steps; i++) {
			double f = (double) i / steps;
			points.addObject().put("lat", lat1 + (lat2 - lat1) * f).put("lon", lon1 + (lon2 - lon1) * f);
		}
		return o;
	}

	/** {lat, lon} of the place the text names, or null. */
	static double[] geocode(Store store, String text) {
		String q = fold(text);
		int comma = q.indexOf(',');
		String head = (comma < 0 ? q : q.substring(0, comma)).trim();
		String rest = comma < 0 ? "" : q.substring(comma + 1).trim();
		// Exact names first, then names starting with the text, then names the text contains;
		// each time preferring a place in the country named after the comma.
		for (int pass = 0; pass < 3; pass++)
			for (boolean inCountry : new boolean[] { true, false }) {
				if (inCountry && rest.isEmpty())
					continue;
				for (Store.Country country : store.countries) {
					if (inCountry && !fold(country.name).equals(rest) && !country.code.equalsIgnoreCase(rest))
						continue;
					for (Store.Place p : country.cities)
						if (hasCoordinates(p) && named(fold(p.name), head, q, pass))
							return new double[] { p.latitude, p.longitude };
					for (Store.Place p : country.provinces)
						if (hasCoordinates(p) && named(fold(p.name), head, q, pass))
							return new double[] { p.latitude, p.longitude };
				}
			}
		for (Store.Country country : store.countries)
			if (fold(country.name).equals(head) || country.code.equalsIgnoreCase(head)) {
				double lat = 0, lon = 0;
				int n = 0;
				for (Store.Place p : country.cities.isEmpty() ? country.provinces : country.cities)
					if (hasCoordinates(p)) {
						lat += p.latitude;
						lon += p.longitude;
						n++;
					}
				if (n > 0)
					return new double[] { lat / n, lon / n };
			}
		return null;
	}

	private static boolean named(String name, String head, String whole, int pass) {
		if (name.isEmpty())
			return false;
		if (pass == 0)
			return name.equals(head);
		if (pass == 1)
			return !head.isEmpty() && name.startsWith(head);
		return whole.contains(name);
	}

	private static boolean hasCoordinates(Store.Place p) {
		return p.latitude != 0 || p.longitude != 0;
	}

	private static List<Store.Place> allCities(Store store) {
		List<Store.Place> out = new ArrayList<>();
		for (Store.Country country : store.countries)
			out.addAll(country.cities);
		return out;
	}

	/** The place with coordinates nearest to (lat, lon), or null. */
	static Store.Place nearest(List<Store.Place> places, double lat, double lon) {
		Store.Place best = null;
		double bestMetres = Double.MAX_VALUE;
		for (Store.Place p : places) {
			if (!hasCoordinates(p))
				continue;
			double m = metres(lat, lon, p.latitude, p.longitude);
			if (m < bestMetres) {
				bestMetres = m;
				best = p;
			}
		}
		return best;
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Lower case without accents, for comparing names. */
	static String fold(String s) {
		return Normalizer.normalize(Store.norm(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
