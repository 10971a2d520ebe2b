// Replacement of the app's backend for this machine, not the real server: friends, rider search,
// phone contacts, invitations and bans (server-api.md §2.7).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friend lists, friend requests (answered through AccountApi's /accept_request and
 * /reject_request), removal, favourites, the rider search, matching the phone's contacts to
 * accounts, e-mail invitations and bans. Another rider's lists follow that rider's Privacity bits
 * (§5): friends (1) and location (8 city, 16 province, 32 country; 256 name) are shown to
 * non-friends only when the bit is set.
 *
 * <p>A ban ends the friendship and the pending friend requests between the two users; the banned
 * user's friend requests to the banner are dropped, and neither finds the other in searches or
 * contacts.
 */
public final class FriendApi {

	/** Shortest phone number (in digits) matched by its end, e.g. national against international form. */
	private static final int PHONE_SUFFIX_DIGITS = 7;

	/** The users each user has banned. */
	public static final class Bans implements Store.Part {
		private final Map<Long, Set<Long>> banned = new HashMap<>();

		/** Whether user banned other. */
		public boolean banned(long user, long other) {
			Set<Long> s = banned.get(user);
			return s != null && s.contains(other);
		}

		/** Whether either of the two banned the other. */
		public boolean between(long a, long b) {
			return banned(a, b) || banned(b, a);
		}

		List<Long> of(long user) {
			Set<Long> s = banned.get(user);
			return s == null ? new ArrayList<>() : new ArrayList<>(s);
		}
	}

	private FriendApi() {
	}

	public static void register(Map<String, Api> apis) {
		apis.put("get_friends", FriendApi::getFriends);
		apis.put("add_relations", FriendApi::addRelations);
		apis.put("del_relation", FriendApi::delRelation);
		apis.put("update_favorite_friend", FriendApi::updateFavorite);
		apis.put("search_user", FriendApi::searchUser);
		apis.put("get_contacts_list", FriendApi::contactsList);
		apis.put("invite", FriendApi::invite);
		apis.put("ban_user", FriendApi::banUser);
		apis.put("unban_user", FriendApi::unbanUser);
		apis.put("get_banned_users", FriendApi::bannedUsers);
	}

	// ---------------------------------------------------------------- shared

	/** Whether viewer may see what u's privacy bit guards: u itself, u's friends, or the bit is set. */
	static boolean sees(Store store, Store.User viewer, Store.User u, int bit) {
		return viewer.id == u.id || store.areFriends(viewer.id, u.id) || (u.privacity & bit) == bit;
	}

	/** UserListItem of u as viewer may see it: the country only within u's privacy. */
	static ObjectNode item(Store store, Store.User u, Store.User viewer) {
		ObjectNode o = AccountApi.userListItem(store, u);
		if (!sees(store, viewer, u, 32))
			o.put("CountryName", "");
		return o;
	}

	/** The user of a public UserID; fails with NOT_FOUND. */
	private static Store.User target(Store store, String userId) throws ApiError {
		Store.User u = store.user(userId);
		if (u == null)
			throw new ApiError(ApiError.NOT_FOUND, "This user does not exist.");
		return u;
	}

	private static Comparator<Store.User> byName() {
		return Comparator.comparing((Store.User u) -> Store.norm(u.userName)).thenComparingLong(u -> u.id);
	}

	/** The pending friend request from one user to another, or null. */
	private static Store.Request pendingRequest(Store store, long from, long to) {
		for (Store.Request r : store.requests)
			if (r.type == 1 && r.status == 0 && r.fromUserId == from && r.toUserId == to)
				return r;
		return null;
	}

	/** "Now friends with" (25) on the timeline of u, who accepted friend's request. */
	static void friendActivity(Store store, Store.User u, Store.User friend) {
		Store.Activity a = store.addActivity(u, 25);
		a.fields.put("FriendID", friend.uid());
		a.fields.put("FriendName", friend.userName);
		a.fields.put("FriendPicture", friend.picture);
	}

	// ---------------------------------------------------------------- friends

	/** UserFriendsID's friends ("" = the caller's); Favorite is the caller's own mark. */
	static JsonNode getFriends(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		String of = c.st("UserFriendsID");
		Store.User owner = of.isEmpty() ? u : target(store, of);
		if (!sees(store, u, owner, 1))
			throw new ApiError(ApiError.REFUSED, owner.userName + " only shows the friends to friends.");
		List<Store.User> friends = new ArrayList<>();
		for (long id : store.friendIds(owner.id)) {
			Store.User f = store.user(id);
			if (f != null)
				friends.add(f);
		}
		friends.sort(Comparator.comparing((Store.User f) -> !store.isFavorite(u.id, f.id)).thenComparing(byName()));
		ArrayNode out = Json.arr();
		for (Store.User f : friends) {
			ObjectNode o = item(store, f, u);
			o.put("Mail", f.mail);
			o.put("Favorite", Json.b(store.isFavorite(u.id, f.id)));
			out.add(o);
		}
		return out;
	}

	/**
	 * Friend requests to the internal ids of ToUsersID. A user who already asked the caller becomes
	 * a friend at once; requests to oneself or to friends fail when they are all the call asks.
	 */
	static JsonNode addRelations(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Bans bans = store.part(Bans.class);
		List<String> ids = c.strings("ToUsersID");
		if (ids.isEmpty())
			throw new ApiError(ApiError.INVALID, "Choose at least one rider.");
		ApiError failure = null;
		boolean done = false;
		for (String id : new LinkedHashSet<>(ids)) {
			Store.User to = store.user(id);
			if (to == null) {
				failure = new ApiError(ApiError.NOT_FOUND, "This user does not exist.");
			} else if (to.id == u.id) {
				failure = new ApiError(ApiError.REFUSED, "You cannot send yourself a friend request.");
			} else if (store.areFriends(u.id, to.id)) {
				failure = new ApiError(ApiError.REFUSED, "You are already friends with " + to.userName + ".");
			} else if (bans.banned(to.id, u.id)) {
				// Dropped without telling the banned user.
				done = true;
			} else {
				Store.Request asked = pendingRequest(store, to.id, u.id);
				if (asked != null) {
					store.answerRequest(asked, true);
					friendActivity(store, u, to);
				} else {
					store.addRequest(1, u.id, to.id, 0);
				}
				done = true;
			}
		}
		if (!done && failure != null)
			throw failure;
		return null;
	}

	/** Ends the friendship with ToUserID, or withdraws the caller's pending request to that user. */
	static JsonNode delRelation(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Store.User other = target(store, c.st("ToUserID"));
		if (store.areFriends(u.id, other.id)) {
			store.removeFriends(u.id, other.id);
			return null;
		}
		Store.Request r = pendingRequest(store, u.id, other.id);
		if (r == null)
			throw new ApiError(ApiError.REFUSED, other.userName + " is not your friend.");
		store.answerRequest(r, false);
		return null;
	}

	static JsonNode updateFavorite(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Store.User other = target(store, c.st("ToUserID"));
		if (!store.areFriends(u.id, other.id))
			throw new ApiError(ApiError.REFUSED, other.userName + " is not your friend.");
		store.setFavorite(u.id, other.id, c.b("Favorite"));
		return null;
	}

	// ---------------------------------------------------------------- search

	/**
	 * Riders other than the caller matching every non-empty filter: nickname and full name by
	 * part, city by name, country and province by id, make and model by a moto's catalogue ids.
	 * Name and place filters match only what the rider lets the caller see.
	 */
	static JsonNode searchUser(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Bans bans = store.part(Bans.class);
		String userName = Store.norm(c.s("UserName"));
		String firstName = Store.norm(c.s("FirstName"));
		String city = Store.norm(c.s("CityName"));
		String countryId = c.st("CountryID");
		String provinceId = c.st("ProvinceID");
		String brand = c.st("Brand");
		String model = c.st("Model");
		List<Store.User> found = new ArrayList<>();
		for (Store.User o : store.users()) {
			if (o.id == u.id || bans.between(u.id, o.id))
				continue;
			if (!userName.isEmpty() && !Store.norm(o.userName).contains(userName))
				continue;
			if (!firstName.isEmpty() && !(sees(store, u, o, 256) && Store.norm(o.firstName).contains(firstName)))
				continue;
			if (!city.isEmpty() && !(sees(store, u, o, 8) && Store.norm(o.cityName).contains(city)))
				continue;
			if (!countryId.isEmpty() && !(sees(store, u, o, 32) && o.countryId.equals(countryId)))
				continue;
			if (!provinceId.isEmpty() && !(sees(store, u, o, 16) && o.provinceId.equals(provinceId)))
				continue;
			if ((!brand.isEmpty() || !model.isEmpty()) && !ridesMoto(o, brand, model))
				continue;
			found.add(o);
		}
		found.sort(byName());
		return c.page(found, o -> item(store, o, u));
	}

	private static boolean ridesMoto(Store.User u, String brand, String model) {
		for (Store.Moto m : u.motos)
			if ((brand.isEmpty() || brand.equals(m.catalog.brandId)) && (model.isEmpty() || model.equals(m.catalog.modelId)))
				return true;
		return false;
	}

	// ---------------------------------------------------------------- contacts and invitations

	/**
	 * The phone's contacts that are riders: each contact's Mail and Telephone may hold several
	 * values separated by commas. Rows only for matches, one per rider, leaving out the caller, the
	 * caller's friends and banned users. Mail is the matching address, else the one sent.
	 */
	static JsonNode contactsList(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Bans bans = store.part(Bans.class);
		JsonNode contacts = c.node("Contacts");
		ArrayNode out = Json.arr();
		if (contacts == null || !contacts.isArray())
			return out;
		Set<Long> matched = new LinkedHashSet<>();
		for (JsonNode contact : contacts) {
			String sentMail = contact.path("Mail").asText("");
			String mail = "";
			Store.User found = null;
			for (String m : sentMail.split("[,;]")) {
				Store.User byMail = store.userByMail(m);
				if (byMail != null && byMail.id != u.id) {
					found = byMail;
					mail = m.trim();
					break;
				}
			}
			if (found == null) {
				for (String phone : contact.path("Telephone").asText("").split("[,;]")) {
					found = userByPhone(store, phone, u);
					if (found != null)
						break;
				}
				mail = sentMail;
			}
			if (found == null || store.areFriends(u.id, found.id) || bans.between(u.id, found.id) || !matched.add(found.id))
				continue;
			ObjectNode row = out.addObject();
			row.put("ContactID", contact.path("ContactID").asText(""));
			row.put("Mail", mail);
			row.put("ID", found.uid());
			row.put("UserID", found.uid());
			row.put("Username", found.userName);
			row.put("Picture", found.picture);
		}
		return out;
	}

	/** Digits only, without leading zeros (trunk or international prefix). */
	private static String phoneDigits(String phone) {
		String d = phone == null ? "" : phone.replaceAll("\\D", "");
		int i = 0;
		while (i < d.length() && d.charAt(i) == '0')
			i++;
		return d.substring(i);
	}

	/** Another user whose telephone is this number, written with or without a country prefix. */
	private static Store.User userByPhone(Store store, String phone, Store.User caller) {
		String p = phoneDigits(phone);
		if (p.length() < PHONE_SUFFIX_DIGITS)
			return null;
		for (Store.User o : store.users()) {
			String t = phoneDigits(o.telephone);
			if (o.id == caller.id || t.length() < PHONE_SUFFIX_DIGITS)
				continue;
			if (t.equals(p) || t.endsWith(p) || p.endsWith(t))
				return o;
		}
		return null;
	}

	/** One invitation mail from the caller to each valid address in Contacts. */
	static JsonNode invite(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Set<String> to = new LinkedHashSet<>();
		for (String entry : c.strings("Contacts"))
			for (String m : entry.split("[,;]"))
				if (AccountApi.MAIL.matcher(m.trim()).matches())
					to.add(Store.norm(m));
		if (to.isEmpty())
			throw new ApiError(ApiError.INVALID, "Choose at least one valid e-mail address.");
		for (String m : to)
			store.sendMail(m, "invitation", u);
		return null;
	}

	// ---------------------------------------------------------------- bans

	static JsonNode banUser(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Store.User other = target(store, c.st("BannedUserID"));
		if (other.id == u.id)
			throw new ApiError(ApiError.REFUSED, "You cannot block yourself.");
		store.part(Bans.class).banned.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(other.id);
		store.removeFriends(u.id, other.id);
		for (Store.Request r : new ArrayList<>(store.requests))
			if (r.type == 1 && r.status == 0 && ((r.fromUserId == u.id && r.toUserId == other.id)
					|| (r.fromUserId == other.id && r.toUserId == u.id)))
				store.answerRequest(r, false);
		return null;
	}

	static JsonNode unbanUser(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Store.User other = target(store, c.st("BannedUserID"));
		Set<Long> s = store.part(Bans.class).banned.get(u.id);
		if (s == null || !s.remove(other.id))
			throw new ApiError(ApiError.REFUSED, other.userName + " is not blocked.");
		return null;
	}

	static JsonNode bannedUsers(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		List<Store.User> list = new ArrayList<>();
		for (long id : store.part(Bans.class).of(u.id)) {
			Store.User o = store.user(id);
			if (o != null)
				list.add(o);
		}
		list.sort(byName());
		ArrayNode out = Json.arr();
		for (Store.User o : list)
			out.add(item(store, o, u));
		return out;
	}
}
