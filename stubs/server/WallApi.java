// Replacement of the app's backend for this machine, not the real server: group walls
// (server-api.md §2.6).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * A group's wall: the admin posts text, a picture, a route or both; members like and comment.
 * Registered by {@link GroupApi#register}.
 */
public final class WallApi {

	private WallApi() {
	}

	static void register(Map<String, Api> apis) {
		apis.put("get_group_wall", WallApi::wall);
		apis.put("get_group_wall_comments", WallApi::wallComments);
		apis.put("add_wall_message", WallApi::addWallMessage);
		apis.put("add_wall_comment", WallApi::addWallComment);
		apis.put("del_wall_message", WallApi::deleteWallMessage);
	}

	// ---------------------------------------------------------------- shared helpers

	private static void requireReader(GroupState.Group g, Store.User u) throws ApiError {
		if (!g.readableBy(u.id))
			throw new ApiError(ApiError.REFUSED, "Only members of the group can read it.");
	}

	/** MessageType text: "" and "0" text, "1" route, "2" picture, "4" route and picture. */
	private static int messageType(Call c) throws ApiError {
		String t = c.st("MessageType");
		int type = t.isEmpty() ? 0 : (int) Call.parseLong(t, -1);
		if (type != 0 && type != 1 && type != 2 && type != 4)
			throw new ApiError(ApiError.INVALID, "Unknown kind of message.");
		return type;
	}

	/** The route RefID of a route post: one the poster may see. */
	private static GroupState.RouteRef route(Store store, Call c, Store.User u) throws ApiError {
		if (Call.parseLong(c.st("RefID"), 0) <= 0)
			throw new ApiError(ApiError.INVALID, "Choose a route.");
		RouteApi.Route r = RouteApi.visibleRoute(store, u, c.st("RefID"));
		return new GroupState.RouteRef(r.id, r.name, r.picture);
	}

	private static String userName(Store store, long id) {
		Store.User u = store.user(id);
		return u == null ? "" : u.userName;
	}

	private static String userPicture(Store store, long id) {
		Store.User u = store.user(id);
		return u == null ? "" : u.picture;
	}

	// ---------------------------------------------------------------- wall

	private static ObjectNode comment(Store store, GroupState.Comment cm) {
		ObjectNode o = Json.obj();
		o.put("Comment", cm.text);
		o.put("UserName", userName(store, cm.userId));
		o.put("UserPicture", userPicture(store, cm.userId));
		o.put("Created", Json.dt(cm.created));
		return o;
	}

	/** Comments newest first. */
	private static ArrayNode comments(Store store, GroupState.WallPost p) {
		ArrayNode out = Json.arr();
		for (int i = p.comments.size() - 1; i >= 0; i--)
			out.add(comment(store, p.comments.get(i)));
		return out;
	}

	/** The wall, newest first, each post with its Likes and Comments. */
	static JsonNode wall(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = GroupApi.group(store, c);
		requireReader(g, u);
		ArrayNode out = Json.arr();
		for (int i = g.wall.size() - 1; i >= 0; i--) {
			GroupState.WallPost p = g.wall.get(i);
			ObjectNode o = out.addObject();
			o.put("ID", p.id);
			o.put("Message", p.message);
			o.put("Picture", p.picture);
			o.put("RefID", p.route == null ? 0 : p.route.id);
			o.put("Type", p.type);
			o.put("IsLike", Json.b(p.likes.contains(u.id)));
			o.put("Created", Json.dt(p.created));
			o.put("CommentsCount", p.comments.size());
			o.set("Comments", comments(store, p));
			ArrayNode likes = o.putArray("Likes");
			for (long id : p.likes)
				likes.addObject().put("UserName", userName(store, id)).put("UserID", Long.toString(id));
		}
		return out;
	}

	/** The post MessageID (or WallID) of group GroupID; fails with NOT_FOUND. */
	private static GroupState.WallPost wallPost(Store store, GroupState.Group g, String id) throws ApiError {
		GroupState.WallPost p = GroupApi.state(store).wallPost(id);
		if (p == null || (g != null && p.groupId != g.id))
			throw new ApiError(ApiError.NOT_FOUND, "This post does not exist.");
		return p;
	}

	static JsonNode wallComments(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = GroupApi.group(store, c);
		requireReader(g, u);
		return comments(store, wallPost(store, g, c.st("WallID")));
	}

	/** The admin posts text, a picture, a route or both; answers the post's picture URL. */
	static JsonNode addWallMessage(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = GroupApi.group(store, c);
		GroupApi.requireAdmin(g, u, "post on its wall");
		int type = messageType(c);
		String message = c.s("Message").trim();
		boolean hasPicture = type == 2 || type == 4, hasRoute = type == 1 || type == 4;
		if (hasPicture && c.st("Picture").isEmpty())
			throw new ApiError(ApiError.INVALID, "The picture could not be read.");
		if (type == 0 && message.isEmpty())
			throw new ApiError(ApiError.INVALID, "Write something to post.");
		GroupState.RouteRef route = hasRoute ? route(store, c, u) : null;
		String picture = hasPicture ? store.savePicture(c.s("Picture"), "") : route != null ? route.picture : "";

		GroupState.WallPost p = new GroupState.WallPost(store.nextId("wallpost"), g.id, u.id, System.currentTimeMillis());
		p.type = type;
		p.message = message;
		p.picture = picture;
		p.route = route;
		g.wall.add(p);
		Store.Activity a = GroupApi.state(store).activity(u, hasRoute ? 29 : hasPicture ? 28 : 27, g);
		a.fields.put("Message", message);
		a.fields.put("PhotoUrl", picture);
		if (route != null) {
			a.fields.put("RouteID", Long.toString(route.id));
			a.fields.put("RouteName", route.name);
		}
		return Json.obj().put("PictureURL", picture);
	}

	static JsonNode addWallComment(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = GroupApi.group(store, c);
		GroupState.WallPost p = wallPost(store, g, c.st("MessageID"));
		GroupApi.requireMember(g, u, "comment");
		String text = c.s("Comment").trim();
		if (text.isEmpty())
			throw new ApiError(ApiError.INVALID, "Write a comment.");
		p.comments.add(new GroupState.Comment(u.id, text, System.currentTimeMillis()));
		Store.Activity a = GroupApi.state(store).activity(u, 31, g);
		a.fields.put("Message", text);
		a.fields.put("RouteName", p.message);
		return null;
	}

	/** The post's author or the group's admin deletes it. */
	static JsonNode deleteWallMessage(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		GroupState.Group g = GroupApi.state(store).group(c.st("GroupID"));
		GroupState.WallPost p = wallPost(store, g, c.st("MessageID"));
		g = GroupApi.state(store).groups.get(p.groupId);
		if (p.authorId != u.id && g.adminId != u.id)
			throw new ApiError(ApiError.REFUSED, "Only the author or the administrator can delete this post.");
		g.wall.remove(p);
		return null;
	}

	/** /add_like and /del_like with LikeType 4 (registered by {@link RouteApi}): RefID is the wall post. */
	static JsonNode like(Store store, Call c, boolean like) throws ApiError {
		Store.User u = c.user();
		GroupState.WallPost p = wallPost(store, null, c.st("RefID"));
		GroupState.Group g = GroupApi.state(store).groups.get(p.groupId);
		GroupApi.requireMember(g, u, "like posts");
		if (!like) {
			p.likes.remove(u.id);
		} else if (p.likes.add(u.id)) {
			Store.Activity a = GroupApi.state(store).activity(u, 30, g);
			a.fields.put("Message", p.message);
			a.fields.put("RouteName", p.message);
		}
		return null;
	}
}
