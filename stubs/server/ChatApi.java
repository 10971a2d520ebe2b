// Replacement of the app's backend for this machine, not the real server: chats and forum threads,
// the HTTP side (server-api.md §2.8 and the forum calls of §2.6); the live side is ChatServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every chat: 1:1 chats between two users, and chats bound to a group. A group's chats are its
 * conversations (WeChat) when the group is private and its forum threads (WeForum) when it is
 * public; both are made by the same /add_chat. Members of a group chat are the group's members at
 * the time. Text, routes, pictures and WeSpot switches sent over the chat socket
 * ({@link ChatServer}) and forum posts are messages of the same chats.
 *
 * <p>Read state: per chat and user the id of the last message the user has seen (got live, had
 * replayed at login, or read as a thread); messages of others after it are unread.
 */
public final class ChatApi {

	/** Message types: 0 text, 1 route, 2 picture, 4 route and picture (forum), 6 WeSpot switch (socket). */
	public static final int TEXT = 0, ROUTE = 1, PICTURE = 2, ROUTE_PICTURE = 4, WESPOT = 6;

	private ChatApi() {
	}

	public static final class Chat {
		public final long id;
		/** 0 for a 1:1 chat. */
		public final long groupId;
		/** The two users of a 1:1 chat (creator first); 0 for group chats. */
		public final long userA;
		public final long userB;
		public final long creatorId;
		/** Conversation or thread title ("" for 1:1 chats). */
		public final String title;
		public final long created;
		/** Time of the last message, else of creation. */
		public long modified;
		public String lastMessage = "";
		public final List<Message> messages = new ArrayList<>();
		/** userId -> id of the last message that user has seen. */
		public final Map<Long, Long> seen = new HashMap<>();
		public final Set<Long> muted = new HashSet<>();

		Chat(long id, long groupId, long userA, long userB, long creatorId, String title, long created) {
			this.id = id;
			this.groupId = groupId;
			this.userA = userA;
			this.userB = userB;
			this.creatorId = creatorId;
			this.title = title;
			this.created = created;
			this.modified = created;
		}

		/** The other user of a 1:1 chat. */
		public long other(long userId) {
			return userA == userId ? userB : userA;
		}
	}

	public static final class Message {
		public final long id;
		public final long chatId;
		public final long userId;
		/** {@link #TEXT}, {@link #ROUTE}, {@link #PICTURE}, {@link #ROUTE_PICTURE} or {@link #WESPOT}. */
		public final int type;
		/** Unescaped text; for a socket route its title. */
		public final String text;
		/** Route id ("" when none). */
		public final String refId;
		/** Picture URL ("" when none). */
		public final String picture;
		/** For WESPOT: switched on or off. */
		public final boolean on;
		public final long created;

		Message(long id, long chatId, long userId, int type, String text, String refId, String picture, boolean on, long created) {
			this.id = id;
			this.chatId = chatId;
			this.userId = userId;
			this.type = type;
			this.text = text == null ? "" : text;
			this.refId = refId == null ? "" : refId;
			this.picture = picture == null ? "" : picture;
			this.on = on;
			this.created = created;
		}
	}

	/** The chats, in creation order. */
	public static final class Chats implements Store.Part {
		public final Map<Long, Chat> chats = new LinkedHashMap<>();
	}

	public static void register(Map<String, Api> apis) {
		apis.put("get_chats", ChatApi::getChats);
		apis.put("get_chat_info", ChatApi::getChatInfo);
		apis.put("get_chat_by_users", ChatApi::getChatByUsers);
		apis.put("add_chat", ChatApi::addChat);
		apis.put("delete_chat", (s, c) -> deleteChat(s, c, "ChatID"));
		apis.put("set_chat_mute", ChatApi::setChatMute);
		apis.put("get_not_readed_chat_messages", ChatApi::notReaded);
		apis.put("get_chat_messages", ChatApi::getChatMessages);
		apis.put("add_chat_message", ChatApi::addChatMessage);
		apis.put("get_most_commented_chats", ChatApi::mostCommented);
		apis.put("delete_forum", (s, c) -> deleteChat(s, c, "ForumID"));
		apis.put("delete_forum_post", ChatApi::deletePost);
	}

	// ---------------------------------------------------------------- groups, as the chats see them

	/** The group with that id, or null. */
	static GroupState.Group group(Store store, long groupId) {
		return GroupState.groupOf(store, groupId);
	}

	/** Whether the user is a member of the group. Hold the store's lock. */
	public static boolean isGroupMember(Store store, long groupId, long userId) {
		GroupState.Group g = group(store, groupId);
		return g != null && g.members.contains(userId);
	}

	// ---------------------------------------------------------------- state, also for ChatServer

	static Chats state(Store store) {
		return store.part(Chats.class);
	}

	/** The chat with that decimal id, or null. */
	public static Chat chat(Store store, String id) {
		return state(store).chats.get(Call.parseLong(id, -1));
	}

	/** Whether the user may read and write the chat. */
	public static boolean isMember(Store store, Chat chat, long userId) {
		if (chat.groupId == 0)
			return chat.userA == userId || chat.userB == userId;
		return isGroupMember(store, chat.groupId, userId);
	}

	/**
	 * Set-up for tests: a 1:1 chat of creator and other (groupId 0), or a conversation of groupId
	 * (other 0) titled title, stored as /add_chat does.
	 */
	public static Chat addChat(Store store, Store.User creator, long otherId, long groupId, String title) {
		synchronized (store) {
			Chat chat = new Chat(store.nextId("chat"), groupId, groupId == 0 ? creator.id : 0, groupId == 0 ? otherId : 0,
					creator.id, groupId == 0 ? "" : title, System.currentTimeMillis());
			state(store).chats.put(chat.id, chat);
			return chat;
		}
	}

	/** Appends a message by the user, dated now; the author has seen it. */
	public static Message addMessage(Store store, Chat chat, long userId, int type, String text, String refId, String picture, boolean on) {
		Message m = new Message(store.nextId("chatmessage"), chat.id, userId, type, text, refId, picture, on, System.currentTimeMillis());
		chat.messages.add(m);
		chat.modified = m.created;
		chat.lastMessage = type == WESPOT || type == PICTURE ? "" : m.text;
		markSeen(chat, userId, m.id);
		return m;
	}

	/** The user has seen the chat up to messageId. */
	public static void markSeen(Chat chat, long userId, long messageId) {
		if (chat.seen.getOrDefault(userId, 0L) < messageId)
			chat.seen.put(userId, messageId);
	}

	/** Messages of others the user has not seen yet, oldest first. */
	public static List<Message> unseen(Chat chat, long userId) {
		long seen = chat.seen.getOrDefault(userId, 0L);
		List<Message> out = new ArrayList<>();
		for (Message m : chat.messages)
			if (m.id > seen && m.userId != userId)
				out.add(m);
		return out;
	}

	private static Chat memberChat(Store store, Call c, String key, Store.User u) throws ApiError {
		Chat chat = chat(store, c.st(key));
		if (chat == null || !isMember(store, chat, u.id))
			throw new ApiError(ApiError.NOT_FOUND, "This conversation does not exist.");
		return chat;
	}

	/** A 1:1 chat may be removed by either user; a group chat by its creator or the group's owner. */
	private static boolean canRemove(Store store, Chat chat, long userId) {
		if (chat.groupId == 0)
			return chat.userA == userId || chat.userB == userId;
		GroupState.Group g = group(store, chat.groupId);
		return chat.creatorId == userId || (g != null && g.adminId == userId);
	}

	private static boolean matches(String text, String search) {
		return search.isEmpty() || Store.norm(text).contains(search);
	}

	private static final Comparator<Chat> NEWEST_FIRST = (a, b) -> Long.compare(b.modified, a.modified);

	// ---------------------------------------------------------------- chats

	/**
	 * Forum "1": the threads of GroupID. Else, with GroupID, the conversations of that group; without,
	 * the caller's 1:1 chats plus one row per private group of the caller that has conversations.
	 */
	static JsonNode getChats(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		long groupId = c.l("GroupID", 0);
		String search = Store.norm(c.s("Search"));
		ArrayNode out = Json.arr();
		if (c.b("Forum") || groupId > 0) {
			GroupState.Group g = group(store, groupId);
			if (g == null || !g.readableBy(u.id))
				throw new ApiError(ApiError.NOT_FOUND, "This group does not exist.");
			List<Chat> rows = new ArrayList<>();
			for (Chat chat : state(store).chats.values())
				if (chat.groupId == groupId && matches(chat.title, search))
					rows.add(chat);
			rows.sort(NEWEST_FIRST);
			for (Chat chat : rows)
				out.add(c.b("Forum") ? forumItem(store, chat, u) : chatItem(store, chat, u, g));
			return out;
		}
		List<Chat> rows = new ArrayList<>();
		Map<Long, List<Chat>> byGroup = new LinkedHashMap<>();
		for (Chat chat : state(store).chats.values()) {
			if (chat.groupId == 0) {
				Store.User other = store.user(chat.other(u.id));
				if (isMember(store, chat, u.id) && other != null && matches(other.userName, search))
					rows.add(chat);
			} else {
				byGroup.computeIfAbsent(chat.groupId, k -> new ArrayList<>()).add(chat);
			}
		}
		List<ObjectNode> groupRows = new ArrayList<>();
		for (Map.Entry<Long, List<Chat>> e : byGroup.entrySet()) {
			GroupState.Group g = group(store, e.getKey());
			if (g == null || g.isPublic || !g.members.contains(u.id) || !matches(g.name, search))
				continue;
			groupRows.add(groupRow(store, g, e.getValue(), u));
		}
		rows.sort(NEWEST_FIRST);
		List<ObjectNode> all = new ArrayList<>();
		for (Chat chat : rows)
			all.add(chatItem(store, chat, u, null));
		all.addAll(groupRows);
		all.sort((a, b) -> b.path("Modified").asText().compareTo(a.path("Modified").asText()));
		out.addAll(all);
		return out;
	}

	/** ChatItem of a 1:1 chat or a group conversation (g its group). */
	static ObjectNode chatItem(Store store, Chat chat, Store.User u, GroupState.Group g) {
		ObjectNode o = Json.obj();
		o.put("ID", Long.toString(chat.id));
		o.put("NumMessages", unseen(chat, u.id).size());
		o.put("Modified", Json.dt(chat.modified));
		o.put("LastMessage", chat.lastMessage);
		o.put("GroupID", chat.groupId);
		if (chat.groupId == 0) {
			Store.User other = store.user(chat.other(u.id));
			o.put("Picture", other == null ? "" : other.picture);
			o.put("Title", other == null ? "" : other.userName);
		} else {
			if (g == null)
				g = group(store, chat.groupId);
			o.put("Picture", g == null ? "" : g.picture);
			o.put("Title", chat.title);
			o.put("City", g == null ? "" : g.cityName);
			o.put("Public", Json.b(g != null && g.isPublic));
			o.put("NumMembers", g == null ? 0 : g.members.size());
		}
		o.put("IsMute", Json.b(chat.muted.contains(u.id)));
		o.put("Remove", Json.b(canRemove(store, chat, u.id)));
		return o;
	}

	/** The top-level row of a private group: its name, unread total and latest conversation. */
	private static ObjectNode groupRow(Store store, GroupState.Group g, List<Chat> chats, Store.User u) {
		Chat latest = chats.get(0);
		int unread = 0;
		for (Chat chat : chats) {
			unread += unseen(chat, u.id).size();
			if (chat.modified > latest.modified)
				latest = chat;
		}
		ObjectNode o = chatItem(store, latest, u, g);
		o.put("Title", g.name);
		o.put("NumMessages", unread);
		o.put("IsMute", 0);
		o.put("Remove", 0);
		return o;
	}

	static JsonNode getChatInfo(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		return chatItem(store, memberChat(store, c, "ChatID", u), u, null);
	}

	/** {ID}: the 1:1 chat of the caller and ToUserID, "" when there is none. */
	static JsonNode getChatByUsers(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Chat chat = directChat(store, u.id, Call.parseLong(c.st("ToUserID"), -1));
		return Json.obj().put("ID", chat == null ? "" : Long.toString(chat.id));
	}

	private static Chat directChat(Store store, long a, long b) {
		for (Chat chat : state(store).chats.values())
			if (chat.groupId == 0 && ((chat.userA == a && chat.userB == b) || (chat.userA == b && chat.userB == a)))
				return chat;
		return null;
	}

	/**
	 * ToUserID: the 1:1 chat with a friend (the existing one if any). GroupID and Title: a new
	 * conversation or thread of a group the caller belongs to.
	 */
	static JsonNode addChat(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		String to = c.st("ToUserID");
		long groupId = c.l("GroupID", 0);
		Chats st = state(store);
		Chat chat;
		if (!to.isEmpty()) {
			Store.User other = store.user(to);
			if (other == null || other.id == u.id)
				throw new ApiError(ApiError.NOT_FOUND, "This user does not exist.");
			chat = directChat(store, u.id, other.id);
			if (chat == null) {
				if (!store.areFriends(u.id, other.id))
					throw new ApiError(ApiError.REFUSED, "You can only chat with your friends.");
				chat = new Chat(store.nextId("chat"), 0, u.id, other.id, u.id, "", System.currentTimeMillis());
				st.chats.put(chat.id, chat);
			}
		} else if (groupId > 0) {
			GroupState.Group g = group(store, groupId);
			if (g == null || !g.members.contains(u.id))
				throw new ApiError(ApiError.NOT_FOUND, "You are not a member of this group.");
			String title = c.st("Title");
			if (title.isEmpty())
				throw new ApiError(ApiError.INVALID, "Write a title.");
			chat = new Chat(store.nextId("chat"), groupId, 0, 0, u.id, title, System.currentTimeMillis());
			st.chats.put(chat.id, chat);
			activity(store, u, 11, g, chat);
		} else {
			throw new ApiError(ApiError.INVALID, "Choose a friend or a group.");
		}
		return Json.obj().put("ID", Long.toString(chat.id));
	}

	/** A timeline entry about a group chat (types 11 and 24), for the group's members. */
	private static Store.Activity activity(Store store, Store.User u, int type, GroupState.Group g, Chat chat) {
		Store.Activity a = store.part(GroupState.class).activity(u, type, g);
		a.fields.put("ChatName", chat.title);
		a.fields.put("RefID", Long.toString(chat.id));
		return a;
	}

	/** /delete_chat (ChatID) and /delete_forum (ForumID). */
	static JsonNode deleteChat(Store store, Call c, String key) throws ApiError {
		Store.User u = c.user();
		Chat chat = memberChat(store, c, key, u);
		if (!canRemove(store, chat, u.id))
			throw new ApiError(ApiError.REFUSED, "You cannot delete this conversation.");
		state(store).chats.remove(chat.id);
		// Its timeline rows (new thread 11, post 24) would open nothing now.
		store.activities.removeIf(a -> (a.type == 11 || a.type == 24) && a.fields.path("RefID").asText().equals(Long.toString(chat.id)));
		return null;
	}

	static JsonNode setChatMute(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Chat chat = memberChat(store, c, "ChatID", u);
		if (c.b("Mute"))
			chat.muted.add(u.id);
		else
			chat.muted.remove(u.id);
		return null;
	}

	/** {num_not_readed}: unread messages over the chats of the WeChat list (not forum threads). */
	static JsonNode notReaded(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		int n = 0;
		for (Chat chat : state(store).chats.values()) {
			if (!isMember(store, chat, u.id))
				continue;
			if (chat.groupId != 0) {
				GroupState.Group g = group(store, chat.groupId);
				if (g == null || g.isPublic)
					continue;
			}
			n += unseen(chat, u.id).size();
		}
		return Json.obj().put("num_not_readed", n);
	}

	// ---------------------------------------------------------------- forum threads

	private static ObjectNode forumItem(Store store, Chat chat, Store.User u) {
		Store.User from = store.user(chat.creatorId);
		ObjectNode o = Json.obj();
		o.put("Title", chat.title);
		o.put("ID", Long.toString(chat.id));
		o.put("Modified", Json.dt(chat.modified));
		o.put("NumNotReadedMessages", unseen(chat, u.id).size());
		o.put("FromUserID", Long.toString(chat.creatorId));
		o.put("FromUserName", from == null ? "" : from.userName);
		o.put("Remove", Json.b(canRemove(store, chat, u.id)));
		o.put("IsMute", Json.b(chat.muted.contains(u.id)));
		return o;
	}

	/** A thread a caller may read: of a public group, or of a group the caller belongs to. */
	private static Chat readableThread(Store store, Call c, String key, Store.User u) throws ApiError {
		Chat chat = chat(store, c.st(key));
		GroupState.Group g = chat == null ? null : group(store, chat.groupId);
		if (g == null || !g.readableBy(u.id))
			throw new ApiError(ApiError.NOT_FOUND, "This thread does not exist.");
		return chat;
	}

	/** ChatID: its posts, oldest first (WeSpot switches left out); the caller has now read them. */
	static JsonNode getChatMessages(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Chat chat = readableThread(store, c, "ChatID", u);
		GroupState.Group g = group(store, chat.groupId);
		ArrayNode out = Json.arr();
		for (Message m : chat.messages) {
			if (m.type == WESPOT)
				continue;
			Store.User from = store.user(m.userId);
			ObjectNode o = out.addObject();
			o.put("ID", Long.toString(m.id));
			o.put("Message", m.text);
			o.put("ChatID", Long.toString(chat.id));
			o.put("Created", Json.dt(m.created));
			o.put("Modified", Json.dt(m.created));
			o.put("FromUserID", Long.toString(m.userId));
			o.put("UserID", Long.toString(m.userId));
			o.put("MessageType", m.type);
			o.put("Picture", m.picture);
			o.put("RefID", m.refId);
			o.put("Username", from == null ? "" : from.userName);
			o.put("UserPicture", from == null ? "" : from.picture);
			routeFields(store, m, o);
			o.put("Remove", Json.b(m.userId == u.id || (g != null && g.adminId == u.id)));
		}
		if (!chat.messages.isEmpty())
			markSeen(chat, u.id, chat.messages.get(chat.messages.size() - 1).id);
		return out;
	}

	/** RouteName, RouteDistance (m), RouteTime (s), RouteCategory of a route message; "" when there is no route. */
	private static void routeFields(Store store, Message m, ObjectNode o) {
		RouteApi.Route r = m.refId.isEmpty() ? null : store.part(RouteApi.Routes.class).route(Call.parseLong(m.refId, -1));
		o.put("RouteName", r != null ? r.name : m.type == ROUTE ? m.text : "");
		o.put("RouteDistance", r == null ? "" : Integer.toString(r.distance));
		o.put("RouteTime", r == null ? "" : Integer.toString(r.time));
		o.put("RouteCategory", r == null ? "" : Integer.toString(r.categoryId));
	}

	/** ChatID, Message, MessageType ("" text, 1 route, 2 picture, 4 both), RefID, Picture: a post by a member. */
	static JsonNode addChatMessage(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Chat chat = chat(store, c.st("ChatID"));
		GroupState.Group g = chat == null ? null : group(store, chat.groupId);
		if (g == null || !g.members.contains(u.id))
			throw new ApiError(ApiError.NOT_FOUND, "Only members of the group can write here.");
		int type = (int) Call.parseLong(c.st("MessageType"), TEXT);
		String text = c.s("Message").trim();
		String refId = type == ROUTE || type == ROUTE_PICTURE ? c.st("RefID") : "";
		if (type != TEXT && type != ROUTE && type != PICTURE && type != ROUTE_PICTURE)
			throw new ApiError(ApiError.INVALID, "Unknown message type.");
		if (text.isEmpty())
			throw new ApiError(ApiError.INVALID, "Write a message.");
		if ((type == ROUTE || type == ROUTE_PICTURE) && Call.parseLong(refId, 0) <= 0)
			throw new ApiError(ApiError.INVALID, "Choose a route.");
		String picture = type == PICTURE || type == ROUTE_PICTURE ? store.savePicture(c.s("Picture"), "") : "";
		if ((type == PICTURE || type == ROUTE_PICTURE) && picture.isEmpty())
			throw new ApiError(ApiError.INVALID, "Choose a picture.");
		addMessage(store, chat, u.id, type, text, refId, picture, false);
		activity(store, u, 24, g, chat).fields.put("Message", text);
		return null;
	}

	/** GroupID, Limit: the threads with the most posts, [{Title, ID}]. */
	static JsonNode mostCommented(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		long groupId = c.l("GroupID", 0);
		GroupState.Group g = group(store, groupId);
		if (g == null || !g.readableBy(u.id))
			throw new ApiError(ApiError.NOT_FOUND, "This group does not exist.");
		List<Chat> rows = new ArrayList<>();
		for (Chat chat : state(store).chats.values())
			if (chat.groupId == groupId)
				rows.add(chat);
		rows.sort((a, b) -> Integer.compare(b.messages.size(), a.messages.size()));
		int limit = c.i("Limit", 0);
		ArrayNode out = Json.arr();
		for (Chat chat : rows) {
			if (limit > 0 && out.size() >= limit)
				break;
			out.addObject().put("Title", chat.title).put("ID", Long.toString(chat.id));
		}
		return out;
	}

	/** ForumID, MessageID: by its author or the group's owner. */
	static JsonNode deletePost(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Chat chat = readableThread(store, c, "ForumID", u);
		GroupState.Group g = group(store, chat.groupId);
		long id = Call.parseLong(c.st("MessageID"), -1);
		for (Message m : chat.messages) {
			if (m.id != id)
				continue;
			if (m.userId != u.id && (g == null || g.adminId != u.id))
				throw new ApiError(ApiError.REFUSED, "You cannot delete this post.");
			chat.messages.remove(m);
			Message last = chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
			chat.modified = last == null ? chat.created : last.created;
			chat.lastMessage = last == null || last.type == WESPOT || last.type == PICTURE ? "" : last.text;
			return null;
		}
		throw new ApiError(ApiError.NOT_FOUND, "This post does not exist.");
	}
}
