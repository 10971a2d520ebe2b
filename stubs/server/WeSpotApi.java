// Replacement of the app's backend for this machine, not the real server: WeSpot, the live positions
// of a group's members (server-api.md §2.9).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per (user, group) an active flag, per user the last position. The flag is set by
 * /update_wespot and by the chat command 6 inside one of the group's chats ({@link ChatServer});
 * only members of the group count, so leaving a group ends its WeSpot.
 */
public final class WeSpotApi {

	private WeSpotApi() {
	}

	/** A user's last reported position. */
	public static final class Position {
		public final double latitude;
		public final double longitude;

		Position(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	/** The WeSpot state. */
	public static final class WeSpots implements Store.Part {
		/** groupId -> users whose WeSpot is on in that group. */
		public final Map<Long, Set<Long>> active = new HashMap<>();
		/** userId -> last position. */
		public final Map<Long, Position> positions = new HashMap<>();
	}

	public static void register(Map<String, Api> apis) {
		apis.put("get_wespot", WeSpotApi::getWeSpot);
		apis.put("get_wespot_by_group", WeSpotApi::getWeSpotByGroup);
		apis.put("num_wespot_active", WeSpotApi::numActive);
		apis.put("update_wespot", WeSpotApi::updateWeSpot);
		apis.put("update_wespot_location", WeSpotApi::updateLocation);
	}

	// ---------------------------------------------------------------- state, also for other domains

	static WeSpots state(Store store) {
		return store.part(WeSpots.class);
	}

	/** Whether the user's WeSpot is on in the group (and the user still a member of it). Hold the store's lock. */
	public static boolean isActive(Store store, long userId, long groupId) {
		Set<Long> users = state(store).active.get(groupId);
		return users != null && users.contains(userId) && ChatApi.isGroupMember(store, groupId, userId);
	}

	/** Turns the user's WeSpot in the group on or off. Hold the store's lock. */
	public static void setActive(Store store, long userId, long groupId, boolean on) {
		Map<Long, Set<Long>> active = state(store).active;
		if (on) {
			active.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
		} else {
			Set<Long> users = active.get(groupId);
			if (users != null)
				users.remove(userId);
		}
	}

	// ---------------------------------------------------------------- calls

	/** The caller's flag in GroupID: {Active}. */
	static JsonNode getWeSpot(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		long groupId = c.l("GroupID", 0);
		return Json.obj().put("Active", Json.b(isActive(store, u.id, groupId)));
	}

	/**
	 * {Active, Positions}: the caller's flag and, while it is on, the last positions of the other
	 * members whose WeSpot is on in the group.
	 */
	static JsonNode getWeSpotByGroup(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		long groupId = memberGroup(store, c, u);
		boolean on = isActive(store, u.id, groupId);
		ObjectNode out = Json.obj().put("Active", Json.b(on));
		ArrayNode positions = out.putArray("Positions");
		if (!on)
			return out;
		WeSpots st = state(store);
		for (long id : st.active.getOrDefault(groupId, new HashSet<>())) {
			Position p = st.positions.get(id);
			Store.User member = store.user(id);
			if (id == u.id || p == null || member == null || !ChatApi.isGroupMember(store, groupId, id))
				continue;
			ObjectNode row = positions.addObject();
			row.put("Latitude", p.latitude);
			row.put("Longitude", p.longitude);
			row.put("UserName", member.userName);
			row.put("UserID", member.uid());
			row.put("Active", 1);
			row.put("Picture", member.picture);
		}
		return out;
	}

	/** {NumActive}: the groups where the caller's WeSpot is on. */
	static JsonNode numActive(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		int n = 0;
		for (long groupId : state(store).active.keySet())
			if (isActive(store, u.id, groupId))
				n++;
		return Json.obj().put("NumActive", n);
	}

	/** GroupID, Active: members only; answers the state now in force. */
	static JsonNode updateWeSpot(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		long groupId = memberGroup(store, c, u);
		setActive(store, u.id, groupId, c.b("Active"));
		return Json.obj().put("Active", Json.b(isActive(store, u.id, groupId)));
	}

	/** Latitude, Longitude (numbers or text; Lat/Lon accepted too): the caller's position now. */
	static JsonNode updateLocation(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		String latKey = c.has("Latitude") ? "Latitude" : "Lat";
		String lonKey = c.has("Longitude") ? "Longitude" : "Lon";
		double lat = c.d(latKey, Double.NaN);
		double lon = c.d(lonKey, Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180)
			throw new ApiError(ApiError.INVALID, "The position could not be read.");
		state(store).positions.put(u.id, new Position(lat, lon));
		return null;
	}

	/** GroupID of a group the caller belongs to, or NOT_FOUND. */
	private static long memberGroup(Store store, Call c, Store.User u) throws ApiError {
		long groupId = c.l("GroupID", 0);
		if (!ChatApi.isGroupMember(store, groupId, u.id))
			throw new ApiError(ApiError.NOT_FOUND, "You are not a member of this group.");
		return groupId;
	}
}
