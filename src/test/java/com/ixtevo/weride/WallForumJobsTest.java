/*
 * Drives the wall and the forum of one public group through the app's screens. Each test seeds the
 * shared store, either directly (group, wallPost, chat) or over HTTP through api as another
 * rider's phone would, then starts the app as one rider, opens the group from the groups tab with
 * open, and checks both the screen dump and the store. Every direct access to the store locks it
 * first. Posts, threads and routes made through api get their ids from the JSON answer text.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.ChatApi;
import server.GroupState;
import server.Store;

/** Jobs D1-D13: a public group's wall and its forum (WeForum). */
public class WallForumJobsTest extends JobTest {

	// ---------------------------------------------------------------- set-up

	/** A public group of the admin, with the other riders as members. */
	private GroupState.Group group(Store.User admin, Store.User... members) {
		// The group is created and filled under one lock on the store, the same object every other
		// store read in this class locks on.
		synchronized (store) {
			GroupState.Group g = store.part(GroupState.class).addGroup(admin);
			g.name = "Riders";
			g.isPublic = true;
			// Only the riders passed as members are added here; the admin is passed to addGroup
			// alone.
			for (Store.User m : members)
				g.members.add(m.id);
			return g;
		}
	}

	/** One server call as that rider, over HTTP as the app makes it; answers the envelope. */
	private String api(Store.User u, String method, String fields) throws Exception {
		// The method name is the last path segment after /index.php/ on the backend's base URL.
		HttpURLConnection c = (HttpURLConnection) new URL(servers.backend.getBaseUrl() + "/index.php/" + method).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body is always a JSON object that starts with the rider's UserID; fields are raw
			// JSON members added after a comma, so they must already be quoted, and an empty
			// string sends the UserID alone. For example, fields "\"ChatID\":\"5\"" gives
			// {"UserID":"<uid>","ChatID":"5"}.
			out.write(("{\"UserID\":\"" + u.uid() + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}").getBytes(StandardCharsets.UTF_8));
		}
		// Reading the body sends the request; an HTTP error status makes getInputStream throw,
		// which fails the test before the success check.
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The envelope is checked as text for "success":1, with the whole answer as the failure
		// message.
		assertTrue(answer, answer.contains("\"success\":1"));
		return answer;
	}

	private String post(Store.User u, GroupState.Group g, String text) throws Exception {
		// The text goes into the JSON unescaped, so callers pass plain text without quotes or
		// backslashes; MessageType 0 is the text-only type d2 checks for.
		return api(u, "add_wall_message", "\"GroupID\":\"" + g.id + "\",\"Message\":\"" + text + "\",\"MessageType\":\"0\"");
	}

	private long thread(Store.User u, GroupState.Group g, String title) throws Exception {
		String a = api(u, "add_chat", "\"GroupID\":\"" + g.id + "\",\"Title\":\"" + title + "\"");
		// The greedy regex keeps the digits of the last "ID":"…" member, e.g. an answer with
		// "ID":"12" gives 12; if no such member exists, replaceAll returns the whole answer and
		// parseLong throws.
		return Long.parseLong(a.replaceAll(".*\"ID\":\"(\\d+)\".*", "$1"));
	}

	private void forumPost(Store.User u, long chat, String text) throws Exception {
		api(u, "add_chat_message", "\"ChatID\":\"" + chat + "\",\"Message\":\"" + text + "\"");
	}

	private long route(Store.User u, String name) throws Exception {
		// A public route with two points; only its id is used, to check the route attached to a
		// wall post.
		String a = api(u, "add_route", "\"Name\":\"" + name + "\",\"CategoryID\":1,\"Public\":1,\"Distance\":12000,\"Time\":1800,"
				+ "\"Points\":[{\"Lat\":41.38,\"Lon\":2.16},{\"Lat\":41.40,\"Lon\":2.17}]");
		// Same id extraction as in thread.
		return Long.parseLong(a.replaceAll(".*\"ID\":\"(\\d+)\".*", "$1"));
	}

	private String str(int id) {
		// Resolves the string in the running activity, so it can only be used after the app is
		// started; checks then follow the app's own texts.
		return device.activity().getString(id);
	}

	/** Starts as the rider and opens the group's page from My groups. */
	private String open(Store.User u) {
		startAs(u);
		device.run("click tabGroups");
		// The group row is found by its text, so this relies on the name "Riders" that group sets.
		return device.run("click Riders");
	}

	private GroupState.WallPost wallPost(GroupState.Group g, int i) {
		synchronized (store) {
			// Tests read index 0, 1 and 2 in the order the posts were made.
			return g.wall.get(i);
		}
	}

	private ChatApi.Chat chat(long id) {
		synchronized (store) {
			// Returns null once the thread is deleted, which d13 checks.
			return ChatApi.chat(store, Long.toString(id));
		}
	}

	// ---------------------------------------------------------------- the wall

	@Test
	public void d1_readPublicWall() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		post(ana, g, "Sunday ride at nine");
		// The comment is added as the member, against the id of the first wall post.
		api(bob, "add_wall_comment", "\"GroupID\":\"" + g.id + "\",\"MessageID\":\"" + wallPost(g, 0).id + "\",\"Comment\":\"Count me in\"");
		String s = open(bob);
		// The row shows the post and a comment count of one, and the empty-wall view must be
		// absent.
		has(s, "Sunday ride at nine", "#tvComments \"(1)\"");
		assertFalse(s, s.contains("#tvEmptyWall"));
		has(device.run("click btnComments"), "#tvComment1 \"Count me in\"", "#tvComment1User \"bob\"");
	}

	@Test
	public void d2_postOnWallWithRouteOrPhoto() throws Exception {
		Store.User ana = rider("ana");
		GroupState.Group g = group(ana);
		long rid = route(ana, "Coast road");
		String s = open(ana);
		// A new group starts with the empty-wall view.
		has(s, "#tvEmptyWall");
		device.run("click btnMenu");
		// The menu's dialog option is picked by its own string resource.
		s = device.run("dialog " + str(R.string.groupProfileNewPostOptionButtonTitle));
		has(s, "fragment-add-wall-message");
		// Sending with no text raises a warning dialog that must be closed with OK before going
		// on.
		has(device.run("click btnAddMessage"), str(R.string.newPostWarningMsg));
		device.run("dialog OK");
		device.run("click btnShare");
		has(device.run("click btnMasFb"), str(R.string.publicGroupLinkToFacebookPostAlertMsg));
		device.run("dialog OK");
		// A route, then a photo on top of it: refused.
		device.run("click btnAttach");
		device.run("click btnMasRoute");
		device.run("click btnMisRutas");
		// Choosing the route returns to the add-message screen with the attachment shown.
		has(device.run("click Coast road"), "fragment-add-wall-message", "#lAttachment");
		has(device.run("click btnMasSelFoto"), str(R.string.newPostAttachedRouteWarningMsg));
		device.run("dialog OK");
		device.run("type edMensaje Our favourite road");
		has(device.run("click btnAddMessage"), "fragment-group-details", "Our favourite road");
		// Type 1 is a route post, and it must hold the id returned when the route was made.
		assertEquals(1, wallPost(g, 0).type);
		assertEquals(rid, wallPost(g, 0).route.id);
		// A second post with a photo from the gallery.
		device.run("click btnMenu");
		device.run("dialog " + str(R.string.groupProfileNewPostOptionButtonTitle));
		device.run("click btnAttach");
		device.run("click btnMasSelFoto");
		has(device.run("photo"), "#lAttachment");
		device.run("type edMensaje Last Sunday");
		s = device.run("click btnAddMessage");
		// Type 2 is a photo post, with a non-empty picture.
		assertEquals(2, wallPost(g, 1).type);
		assertFalse(wallPost(g, 1).picture.isEmpty());
		// The dump's indentation checks that the image frame sits directly under the post text.
		has(s, "#lvTheWall (2 rows)", "\"Last Sunday\"\n          FrameLayout #lMessageImage");
		// Mistake: the camera is cancelled, so the third post is text only.
		device.run("click btnMenu");
		device.run("dialog " + str(R.string.groupProfileNewPostOptionButtonTitle));
		device.run("click btnAttach");
		device.run("click btnMasCaptura");
		// Answering the camera with RESULT_CANCELED leaves no attachment, so the post is stored as
		// type 0.
		device.answer(Activity.RESULT_CANCELED, null);
		device.run("type edMensaje See you there");
		device.run("click btnAddMessage");
		assertEquals(0, wallPost(g, 2).type);
	}

	@Test
	public void d2_crossPostToTheGroupsTwitter() throws Exception {
		Store.User ana = rider("ana");
		GroupState.Group g = group(ana);
		// The group is linked to Twitter in the store, and the same id and name are passed to the
		// app as system properties.
		synchronized (store) {
			g.twitterId = "7770001";
			g.twitterUserName = "riders";
		}
		System.setProperty("weride.twitter.id", "7770001");
		System.setProperty("weride.twitter.name", "riders");
		try {
			open(ana);
			device.run("click btnMenu");
			// A linked group starts with the share to Twitter on (after the Twitter login).
			device.run("dialog " + str(R.string.groupProfileNewPostOptionButtonTitle));
			device.run("type edMensaje Ride on Sunday");
			String s = device.run("click btnAddMessage");
			// The post is stored even though the share fails.
			assertEquals("Ride on Sunday", wallPost(g, 0).message);
			// The stand-in cannot tweet: the post stays, the failed share is told and the screen closes.
			has(s, str(R.string.postOnTwitterErrorMsg), "fragment-group-details");
		} finally {
			// The properties are cleared in finally so later tests in the same JVM start without a
			// linked account.
			System.clearProperty("weride.twitter.id");
			System.clearProperty("weride.twitter.name");
		}
	}

	@Test
	public void d3_likeAndUnlikePost() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		post(ana, g, "Sunday ride at nine");
		open(bob);
		// Each click toggles the like: the count goes to 1 and the member is added to the likes,
		// then back to 0 and removed.
		has(device.run("click btnLike"), "#tvLike \"(1)\"");
		assertTrue(wallPost(g, 0).likes.contains(bob.id));
		has(device.run("click btnLike"), "#tvLike \"(0)\"");
		assertFalse(wallPost(g, 0).likes.contains(bob.id));
	}

	@Test
	public void d4_commentOnPost() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		post(ana, g, "Sunday ride at nine");
		open(bob);
		String s = device.run("click ivWriteComment");
		has(s, "fragment-add-wall-comment");
		// An empty comment raises the same warning as an empty wall post.
		has(device.run("click btnAddMessage"), str(R.string.newPostWarningMsg));
		device.run("dialog OK");
		device.run("type edMensaje Count me in");
		has(device.run("click btnAddMessage"), "fragment-group-details", "#tvComments \"(1)\"");
		// The new comment is stored as the first comment of the post.
		assertEquals("Count me in", wallPost(g, 0).comments.get(0).text);
	}

	@Test
	public void d5_readAllComments() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		post(ana, g, "Sunday ride at nine");
		// Three comments are added oldest first.
		for (String c : new String[] { "First", "Second", "Third" })
			api(bob, "add_wall_comment", "\"GroupID\":\"" + g.id + "\",\"MessageID\":\"" + wallPost(g, 0).id + "\",\"Comment\":\"" + c + "\"");
		open(bob);
		// The row shows the two newest; the rest are on the comments screen.
		has(device.run("click btnComments"), "#tvComment1 \"Third\"", "#tvComment2 \"Second\"", "#tvReadMoreComments \"Read 1 more comments\"");
		has(device.run("click tvReadMoreComments"), "fragment-wall-messages", "\"Third\"", "\"Second\"", "\"First\"");
	}

	@Test
	public void d6_sharePost() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		post(ana, g, "Sunday ride at nine");
		open(bob);
		device.run("click ivShare");
		// The share option sends a SEND intent whose text holds the post's wallposts/ link.
		String s = device.run("dialog " + str(R.string.facebook));
		has(s, "intent: android.intent.action.SEND", "wallposts/" + wallPost(g, 0).id);
		// The share activity is answered OK, after which the screen shows the shared message.
		assertNull(device.answer(android.app.Activity.RESULT_OK, null));
		has(device.run("screen"), str(R.string.sharedCorrectly));
		device.run("dialog OK");
		device.run("click ivShare");
		has(device.run("dialog " + str(R.string.twitter)), "intent: android.intent.action.SEND", "wallposts/" + wallPost(g, 0).id);
	}

	@Test
	public void d7_deletePost() throws Exception {
		Store.User ana = rider("ana");
		GroupState.Group g = group(ana);
		post(ana, g, "Sunday ride at nine");
		open(ana);
		device.run("longitem lvTheWall 0");
		// The first "delete" picks the option from the row's menu; the second one confirms it in
		// the alert.
		String s = device.run("dialog " + str(R.string.delete));
		has(s, str(R.string.editGroupDeleteWallPostConfirmationAlertMsg));
		s = device.run("dialog " + str(R.string.delete));
		synchronized (store) {
			// The wall list in the store must be empty after the delete.
			assertTrue(g.wall.isEmpty());
		}
		has(s, "#tvEmptyWall");
	}

	// ---------------------------------------------------------------- the forum

	@Test
	public void d8_browseForumThreads() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		thread(ana, g, "Best coffee stops");
		thread(ana, g, "Winter tyres");
		open(bob);
		// Both threads show with their author's name.
		has(device.run("click btnRlWeForum"), "#lvWeForum (2 rows)", "Best coffee stops", "Winter tyres", "by ana");
	}

	@Test
	public void d9_startThread() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		open(bob);
		device.run("click btnMenu");
		// The new-topic option opens the add-forum screen.
		String s = device.run("dialog " + str(R.string.groupProfileNewTopicOptionButtonTitle));
		has(s, "fragment-add-forum");
		// A thread with no title is refused.
		has(device.run("click btnAddMessage"), str(R.string.newTopicNameMissingErrorMessage));
		device.run("dialog OK");
		device.run("type edMensaje Winter tyres");
		s = device.run("click btnAddMessage");
		has(s, str(R.string.newTopicSentMessage));
		synchronized (store) {
			// Only one chat exists in this store, so the first value is the new thread.
			assertEquals("Winter tyres", store.part(ChatApi.Chats.class).chats.values().iterator().next().title);
		}
	}

	@Test
	public void d10_readThread() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		long t = thread(ana, g, "Winter tyres");
		// Two posts by two riders, in this order.
		forumPost(ana, t, "Which ones do you use?");
		forumPost(bob, t, "Road winter ones");
		open(bob);
		device.run("click btnRlWeForum");
		// The first row of the forum list opens the thread.
		has(device.run("item lvWeForum 0"), "fragment-forum-messages", "#tvTitleForum \"Winter tyres\"",
				"Which ones do you use?", "Road winter ones");
	}

	@Test
	public void d11_postPhotoInThread() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		long t = thread(ana, g, "Winter tyres");
		open(bob);
		device.run("click btnRlWeForum");
		device.run("item lvWeForum 0");
		String s = device.run("click btnNewMessage");
		has(s, "fragment-add-forum-message");
		// Mistake: the camera is cancelled, so the post is text only.
		device.run("click btnMasCaptura");
		device.answer(Activity.RESULT_CANCELED, null);
		device.run("type edMensaje Photo later");
		has(device.run("click btnAddMessage"), str(R.string.newTopicSentMessage));
		// The cancelled camera leaves a text message.
		assertEquals(ChatApi.TEXT, chat(t).messages.get(0).type);
		device.run("dialog OK");
		device.run("click btnNewMessage");
		device.run("click btnMasCaptura");
		// The photo is attached but the text is left empty: refused.
		has(device.run("photo"), "#lAttachment");
		// A photo with no text is refused with the same message as a missing title.
		has(device.run("click btnAddMessage"), str(R.string.newTopicNameMissingErrorMessage));
		device.run("dialog OK");
		device.run("type edMensaje My tyres");
		has(device.run("click btnAddMessage"), str(R.string.newTopicSentMessage));
		// The second message of the thread is the photo post.
		ChatApi.Message m = chat(t).messages.get(1);
		assertEquals(ChatApi.PICTURE, m.type);
		assertFalse(m.picture.isEmpty());
		// The OK after sending returns to the thread, where the image frame shows under the text.
		s = device.run("dialog OK");
		has(s, "fragment-forum-messages", "\"My tyres\"\n        FrameLayout #lMessageImage");
	}

	@Test
	public void d12_deleteForumPost() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		long t = thread(ana, g, "Winter tyres");
		forumPost(ana, t, "Which ones do you use?");
		forumPost(bob, t, "Road winter ones");
		open(bob);
		device.run("click btnRlWeForum");
		device.run("item lvWeForum 0");
		// Row 0 is the pull-to-refresh header; ana's post (row 1) is not bob's to delete.
		String s = device.run("longitem listView 1");
		// No dialog opens for another rider's post.
		assertFalse(s, s.contains("-- dialog"));
		// Row 2 is the member's own post, so it offers delete.
		device.run("longitem listView 2");
		s = device.run("dialog " + str(R.string.delete));
		has(s, str(R.string.groupThreadsDeletePostConfirmAlertMessage));
		s = device.run("dialog " + str(R.string.yes));
		has(s, "toast: " + str(R.string.deletedCorrectly));
		assertFalse(s, s.contains("Road winter ones"));
		// Only the first post is left in the thread.
		assertEquals(1, chat(t).messages.size());
	}

	@Test
	public void d13_muteAndDeleteThread() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		GroupState.Group g = group(ana, bob);
		long t = thread(ana, g, "Winter tyres");
		open(ana);
		device.run("click btnRlWeForum");
		// The row's mute icon, after the group header's picture.
		has(device.run("click ivFoto 2"), "#lvWeForum (1 rows)");
		// The click adds the admin to the thread's muted riders.
		assertTrue(chat(t).muted.contains(ana.id));
		device.run("longitem lvWeForum 0");
		String s = device.run("dialog " + str(R.string.delete));
		has(s, str(R.string.groupThreadsDeleteThreadConfirmAlertMessage));
		// After the confirmed delete the list has no rows and the store no longer holds the
		// thread.
		has(device.run("dialog " + str(R.string.delete)), "#lvWeForum (0 rows)");
		assertNull(chat(t));
	}
}
