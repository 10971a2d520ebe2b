// Replacement of the app's backend for this machine, not the real server: groups, their members
// and photos (server-api.md §2.6).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Groups: search, suggestions, the info page, create and edit, join, requests and invitations,
 * members, admin, mute, leave and delete, and group photos (files of {@link FilesApi}, Types 1
 * and 32). {@link #register} also registers the wall calls of {@link WallApi}. Forum threads are
 * chats of {@link ChatApi}.
 */
public final class GroupApi {

	/** File Types of group photos: "1" from the group page, "32" from the info page. */
	public static final String[] FILE_TYPES = { "1", "32" };

	private GroupApi() {
	}

	public static void register(Map<String, Api> apis) {
		apis.put("get_groups", GroupApi::getGroups);
		apis.put("get_suggested_groups", GroupApi::suggestedGroups);
		apis.put("get_group_info", GroupApi::groupInfo);
		apis.put("add_group", GroupApi::addGroup);
		apis.put("update_group", GroupApi::updateGroup);
		apis.put("del_group", GroupApi::deleteGroup);
		apis.put("leave_group", GroupApi::leaveGroup);
		apis.put("add_group_public_member", GroupApi::joinPublic);
		apis.put("group_member_request", GroupApi::askToJoin);
		apis.put("send_group_message_request", GroupApi::messageAdmin);
		apis.put("get_group_members", (s, c) -> members(s, c, false));
		apis.put("get_group_members_foredit", (s, c) -> members(s, c, true));
		apis.put("add_group_members", GroupApi::addMembers);
		apis.put("del_group_members", GroupApi::deleteMembers);
		apis.put("set_group_admin", GroupApi::setAdmin);
		apis.put("set_group_mute", GroupApi::mute);
		apis.put("get_users_to_group_add", GroupApi::usersToAdd);
		apis.put("delete_photo_group", GroupApi::deletePhoto);
		FilesApi.Owner photos = new PhotoOwner();
		for (String type : FILE_TYPES)
			FilesApi.owner(type, photos);
		RouteApi.groups(new RouteApi.Groups() {
			@Override
			public List<Long> members(Store store, long groupId) {
				GroupState.Group g = state(store).groups.get(groupId);
				return g == null ? null : new ArrayList<>(g.members);
			}

			@Override
			public String name(Store store, long groupId) {
				GroupState.Group g = state(store).groups.get(groupId);
				return g == null ? "" : g.name;
			}
		});
		WallApi.register(apis);
	}

	// ---------------------------------------------------------------- shared helpers

	static GroupState state(Store store) {
		return store.part(GroupState.class);
	}

	/** The group named by the request's GroupID; fails with NOT_FOUND. */
	static GroupState.Group group(Store store, Call c) throws ApiError {
		GroupState.Group g = state(store).group(c.st("GroupID"));
		if (g == null)
			throw new ApiError(ApiError.NOT_FOUND, "This group does not exist.");
		return g;
	}

	static void requireMember(GroupState.Group g, Store.User u, String what) throws ApiError {
		if (!g.isMember(u.id))
			throw new ApiError(ApiError.REFUSED, "Only members of the group can " + what + ".");
	}

	static void requireAdmin(GroupState.Group g, Store.User u, String what) throws ApiError {
		if (g.adminId != u.id)
			throw new ApiError(ApiError.REFUSED, "Only the administrator of the group can " + what + ".");
	}

	static String categoryName(int categoryId) {
		switch (categoryId) {
			case 1:
				return "Road";
			case 2:
				return "Off-road";
			case 3:
				return "Trail";
			default:
				return "";
		}
	}

	/** Caller's RelationType: 1 member, 2 join request pending, 0 none. */
	static int relation(Store store, GroupState.Group g, Store.User viewer) {
		if (viewer == null)
			return 0;
		if (g.isMember(viewer.id))
			return 1;
		return state(store).joinRequest(g.id, viewer.id) != null ? 2 : 0;
	}

	static boolean weSpotActive(Store store, GroupState.Group g, Store.User viewer) {
		return viewer != null && WeSpotApi.isActive(store, viewer.id, g.id);
	}

	/** The routes shared into the group that the viewer may see (the group's route list). */
	static int numRoutes(Store store, GroupState.Group g, Store.User viewer) {
		int n = 0;
		for (RouteApi.Route r : store.part(RouteApi.Routes.class).sharedWithGroup(g.id))
			if (RouteApi.canView(store, r, viewer))
				n++;
		return n;
	}

	/** The fields /get_groups and /get_group_info share. */
	private static ObjectNode common(Store store, GroupState.Group g, Store.User viewer) {
		ObjectNode o = Json.obj();
		o.put("ID", g.gid());
		o.put("Name", g.name);
		o.put("Picture", g.picture);
		o.put("City", g.cityName);
		o.put("CategoryID", Integer.toString(g.categoryId));
		o.put("CategoryName", categoryName(g.categoryId));
		o.put("NumMembers", g.members.size());
		o.put("Description", g.description);
		o.put("Longitude", g.longitude);
		o.put("Latitude", g.latitude);
		o.put("Public", Json.b(g.isPublic));
		o.put("IsOwner", Json.b(viewer != null && g.adminId == viewer.id));
		o.put("RelationType", relation(store, g, viewer));
		o.put("Silenced", viewer != null && g.isMuted(viewer.id, System.currentTimeMillis()) ? 1 : 0);
		o.put("Web", g.web);
		o.put("Mail", g.mail);
		o.put("Address", g.address);
		o.put("Telephone", g.telephone);
		o.put("Fax", "");
		o.put("BackgroundImage", g.backgroundImage);
		o.put("PublicCategoryID", g.publicCategoryId);
		o.put("TwitterID", g.twitterId);
		o.put("TwitterUserName", g.twitterUserName);
		o.put("InstagramID", g.instagramId);
		o.put("FacebookID", g.facebookId);
		o.put("FacebookPage", g.facebookPage);
		o.put("FacebookAccessToken", g.facebookAccessToken);
		o.set("Files", FilesApi.list(store, g.id, FILE_TYPES));
		return o;
	}

	/** GroupItem of /get_groups and /get_suggested_groups. */
	public static ObjectNode groupItem(Store store, GroupState.Group g, Store.User viewer) {
		ObjectNode o = common(store, g, viewer);
		o.put("NumWeSpotActive", Json.b(weSpotActive(store, g, viewer)));
		Store.Country country = store.country(g.countryId);
		o.put("CountryName", country == null ? "" : country.name);
		return o;
	}

	// ---------------------------------------------------------------- places

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		return RouteApi.metres(lat1, lon1, lat2, lon2) / 1000;
	}

	static boolean located(GroupState.Group g) {
		return g.latitude != 0 || g.longitude != 0;
	}

	/** The catalogue city of the group's country with that id or name, or null. */
	private static Store.Place catalogueCity(Store store, String countryId, String cityId, String cityName) {
		for (Store.Country country : store.countries) {
			if (!countryId.isEmpty() && !country.id.equals(countryId))
				continue;
			for (Store.Place p : country.cities)
				if (p.id.equals(cityId) || (!cityName.isEmpty() && Store.norm(p.name).equals(Store.norm(cityName))))
					return p;
		}
		return null;
	}

	/** Sets the group's city (name, catalogue id) and the province nearest to its location. */
	private static void place(Store store, GroupState.Group g, String cityName, String cityId) {
		g.cityName = cityName;
		Store.Place city = catalogueCity(store, g.countryId, cityId, cityName);
		g.cityId = city == null ? "" : city.id;
		Store.Country country = store.country(g.countryId);
		Store.Place province = country != null && located(g) ? RouteApi.nearest(country.provinces, g.latitude, g.longitude) : null;
		g.provinceId = province == null ? "" : province.id;
	}

	// ---------------------------------------------------------------- search, suggestions, info

	static JsonNode getGroups(Store store, Call c) throws ApiError {
		Store.User viewer = c.user();
		GroupState st = state(store);
		String owner = c.st("GroupUserID");
		Store.User of = owner.isEmpty() ? null : store.user(owner);
		if (!owner.isEmpty() && of == null)
			throw new ApiError(ApiError.NOT_FOUND, "This user does not exist.");
		if (of != null && !FriendApi.sees(store, viewer, of, 2))
			throw new ApiError(ApiError.REFUSED, of.userName + " only shows the groups to friends.");
		String search = Store.norm(c.s("Search"));
		String countryId = c.st("CountryID");
		String cityId = c.st("CityID");
		Store.Place city = cityId.isEmpty() ? null : catalogueCity(store, "", cityId, "");
		String category = c.st("CategoryID");
		String pub = c.st("Public");
		double lat = c.d("Lat"), lon = c.d("Lon"), radius = c.d("Distance");
		List<GroupState.Group> found = new ArrayList<>();
		for (GroupState.Group g : st.groups.values()) {
			if (of != null && !g.isMember(of.id))
				continue;
			// Someone else's private groups show only to fellow members.
			if (of != null && of != viewer && !g.isPublic && !g.isMember(viewer.id))
				continue;
			if (!search.isEmpty() && !Store.norm(g.name).contains(search))
				continue;
			if (!countryId.isEmpty() && !g.countryId.equals(countryId))
				continue;
			if (!cityId.isEmpty() && !g.cityId.equals(cityId)
					&& (city == null || !Store.norm(city.name).equals(Store.norm(g.cityName))))
				continue;
			if (!category.isEmpty() && !category.equals("0") && !category.equals(Integer.toString(g.categoryId)))
				continue;
			if (("0".equals(pub) && g.isPublic) || ("1".equals(pub) && !g.isPublic))
				continue;
			if (radius > 0 && (!located(g) || distanceKm(lat, lon, g.latitude, g.longitude) > radius))
				continue;
			found.add(g);
		}
		if (radius > 0)
			found.sort(Comparator.comparingDouble(g -> distanceKm(lat, lon, g.latitude, g.longitude)));
		else
			found.sort(Comparator.comparing(g -> Store.norm(g.name)));
		return c.page(found, g -> groupItem(store, g, viewer));
	}

	/**
	 * Groups the user is not in, from the user's places: same city first, then same province,
	 * then same country (the user's, else the device's CountryCode); the bigger first within each.
	 */
	static JsonNode suggestedGroups(Store store, Call c) {
		Store.User u = c.userOrNull();
		Store.Country device = store.country(c.st("CountryCode"));
		String countryId = u != null && !u.countryId.isEmpty() ? u.countryId : device == null ? "" : device.id;
		List<GroupState.Group> found = new ArrayList<>();
		for (GroupState.Group g : state(store).groups.values())
			if ((u == null || !g.isMember(u.id)) && score(g, u, countryId) > 0)
				found.add(g);
		found.sort(Comparator.comparingInt((GroupState.Group g) -> -score(g, u, countryId))
				.thenComparingInt(g -> -g.members.size()).thenComparingLong(g -> g.id));
		ArrayNode out = Json.arr();
		for (int i = 0; i < found.size() && i < 10; i++)
			out.add(groupItem(store, found.get(i), u));
		return out;
	}

	private static int score(GroupState.Group g, Store.User u, String countryId) {
		if (u != null && !u.cityName.trim().isEmpty() && Store.norm(u.cityName).equals(Store.norm(g.cityName)))
			return 3;
		if (u != null && !u.provinceId.isEmpty() && u.provinceId.equals(g.provinceId))
			return 2;
		return !countryId.isEmpty() && countryId.equals(g.countryId) ? 1 : 0;
	}

	static JsonNode groupInfo(Store store, Call c) throws ApiError {
		Store.User viewer = c.user();
		GroupState.Group g = group(store, c);
		ObjectNode o = common(store, g, viewer);
		o.put("TotalNumMembers", g.members.size() + state(store).pendingRequests(g.id).size());
		o.put("UserID", Long.toString(g.adminId));
		o.put("NumRoutes", numRoutes(store, g, viewer));
		o.put("WeSpotActive", Json.b(weSpotActive(store, g, viewer)));
		Store.Country country = store.country(g.countryId);
		o.put("Country", country == null ? "" : country.name);
		o.put("CountryCode", country == null ? "" : country.code);
		ArrayNode pois = o.putArray("POI");
		for (GroupState.Poi p : g.pois)
			pois.addObject().put("Longitude", p.longitude).put("Latitude", p.latitude).put("Title", p.title);
		return o;
	}

	// ---------------------------------------------------------------- create, edit

	private static void readPois(Call c, GroupState.Group g) {
		g.pois.clear();
		JsonNode pois = c.node("Pois");
		if (pois != null && pois.isArray())
			for (JsonNode p : pois)
				g.pois.add(new GroupState.Poi(p.path("Title").asText(""), p.path("Latitude").asDouble(), p.path("Longitude").asDouble()));
	}

	private static void readContact(Call c, GroupState.Group g) {
		g.web = c.st("Web");
		g.mail = c.st("Mail");
		g.telephone = c.st("Telephone");
		g.address = c.st("Address");
		g.facebookId = c.st("FacebookID");
		g.facebookPage = c.st("FacebookPage");
		g.facebookAccessToken = c.st("FacebookAccessToken");
		g.twitterId = c.st("TwitterID");
		g.twitterUserName = c.st("TwitterUserName");
		if (c.has("InstagramID"))
			g.instagramId = c.st("InstagramID");
	}

	private static int category(Call c) throws ApiError {
		int category = c.i("CategoryID");
		if (category < 1 || category > 3)
			throw new ApiError(ApiError.INVALID, "Choose road, off-road or trail.");
		return category;
	}

	/** The users of Members[] (internal ids), without unknown ids, the caller and repeats. */
	private static List<Store.User> memberList(Store store, Call c, Store.User caller) {
		List<Store.User> out = new ArrayList<>();
		for (String id : c.strings("Members")) {
			Store.User u = store.user(id);
			if (u != null && u != caller && !out.contains(u))
				out.add(u);
		}
		return out;
	}

	/** Invites users to the group (type 2 requests); members and repeats are left out. */
	private static void invite(Store store, GroupState.Group g, Store.User from, List<Store.User> users) throws ApiError {
		List<Store.User> fresh = new ArrayList<>();
		for (Store.User u : users)
			if (!g.isMember(u.id))
				fresh.add(u);
		// A private group's limit holds when an invitation is taken up (GroupState.requestAnswered):
		// the app sends a member list's additions before its removals.
		for (Store.User u : fresh)
			state(store).addRequest(2, from.id, u.id, g);
	}

	static JsonNode addGroup(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		String name = c.st("GroupName").isEmpty() ? c.st("Name") : c.st("GroupName");
		if (name.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter a name for the group.");
		String cityName = c.st("CityName");
		if (cityName.isEmpty())
			throw new ApiError(ApiError.INVALID, "Choose the location of the group.");
		Store.Country country = store.country(c.st("CountryCode"));
		if (country == null)
			throw new ApiError(ApiError.INVALID, "Choose the country of the group.");
		int category = category(c);
		String kind = c.st("PublicCategoryID").isEmpty() ? "0" : c.st("PublicCategoryID");
		boolean isPublic = (!c.has("Public") || c.b("Public")) && !"3".equals(kind);
		List<Store.User> members = isPublic ? new ArrayList<>() : memberList(store, c, u);
		if (members.size() + 1 > GroupState.PRIVATE_MAX_MEMBERS)
			throw new ApiError(ApiError.REFUSED, "A private group can have at most " + GroupState.PRIVATE_MAX_MEMBERS + " members.");
		String picture = store.savePicture(c.sOrNull("Picture"), "");
		String background = store.savePicture(c.sOrNull("BackgroundImage"), "");

		GroupState.Group g = state(store).addGroup(u);
		g.name = name;
		g.description = c.s("Description");
		g.categoryId = category;
		g.publicCategoryId = isPublic ? ("3".equals(kind) ? "0" : kind) : "3";
		g.isPublic = isPublic;
		g.picture = picture;
		g.backgroundImage = background;
		g.countryId = country.id;
		g.latitude = c.d("Latitude");
		g.longitude = c.d("Longitude");
		place(store, g, cityName, c.st("CityID"));
		readContact(c, g);
		readPois(c, g);
		invite(store, g, u, members);
		return groupItem(store, g, u);
	}

	static JsonNode updateGroup(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		requireAdmin(g, u, "edit it");
		String name = c.st("GroupName");
		if (name.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter a name for the group.");
		Store.Country country = store.country(c.st("CountryCode"));
		if (country == null)
			throw new ApiError(ApiError.INVALID, "Choose the country of the group.");
		int category = category(c);
		String picture = store.savePicture(c.sOrNull("Picture"), g.picture);
		String background = store.savePicture(c.sOrNull("BackgroundImage"), g.backgroundImage);

		g.name = name;
		g.description = c.s("Description");
		g.categoryId = category;
		// Privacy is fixed at creation; the kind may change within it.
		String kind = c.st("PublicCategoryID");
		if (!kind.isEmpty() && "3".equals(kind) == !g.isPublic)
			g.publicCategoryId = kind;
		g.picture = picture;
		g.backgroundImage = background;
		g.countryId = country.id;
		if (!c.st("CityName").isEmpty()) {
			g.latitude = c.d("Latitude");
			g.longitude = c.d("Longitude");
			place(store, g, c.st("CityName"), c.st("CityID"));
		}
		readContact(c, g);
		readPois(c, g);
		state(store).renamed(g);
		return Json.obj().put("Picture", g.picture).put("BackgroundImage", g.backgroundImage);
	}

	// ---------------------------------------------------------------- membership

	static JsonNode deleteGroup(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		requireAdmin(g, u, "delete it");
		state(store).delete(g);
		return null;
	}

	static JsonNode leaveGroup(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		if (!g.isMember(u.id))
			throw new ApiError(ApiError.REFUSED, "You are not a member of this group.");
		if (g.adminId == u.id) {
			if (g.members.size() > 1)
				throw new ApiError(ApiError.REFUSED, "You are the administrator of this group: choose a new administrator before leaving it.");
			// The last member leaving takes the group with them.
			state(store).delete(g);
			return null;
		}
		state(store).leave(g, u.id);
		return null;
	}

	static JsonNode joinPublic(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		if (!g.isPublic)
			throw new ApiError(ApiError.REFUSED, "This group is private: ask its administrator to join it.");
		state(store).join(g, u);
		return null;
	}

	/** A request to join a private group for its admin; a pending invitation is taken up instead. */
	static JsonNode askToJoin(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		joinRequest(store, g, u);
		return null;
	}

	private static Store.Request joinRequest(Store store, GroupState.Group g, Store.User u) throws ApiError {
		GroupState st = state(store);
		if (g.isMember(u.id))
			throw new ApiError(ApiError.REFUSED, "You are already a member of this group.");
		Store.Request invitation = st.invitation(g.id, u.id);
		if (g.isPublic || invitation != null) {
			if (invitation != null)
				store.answerRequest(invitation, true);
			else
				st.join(g, u);
			return null;
		}
		if (g.members.size() >= GroupState.PRIVATE_MAX_MEMBERS)
			throw new ApiError(ApiError.REFUSED, "This group is full.");
		return st.addRequest(3, u.id, g.adminId, g);
	}

	/** A message to a private group's admin: it asks to join, with the text kept beside the request. */
	static JsonNode messageAdmin(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		String message = c.s("Message");
		if (message.trim().isEmpty())
			throw new ApiError(ApiError.INVALID, "Write a message.");
		if (g.isPublic)
			throw new ApiError(ApiError.REFUSED, "This group is public: join it directly.");
		Store.Request r = joinRequest(store, g, u);
		if (r != null)
			state(store).adminMessages.put(r.id, message);
		return null;
	}

	/** Members (UserListItem); for edit, without the caller and with Pendent 0. */
	static JsonNode members(Store store, Call c, boolean forEdit) throws ApiError {
		Store.User caller = c.user();
		GroupState.Group g = group(store, c);
		ArrayNode out = Json.arr();
		for (long id : g.members) {
			Store.User m = store.user(id);
			if (m == null || (forEdit && m == caller))
				continue;
			ObjectNode o = AccountApi.userListItem(store, m);
			if (forEdit)
				o.put("Pendent", 0);
			out.add(o);
		}
		return out;
	}

	/** Invitations (type 2 requests) to the users of Members[] (internal ids); members may invite. */
	static JsonNode addMembers(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		requireMember(g, u, "invite to it");
		invite(store, g, u, memberList(store, c, u));
		return null;
	}

	/** The admin takes members out (and withdraws their pending invitations). */
	static JsonNode deleteMembers(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		requireAdmin(g, u, "remove members");
		GroupState st = state(store);
		for (Store.User m : memberList(store, c, u)) {
			st.leave(g, m.id);
			Store.Request invitation = st.invitation(g.id, m.id);
			if (invitation != null)
				invitation.status = 2;
		}
		return null;
	}

	/** Hands the group to another member (AdminID = internal id); the old admin leaves it. */
	static JsonNode setAdmin(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		requireAdmin(g, u, "choose a new administrator");
		Store.User admin = store.user(c.st("AdminID"));
		if (admin == null || admin == u || !g.isMember(admin.id))
			throw new ApiError(ApiError.INVALID, "Choose another member of the group as administrator.");
		GroupState st = state(store);
		st.setAdmin(g, admin.id);
		st.leave(g, u.id);
		return null;
	}

	/** Mute "0" off, "1" 8 hours, "2" one week, "3" one day. */
	static JsonNode mute(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		long hours;
		switch (c.st("Mute")) {
			case "0":
				hours = 0;
				break;
			case "1":
				hours = 8;
				break;
			case "2":
				hours = 24 * 7;
				break;
			case "3":
				hours = 24;
				break;
			default:
				throw new ApiError(ApiError.INVALID, "Unknown mute period.");
		}
		if (hours == 0)
			g.mutedUntil.remove(u.id);
		else
			g.mutedUntil.put(u.id, System.currentTimeMillis() + hours * 3600_000L);
		return null;
	}

	/** The caller's friends (or all users) not in the group, matching Search. */
	static JsonNode usersToAdd(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		String search = Store.norm(c.s("Search"));
		List<Store.User> candidates = new ArrayList<>();
		if (c.b("OnlyFriends")) {
			for (long id : store.friendIds(u.id))
				if (store.user(id) != null)
					candidates.add(store.user(id));
		} else {
			candidates.addAll(store.users());
		}
		candidates.sort(Comparator.comparing(m -> Store.norm(m.userName)));
		ArrayNode out = Json.arr();
		for (Store.User m : candidates)
			if (m != u && !g.isMember(m.id) && (search.isEmpty() || Store.norm(m.userName).contains(search)
					|| Store.norm(m.firstName).contains(search)))
				out.add(AccountApi.userListItem(store, m));
		return out;
	}

	// ---------------------------------------------------------------- photos

	/** Members add photos to their group; its admin may delete any of them. */
	static final class PhotoOwner implements FilesApi.Owner {
		@Override
		public void checkAdd(Store store, Store.User user, long refId) throws ApiError {
			GroupState.Group g = state(store).groups.get(refId);
			if (g == null)
				throw new ApiError(ApiError.NOT_FOUND, "This group does not exist.");
			requireMember(g, user, "add photos");
		}

		@Override
		public boolean mayDeleteAny(Store store, Store.User user, long refId) {
			GroupState.Group g = state(store).groups.get(refId);
			return g != null && g.adminId == user.id;
		}

		@Override
		public void added(Store store, Store.User user, FilesApi.FileEntry f) {
			GroupState.Group g = state(store).groups.get(f.refId);
			if (g == null)
				return;
			state(store).activity(user, 32, g).fields.put("PhotoUrl", f.url);
		}
	}

	/** Deletes the photo of GroupID with that URL (no caller in the app). */
	static JsonNode deletePhoto(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = group(store, c);
		for (FilesApi.FileEntry f : store.part(FilesApi.Files.class).of(g.id, FILE_TYPES))
			if (f.url.equals(c.st("PhotoUrl"))) {
				FilesApi.delete(store, u, g.gid(), Long.toString(f.id), FILE_TYPES);
				return null;
			}
		throw new ApiError(ApiError.NOT_FOUND, "This photo does not exist.");
	}
}
