// Replacement of the app's backend for this machine, not the real server: groups and their walls,
// in memory.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups (members, admin, privacy, places, mutes) and their wall posts. Fetched with
 * {@code store.part(GroupState.class)}. Group photos are files of {@link FilesApi} (Types 1 and
 * 32, RefID the group); forum threads and group conversations are chats of {@link ChatApi}.
 *
 * <p>The hook for other domains ({@link ChatApi} reads its group views from it; it locks the
 * store itself, so a chat socket thread may call it): {@link #groupOf}.
 */
public final class GroupState implements Store.Part {

	/** Most members a private group may have (the client's own limit). */
	public static final int PRIVATE_MAX_MEMBERS = 50;

	public static final class Poi {
		public final String title;
		public final double latitude;
		public final double longitude;

		Poi(String title, double latitude, double longitude) {
			this.title = title;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public static final class Group {
		public final long id;
		public long adminId;
		public String name = "";
		public String description = "";
		public String picture = "";
		public String backgroundImage = "";
		/** 1 road, 2 off-road, 3 trail. */
		public int categoryId = 1;
		/** Group kind 0-9; 3 is private. */
		public String publicCategoryId = "0";
		public boolean isPublic = true;
		public String cityName = "";
		/** Catalogue city id, "" when the city is not in the catalogue. */
		public String cityId = "";
		/** Catalogue province nearest to the group's location, "" when unknown. */
		public String provinceId = "";
		public String countryId = "";
		public double latitude;
		public double longitude;
		public String web = "";
		public String mail = "";
		public String telephone = "";
		public String address = "";
		public String facebookId = "";
		public String facebookPage = "";
		public String facebookAccessToken = "";
		public String twitterId = "";
		public String twitterUserName = "";
		public String instagramId = "";
		/** Member user ids in joining order; the admin is one of them. */
		public final Set<Long> members = new LinkedHashSet<>();
		public final List<Poi> pois = new ArrayList<>();
		/** userId -> muted until (milliseconds). */
		public final Map<Long, Long> mutedUntil = new HashMap<>();
		/** Newest last. */
		public final List<WallPost> wall = new ArrayList<>();

		/** A group whose creator is its admin and first member. */
		Group(long id, long creatorId) {
			this.id = id;
			this.adminId = creatorId;
			members.add(creatorId);
		}

		public String gid() {
			return Long.toString(id);
		}

		public boolean isMember(long userId) {
			return members.contains(userId);
		}

		/** Public groups show their wall and forum to everyone, private ones to members. */
		public boolean readableBy(long userId) {
			return isPublic || isMember(userId);
		}

		public boolean isMuted(long userId, long now) {
			Long until = mutedUntil.get(userId);
			return until != null && until > now;
		}
	}

	/** The route of a wall post, as it was when posted. */
	public static final class RouteRef {
		public final long id;
		public final String name;
		/** The route's cover URL ("" = none). */
		public final String picture;

		RouteRef(long id, String name, String picture) {
			this.id = id;
			this.name = name;
			this.picture = picture;
		}
	}

	public static final class Comment {
		public final long userId;
		public final String text;
		public final long created;

		Comment(long userId, String text, long created) {
			this.userId = userId;
			this.text = text;
			this.created = created;
		}
	}

	public static final class WallPost {
		public final long id;
		public final long groupId;
		public final long authorId;
		public final long created;
		/** 0 text, 1 route, 2 picture, 4 route and picture. */
		public int type;
		public String message = "";
		public String picture = "";
		public RouteRef route;
		/** User ids, in liking order. */
		public final Set<Long> likes = new LinkedHashSet<>();
		/** Oldest first. */
		public final List<Comment> comments = new ArrayList<>();

		WallPost(long id, long groupId, long authorId, long created) {
			this.id = id;
			this.groupId = groupId;
			this.authorId = authorId;
			this.created = created;
		}
	}

	private final Store store;
	/** By id, in creation order. */
	public final Map<Long, Group> groups = new LinkedHashMap<>();
	/** Texts sent with /send_group_message_request, by the id of the join request they made. */
	public final Map<Long, String> adminMessages = new HashMap<>();

	public GroupState(Store store) {
		this.store = store;
	}

	// ---------------------------------------------------------------- hooks for other domains

	/** The group, or null. Read or change its fields only while holding the store's lock. */
	public static Group groupOf(Store store, long groupId) {
		synchronized (store) {
			return store.part(GroupState.class).groups.get(groupId);
		}
	}

	// ---------------------------------------------------------------- lookups

	/** The group with that decimal id, or null. */
	public Group group(String id) {
		return groups.get(Call.parseLong(id, -1));
	}

	public WallPost wallPost(String id) {
		long n = Call.parseLong(id, -1);
		for (Group g : groups.values())
			for (WallPost p : g.wall)
				if (p.id == n)
					return p;
		return null;
	}

	/** Pending invitations (2) and join requests (3) of a group. */
	public List<Store.Request> pendingRequests(long groupId) {
		List<Store.Request> out = new ArrayList<>();
		for (Store.Request r : store.requests)
			if (r.status == 0 && (r.type == 2 || r.type == 3) && r.groupId == groupId)
				out.add(r);
		return out;
	}

	/** The caller's pending request to join the group, or null. */
	public Store.Request joinRequest(long groupId, long userId) {
		for (Store.Request r : pendingRequests(groupId))
			if (r.type == 3 && r.fromUserId == userId)
				return r;
		return null;
	}

	/** A pending invitation of the user to the group, or null. */
	public Store.Request invitation(long groupId, long userId) {
		for (Store.Request r : pendingRequests(groupId))
			if (r.type == 2 && r.toUserId == userId)
				return r;
		return null;
	}

	// ---------------------------------------------------------------- changes

	public Group addGroup(Store.User creator) {
		Group g = new Group(store.nextId("group"), creator.id);
		groups.put(g.id, g);
		return g;
	}

	/** A group request (2 invitation, 3 join request) with the group's name and privacy. */
	public Store.Request addRequest(int type, long from, long to, Group g) {
		Store.Request r = store.addRequest(type, from, to, g.id);
		r.groupName = g.name;
		r.groupPublic = g.isPublic;
		return r;
	}

	/**
	 * Makes the user a member, closes the user's other pending requests for the group and puts
	 * "now member of" (10) on the timeline. False when the user was already a member.
	 */
	public boolean join(Group g, Store.User u) {
		if (!g.members.add(u.id))
			return false;
		for (Store.Request r : pendingRequests(g.id))
			if ((r.type == 3 && r.fromUserId == u.id) || (r.type == 2 && r.toUserId == u.id))
				r.status = 1;
		activity(u, 10, g);
		return true;
	}

	/** Takes the user out of the group (not the admin: hand it over first). */
	public void leave(Group g, long userId) {
		g.members.remove(userId);
		g.mutedUntil.remove(userId);
	}

	/** Deletes the group with its wall and photos, and closes its pending requests. */
	public void delete(Group g) {
		groups.remove(g.id);
		FilesApi.removeAll(store, g.id, GroupApi.FILE_TYPES);
		for (Store.Request r : pendingRequests(g.id))
			r.status = 2;
	}

	/** Makes another member the admin; pending join requests go to the new admin. */
	public void setAdmin(Group g, long newAdminId) {
		g.adminId = newAdminId;
		for (Store.Request r : pendingRequests(g.id)) {
			if (r.type == 3 && r.toUserId != newAdminId) {
				r.status = 2;
				String message = adminMessages.remove(r.id);
				Store.Request moved = addRequest(3, r.fromUserId, newAdminId, g);
				if (message != null)
					adminMessages.put(moved.id, message);
			}
		}
	}

	/** Keeps the group's name and privacy on its pending requests. */
	public void renamed(Group g) {
		for (Store.Request r : pendingRequests(g.id)) {
			r.groupName = g.name;
			r.groupPublic = g.isPublic;
		}
	}

	/**
	 * A timeline entry of u about g, for g's members: GroupID, GroupName, Public, GroupNumMembers,
	 * GroupCity, GroupCategory, GroupPicture.
	 */
	public Store.Activity activity(Store.User u, int type, Group g) {
		Store.Activity a = store.addActivity(u, type);
		a.audience.addAll(g.members);
		a.fields.put("GroupID", g.gid());
		a.fields.put("GroupName", g.name);
		a.fields.put("Public", Json.b(g.isPublic));
		a.fields.put("GroupNumMembers", Integer.toString(g.members.size()));
		a.fields.put("GroupCity", g.cityName);
		a.fields.put("GroupCategory", Integer.toString(g.categoryId));
		a.fields.put("GroupPicture", g.picture);
		return a;
	}

	// ---------------------------------------------------------------- Store.Part

	@Override
	public int userCount(String key, Store.User user) {
		if (!"NumGroups".equals(key))
			return 0;
		int n = 0;
		for (Group g : groups.values())
			if (g.isMember(user.id))
				n++;
		return n;
	}

	/** An accepted invitation makes the invited user a member; an accepted join request, the asker. */
	@Override
	public void requestAnswered(Store.Request request, boolean accepted) {
		if (!accepted || (request.type != 2 && request.type != 3))
			return;
		Group g = groups.get(request.groupId);
		Store.User u = store.user(request.type == 2 ? request.toUserId : request.fromUserId);
		// A private group that filled up meanwhile takes nobody more.
		if (g != null && u != null && (g.isPublic || g.members.size() < PRIVATE_MAX_MEMBERS))
			join(g, u);
	}
}
