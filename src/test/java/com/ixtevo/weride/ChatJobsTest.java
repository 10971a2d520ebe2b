/*
 * Drives the chat screens end to end: each test seeds the shared store with riders, a friendship,
 * private groups, chats and messages through the server-side APIs, then starts the app as Ana and
 * works it with device command lines. Checks read both the text screen dump that device.run
 * answers and the chat state left in the store, taken under the store's monitor. The last test
 * also speaks the chat server's line protocol over raw sockets, to play Bo on another phone.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ixtevo.weride.fragments.ChatFragment;

import org.junit.Test;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import server.ChatApi;
import server.GroupState;
import server.RouteApi;
import server.Store;

/** Jobs G1–G9: WeChat, the chats with friends and the conversations of private groups. */
public class ChatJobsTest extends JobTest {

	/**
	 * Ana, the user the device is started as; set with bo by friends(), which each test calls
	 * first.
	 */
	private Store.User me;
	private Store.User bo;

	/** Ana, logged in on the device, and her friend Bo. */
	private void friends() {
		// friends() must run before privateGroup or openChatWithBo, which read me and bo.
		me = rider("ana");
		bo = rider("bo");
		store.addFriends(me.id, bo.id);
	}

	/** A private group of Ana with Bo as a member. */
	private GroupState.Group privateGroup(String name) {
		// The group is built and filled under the store's monitor, so no half-built group is seen
		// by the servers.
		synchronized (store) {
			GroupState.Group g = store.part(GroupState.class).addGroup(me);
			g.name = name;
			g.isPublic = false;
			g.members.add(me.id);
			g.members.add(bo.id);
			return g;
		}
	}

	/** The MENU key, as MainActivity routes it to the screen on top. */
	private String menu() {
		// The key goes straight to the activity, so nothing has settled yet; the "screen" command
		// settles the looper before dumping, so a dialog the key opens is in the answer.
		device.activity().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		return device.run("screen");
	}

	/** Opens the 1:1 chat with Bo from the WeChat list, logged in to the chat server. */
	private String openChatWithBo() {
		device.run("click tabWeChat");
		// Row 0 of the list holds no chat: in g1 two chats give 3 rows, and in g9 the direct chat
		// sits at row 1, so the first chat is row 1.
		String screen = device.run("item listView 1");
		assertTrue(screen, device.fragment("fragment-chat") instanceof ChatFragment);
		return screen;
	}

	/**
	 * Null when the chat has no messages, which g6 uses to prove a cancelled photo sent nothing.
	 */
	private ChatApi.Message lastMessage(ChatApi.Chat chat) {
		synchronized (store) {
			return chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
		}
	}

	@Test
	public void g1_seeMyChats() {
		friends();
		// A 1:1 chat has group id 0, as g2 checks; a group conversation passes 0 as the other user
		// instead.
		ChatApi.Chat direct = ChatApi.addChat(store, bo, me.id, 0, "");
		ChatApi.addMessage(store, direct, bo.id, ChatApi.TEXT, "ride tomorrow?", "", "", false);
		GroupState.Group g = privateGroup("Night riders");
		ChatApi.Chat conv = ChatApi.addChat(store, bo, 0, g.id, "Saturday");
		ChatApi.addMessage(store, conv, bo.id, ChatApi.TEXT, "who comes?", "", "", false);
		ChatApi.addMessage(store, conv, bo.id, ChatApi.TEXT, "leaving at 9", "", "", false);
		startAs(me);

		String screen = device.run("click tabWeChat");
		// Opening the tab fetches the chat list exactly once.
		assertEquals(1, servers.backend.calls("get_chats"));
		// Two chats plus the non-chat row 0 make 3 rows.
		assertTrue(screen, screen.contains("(3 rows)"));
		assertTrue(screen, screen.matches("(?s).*#tvNotReaded \"1\"\\s+TextView #tvName \"bo\"\\s+TextView #tvDetails \"ride tomorrow\\?\".*"));
		// The group's row counts both unread messages of its conversation "Saturday".
		assertTrue(screen, screen.matches("(?s).*#tvNotReaded \"2\"\\s+ImageView #ivPrivate\\s+TextView #tvName \"Night riders\".*"));
		// The tab badge sums the unread counts: 1 from Bo plus 2 from the group gives 3.
		assertTrue(screen, screen.contains("#tvChatsBadge \"3\""));
	}

	@Test
	public void g2_startAChatWithAFriend() {
		friends();
		startAs(me);
		device.run("click tabWeChat");
		String screen = menu();
		assertTrue(screen, screen.contains("Chat with a friend"));
		screen = device.run("dialog Chat with a friend");
		assertTrue(screen, screen.contains("#tvName \"bo\""));
		// Bo is the only friend, so the friend picker holds a single row.
		screen = device.run("item listView 0");
		assertTrue(screen, device.fragment("fragment-chat") instanceof ChatFragment);
		assertTrue(screen, screen.contains("#tvTitle \"bo\""));
		synchronized (store) {
			// The store holds only the chat just created, so the first value is it.
			ChatApi.Chat chat = store.part(ChatApi.Chats.class).chats.values().iterator().next();
			assertEquals(0, chat.groupId);
			assertTrue(ChatApi.isMember(store, chat, me.id) && ChatApi.isMember(store, chat, bo.id));
		}
	}

	@Test
	public void g3_createAGroupConversation() {
		friends();
		GroupState.Group g = privateGroup("Night riders");
		startAs(me);
		device.run("click tabWeChat");
		menu();
		String screen = device.run("dialog Chat with a group");
		assertTrue(screen, screen.contains("\"Night riders\""));
		device.run("item listView 0");
		// Sending with an empty title opens a dialog and creates nothing, as the empty store below
		// checks.
		screen = device.run("click btnSend");
		assertTrue(screen, screen.contains("-- dialog"));
		device.run("dialog OK");
		synchronized (store) {
			assertTrue(store.part(ChatApi.Chats.class).chats.isEmpty());
		}
		device.run("type edTitulo Saturday ride");
		screen = device.run("click btnSend");
		assertTrue(screen, screen.contains("toast: "));
		// A successful create shows a toast and closes the create screen.
		assertNull(device.fragment("fragment-chat-create"));
		synchronized (store) {
			ChatApi.Chat chat = store.part(ChatApi.Chats.class).chats.values().iterator().next();
			assertEquals(g.id, chat.groupId);
			assertEquals("Saturday ride", chat.title);
		}
	}

	@Test
	public void g4_openAPrivateGroupsConversations() {
		friends();
		GroupState.Group g = privateGroup("Night riders");
		ChatApi.addChat(store, bo, 0, g.id, "Saturday");
		ChatApi.addChat(store, bo, 0, g.id, "Spare parts");
		startAs(me);
		device.run("click tabWeChat");
		// With no direct chat, row 1 is the group's row, which opens its conversation list.
		String screen = device.run("item listView 1");
		assertNotNull(screen, device.fragment("fragment-converses"));
		// One fetch for the chat list, one more for the group's conversations.
		assertEquals(2, servers.backend.calls("get_chats"));
		assertTrue(screen, screen.contains("\"Saturday\"") && screen.contains("\"Spare parts\""));
		screen = device.run("click Spare parts");
		assertTrue(screen, device.fragment("fragment-chat") instanceof ChatFragment);
		assertTrue(screen, screen.contains("#tvTitle \"Spare parts\""));
		device.run("back");
		device.run("click btnMenu");
		screen = device.run("dialog See group members");
		assertTrue(screen, screen.contains("\"bo\""));
	}

	@Test
	public void g5_sendATextMessage() throws Exception {
		friends();
		ChatApi.Chat chat = ChatApi.addChat(store, me, bo.id, 0, "");
		startAs(me);
		String screen = openChatWithBo();
		// Send stays disabled while the message field is empty.
		assertTrue(screen, device.run("click btnSend").contains("! 'btnSend' is disabled"));
		device.run("type etMessage hello; there");
		screen = device.run("click btnSend");
		assertTrue(screen, screen.contains("#tvMessage \"hello; there\""));
		// Lets time pass so the sent message reaches the store before it is read.
		device.run("wait 300");
		assertEquals("hello; there", lastMessage(chat).text);

		// Bo writes from another phone: it shows on Ana's open chat.
		try (Socket s = new Socket("127.0.0.1", servers.chat.getPort())) {
			OutputStream os = s.getOutputStream();
			os.write(("1;1;" + bo.uid() + ";" + chat.id + ";\n").getBytes(StandardCharsets.UTF_8));
			// The semicolon in the text goes as "&#59", since ";" separates the fields; Ana's
			// screen shows it decoded as ";".
			os.write("1;3;see you at 9&#59 ok?;\n".getBytes(StandardCharsets.UTF_8));
			os.flush();
			// The wait stays inside the try so the socket is still open while the message is
			// delivered.
			device.run("wait 600");
		}
		screen = device.run("screen");
		assertTrue(screen, screen.contains("#tvMessage \"see you at 9; ok?\""));

		// Back on the list the chat shows the last line; opened again, the history is still there.
		screen = device.run("back");
		// The list row's details show the chat's newest line.
		assertTrue(screen, screen.contains("#tvDetails \"see you at 9; ok?\""));
		screen = device.run("item listView 1");
		assertTrue(screen, screen.contains("\"hello; there\"") && screen.contains("\"see you at 9; ok?\""));
	}

	@Test
	public void g6_sendAPhotoInAChat() {
		friends();
		ChatApi.Chat chat = ChatApi.addChat(store, me, bo.id, 0, "");
		startAs(me);
		openChatWithBo();

		device.run("click btnMas");
		device.run("click btnMasSelFoto");
		// Answers the camera or gallery request with a small JPEG; the app then asks before
		// sending.
		String screen = device.run("photo");
		assertTrue(screen, screen.contains("-- dialog"));
		device.run("dialog Cancel");
		assertNull(lastMessage(chat));

		device.run("click btnMasSelFoto");
		device.run("photo");
		device.run("dialog Send");
		// Gives the upload time to finish before the store is read.
		device.run("wait 500");
		ChatApi.Message m = lastMessage(chat);
		assertNotNull(m);
		assertEquals(ChatApi.PICTURE, m.type);
		// The picture's bytes are stored under the URL the message carries.
		assertTrue(store.pictureOfUrl(m.picture).length > 0);
		screen = device.run("click ivImage");
		assertNotNull(screen, device.fragment("fragment-image"));
	}

	@Test
	public void g7_sendARouteInAChat() {
		friends();
		RouteApi.Route r = RouteApi.addRoute(store, me, "Coast loop", 1, true, 41.38, 2.17, 41.40, 2.20);
		ChatApi.Chat chat = ChatApi.addChat(store, me, bo.id, 0, "");
		startAs(me);
		openChatWithBo();
		device.run("click btnMas");
		device.run("click btnMasRoute");
		String screen = device.run("click btnMisRutas");
		assertTrue(screen, screen.contains("Coast loop"));
		// Row 1 picks "Coast loop"; row 0 of this list is not a route, as in the chat list.
		screen = device.run("item listView 1");
		device.run("wait 300");
		screen = device.run("screen");
		assertTrue(screen, device.fragment("fragment-chat") instanceof ChatFragment);
		assertTrue(screen, screen.contains("Coast loop"));
		ChatApi.Message m = lastMessage(chat);
		assertEquals(ChatApi.ROUTE, m.type);
		// A route message refers to its route by the route's id in decimal.
		assertEquals(Long.toString(r.id), m.refId);
		screen = device.run("click ivImage");
		assertNotNull(screen, device.fragment("fragment-route-details"));
		assertTrue(screen, screen.contains("#tvName \"Coast loop\""));
	}

	@Test
	public void g8_muteAndUnmuteAChat() {
		friends();
		ChatApi.Chat chat = ChatApi.addChat(store, me, bo.id, 0, "");
		startAs(me);
		openChatWithBo();
		device.run("click btnMas");
		device.run("click btnMasMute");
		// The button's selected state follows the mute, and the store's muted set holds Ana's id
		// while muted.
		assertTrue(device.find("btnMasMute").isSelected());
		synchronized (store) {
			assertTrue(chat.muted.contains(me.id));
		}
		device.run("click btnMasMute");
		assertFalse(device.find("btnMasMute").isSelected());
		synchronized (store) {
			assertFalse(chat.muted.contains(me.id));
		}
	}

	@Test
	public void g9_deleteAChat() {
		friends();
		// A group conversation created by Bo, shown as the group's row at position 2.
		ChatApi.Chat conv = ChatApi.addChat(store, bo, 0, privateGroup("Night riders").id, "Saturday");
		ChatApi.Chat chat = ChatApi.addChat(store, me, bo.id, 0, "");
		startAs(me);
		device.run("click tabWeChat");
		// A group's row cannot be removed: no menu.
		String screen = device.run("longitem listView 2");
		assertTrue(screen, screen.contains("\"Night riders\"") && !screen.contains("-- dialog"));
		screen = device.run("longitem listView 1");
		assertTrue(screen, screen.contains("Delete"));
		device.run("dialog Delete");
		// Answering No keeps the chat in the store.
		device.run("dialog No");
		synchronized (store) {
			assertTrue(store.part(ChatApi.Chats.class).chats.containsKey(chat.id));
		}
		device.run("longitem listView 1");
		device.run("dialog Delete");
		screen = device.run("dialog Yes");
		assertTrue(screen, screen.contains("toast: "));
		// Three rows drop to two and Bo's row is gone.
		assertTrue(screen, screen.contains("(2 rows)") && !screen.contains("\"bo\""));
		synchronized (store) {
			assertFalse(store.part(ChatApi.Chats.class).chats.containsKey(chat.id));
			// Deleting the direct chat leaves the group's conversation untouched.
			assertTrue(store.part(ChatApi.Chats.class).chats.containsKey(conv.id));
		}
	}

	/** A chat server connection logged in as that user to that chat. */
	private static Socket login(int port, Store.User u, ChatApi.Chat chat) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write(("1;1;" + u.uid() + ";" + chat.id + ";\n").getBytes(StandardCharsets.UTF_8));
		s.getOutputStream().flush();
		// With a 1.5 s read timeout, readLine answers null when nothing arrives, rather than
		// blocking.
		s.setSoTimeout(1500);
		return s;
	}

	private static String readLine(Socket s) {
		try {
			return new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		} catch (java.io.IOException e) {
			// A timeout lands here too, so null means no line came in time; the test relies on
			// that.
			return null;
		}
	}

	@Test
	public void messageReachesTheOtherMemberOnlyAndIsNotEchoed() throws Exception {
		friends();
		// Cy is not a member of the chat, yet logs in to it.
		Store.User cy = rider("cy");
		ChatApi.Chat chat = ChatApi.addChat(store, me, bo.id, 0, "");
		startAs(me);
		openChatWithBo();
		try (Socket bos = login(servers.chat.getPort(), bo, chat); Socket cys = login(servers.chat.getPort(), cy, chat)) {
			// Lets both logins register before Ana sends.
			device.run("wait 300");
			device.run("type etMessage hi bo");
			device.run("click btnSend");
			device.run("wait 300");
			String line = readLine(bos);
			// Bo gets the message framed with Ana's name before the text.
			assertTrue(line, line != null && line.startsWith("2;3;ana;") && line.endsWith(";hi bo"));
			// Cy, not a member, gets nothing before the timeout.
			assertNull(readLine(cys));
			String screen = device.run("screen");
			// One row: Ana's own message shows once and is not echoed back as a second row.
			assertTrue(screen, screen.contains("ListView #listView (1 rows)"));
		}
	}
}
