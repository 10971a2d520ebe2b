/*
 * Drives friend-related flows through scripted device commands, then checks both the rendered
 * screen text and the server-side Store. Each test puts riders, friendships, favourites and
 * requests straight into the store, then moves through the UI with chained helpers. friendsTab
 * starts the app as me and opens the tab. search and importMenu assume that tab is already
 * showing, and profile runs friendsTab then search. The two rule tests at the end skip the UI and
 * post JSON to the server with call(), checking its "success" flag.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import server.GroupState;
import server.Store;

/** Jobs F1–F11: friends, rider search and profiles, phone contacts, invitations and requests. */
public class FriendJobsTest extends JobTest {

	/**
	 * The rider the app is started as. Each test assigns it before friendsTab or profile, since
	 * both pass it to startAs.
	 */
	private Store.User me;

	/** Starts the app as me and opens the Friends tab (My friends). */
	private String friendsTab() {
		startAs(me);
		return device.run("click tabFriends");
	}

	/** From the Friends tab: searches riders by nickname. */
	private String search(String userName) {
		// The search mode is selected before typing, and the text of the result screen after
		// btnSearch is returned.
		device.run("click rbSearchUsers");
		device.run("type edUserName " + userName);
		return device.run("click btnSearch");
	}

	/** Starts as me and opens the profile of the first rider found by that nickname. */
	private String profile(String userName) {
		friendsTab();
		search(userName);
		// Row 1 is the first rider found. In f1 two friends give "(3 rows)" and row 2 opens the
		// second friend, so row 0 is not a rider.
		return device.run("item listView 1");
	}

	/** From the Friends tab: the import menu (Search riders → Invite friends to WeRide). */
	private String importMenu() {
		device.run("click rbSearchUsers");
		return device.run("click btnInvite");
	}

	/** From the import menu: reads the phone's contacts and matches them (the read ends in a 400 ms delay). */
	private String importContacts() {
		device.run("click btnImport");
		// Waits 600 ms, longer than the 400 ms read, so the match results are on the returned
		// screen.
		return device.run("wait 600");
	}

	/** An app on the device that takes ACTION_SEND text. */
	private static void shareApp(String pkg, String label) {
		// nonLocalizedLabel is the name the chooser shows: f10 checks the "Chat" row and picks
		// "Mail" by this label.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".ShareActivity";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = pkg;
		ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
		// Registered only for an ACTION_SEND text/plain intent. Each call adds one more entry, and
		// f10 registers four and expects "(4 rows)" in the chooser.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
	}

	@Test
	public void f1_seeMyFriends() {
		me = rider("me");
		Store.User ana = rider("ana"), bea = rider("bea"), bob = rider("bob");
		store.addFriends(me.id, ana.id);
		store.addFriends(me.id, bea.id);
		// bob is ana's friend but not mine, so he must not show up in my list.
		store.addFriends(bob.id, ana.id);
		store.setFavorite(me.id, bea.id, true);
		String screen = friendsTab();
		// Two friends give three rows, one more than the riders.
		has(screen, "fragment-my-friends=FriendsFragment", "(3 rows)");
		// The favourite first, with its star; a friend's friend is not mine.
		int b = screen.indexOf("#tvName \"bea\""), a = screen.indexOf("#tvName \"ana\"");
		// b > 0 also proves bea is on screen; a > b puts the favourite above ana.
		assertTrue(screen, b > 0 && a > b);
		// The star's position between the two names ties it to bea's row, not ana's.
		assertTrue(screen, screen.indexOf("#ivEstrelleta") > b && screen.indexOf("#ivEstrelleta") < a);
		hasNot(screen, "\"bob\"");
		// Row 2 is ana's row and opens her profile.
		has(device.run("item listView 2"), "fragment-user-details=UserDetailsFragment", "#tvNick \"ana\"");
	}

	@Test
	public void f2_searchRiders() {
		me = rider("me");
		Store.User bob = rider("bob"), bobby = rider("bobby"), boris = rider("boris");
		bob.cityName = "Sevilla";
		// bob and boris have privacity bit 8, bobby does not. boris is dropped by the city filter,
		// since he is in Madrid.
		bob.privacity = 8;
		bobby.cityName = "Sevilla";
		boris.cityName = "Madrid";
		boris.privacity = 8;
		friendsTab();
		device.run("click rbSearchUsers");
		// "bo" matches all three nicknames, and the lowercase "sevilla" still has to match
		// "Sevilla".
		device.run("type edUserName bo");
		device.run("type edCity sevilla");
		String screen = device.run("click btnSearch");
		// bobby's city is hidden from non-friends, so only bob matches it.
		has(screen, "fragment-users-search-res=FriendsFragment", "(2 rows)", "#tvName \"bob\"");
		hasNot(screen, "\"bobby\"", "\"boris\"");
	}

	@Test
	public void f3_viewARidersProfile() {
		me = rider("me");
		Store.User bob = rider("bob");
		bob.firstName = "Bob Rider";
		bob.bio = "Weekend tours";
		bob.cityName = "Sevilla";
		bob.pilot = true;
		// Bits 8 and 128 are set (value 136) and 256 is not, which the hidden-name check below
		// relies on.
		bob.privacity = 8 | 128;
		// Gives bob the first year of the first model of the store's first make, the single row
		// expected in lvMotos.
		store.addMoto(bob, store.makes.get(0).models.get(0).years.get(0), "", true);
		String screen = profile("bob");
		has(screen, "#tvNick \"bob\"", "#tvDescripcion \"Weekend tours\"", "#tvLocation \"Sevilla\"",
				"#tvPiloto \"Pilot\"", "#lvMotos (1 rows)", "#btnFriendRequest \"Add friend\"");
		// Privacy bit 256 unset: the full name stays hidden.
		hasNot(screen, "Bob Rider", "-- dialog");
	}

	@Test
	public void f4_sendAFriendRequest() {
		me = rider("me");
		Store.User bob = rider("bob");
		profile("bob");
		has(device.run("click btnFriendRequest"), "Do you want to send a friend request?");
		// Mistake: answering No sends nothing.
		has(device.run("dialog No"), "#btnFriendRequest \"Add friend\"");
		assertTrue(store.requests.isEmpty());
		device.run("click btnFriendRequest");
		has(device.run("dialog Yes"), "#btnFriendRequest \"Request pending\" [disabled]");
		synchronized (store) {
			assertEquals(1, store.requests.size());
			Store.Request r = store.requests.get(0);
			// Type 1 is the type f11 shows as "wants to be your friend".
			assertEquals(1, r.type);
			assertEquals(me.id, r.fromUserId);
			assertEquals(bob.id, r.toUserId);
			// relationType(bob, me) is 2 while the request is pending. f8 expects the same value
			// for a requested contact and 0 for an unrequested one.
			assertEquals(2, store.relationType(bob, me));
		}
	}

	@Test
	public void f5_removeAFriend() {
		me = rider("me");
		Store.User ana = rider("ana");
		store.addFriends(me.id, ana.id);
		friendsTab();
		// Opens ana's profile, the only friend, at row 1.
		device.run("item listView 1");
		device.run("click btnMenu");
		has(device.run("dialog Remove friend"), "Do you want to stop being friends with ana?");
		// Mistake: No keeps the friendship.
		device.run("dialog No");
		assertTrue(store.areFriends(me.id, ana.id));
		device.run("click btnMenu");
		device.run("dialog Remove friend");
		String screen = device.run("dialog Yes");
		// Once we are no longer friends, the profile offers Add friend again and the friends
		// button is disabled.
		has(screen, "#btnFriendRequest \"Add friend\"", "#btnAmigos \"1\" [disabled]");
		hasNot(screen, "#btnWeChat", "#btnMenu");
		assertFalse(store.areFriends(me.id, ana.id));
	}

	@Test
	public void f6_markAndUnmarkAFavourite() {
		me = rider("me");
		Store.User ana = rider("ana");
		store.addFriends(me.id, ana.id);
		friendsTab();
		// Ana's profile has no star before she is marked.
		hasNot(device.run("item listView 1"), "#ivEstrelleta");
		device.run("click btnMenu");
		has(device.run("dialog Add to favourites"), "#ivEstrelleta");
		assertTrue(store.isFavorite(me.id, ana.id));
		// The friends list behind was reloaded with the star.
		has(device.run("back"), "fragment-my-friends=FriendsFragment", "#ivEstrelleta");
		device.run("item listView 1");
		device.run("click btnMenu");
		// The same menu entry now reads "Remove from favourites" and takes the star off again.
		hasNot(device.run("dialog Remove from favourites"), "#ivEstrelleta");
		assertFalse(store.isFavorite(me.id, ana.id));
	}

	@Test
	public void f7_seeARidersFriendsAndGroups() {
		me = rider("me");
		Store.User bob = rider("bob"), ana = rider("ana");
		// Bits 1 and 2 (value 3) let the non-friend me open bob's friends and groups. The last
		// test shows that bit 1 alone opens his friends list.
		bob.privacity = 1 | 2;
		store.addFriends(bob.id, ana.id);
		// addGroup makes bob the group's admin, and that group is the "1" on btnGrupos.
		GroupState.Group g = store.part(GroupState.class).addGroup(bob);
		g.name = "Night riders";
		String screen = profile("bob");
		// Mistake: his routes are for friends only, so their button is greyed.
		has(screen, "#btnRutas \"0\" [disabled]", "#btnGrupos \"1\"", "#btnAmigos \"1\"");
		// Tapping a disabled button only reports it and does not navigate.
		has(device.run("click btnRutas"), "'btnRutas' is disabled");
		screen = device.run("click btnAmigos");
		has(screen, "#tvTitle \"Friends of bob\"", "#tvName \"ana\"");
		device.run("back");
		has(device.run("click btnGrupos"), "fragment-groups=GroupsFragment", "Night riders");
	}

	@Test
	public void f8_findPhoneContactsAndSendThemRequests() {
		me = rider("me");
		Store.User ana = rider("ana"), bea = rider("bea"), dora = rider("dora");
		// The stored number has a country prefix and spaces. The contact's bare "600 111 222" must
		// still match it.
		ana.telephone = "+34 600 111 222";
		store.addFriends(me.id, dora.id);
		friendsTab();
		// Contacts are added after the app starts but before the import reads them.
		device.addContact("Ana Garcia", "600 111 222", "");
		device.addContact("Dora", "", "dora@example.com");
		device.addContact("Carl", "", "carl@mail.test");
		device.addContact("Bea M", "", "bea@example.com");
		importMenu();
		// Ana by her phone number, Bea by her mail; Dora is a friend already and Carl not in the app.
		String screen = importContacts();
		has(screen, "fragment-import-contacts=ImportContactsFragment", "#lstContactos (2 rows)", "#tvText \"ana\"", "#tvText \"bea\"");
		// Mistake: send with nobody ticked.
		has(device.run("click btnInvitar"), "Please select at least one user.");
		device.run("dialog OK");
		// Ticks only ana, so bea's relation must stay 0 below.
		device.run("item lstContactos 0");
		screen = device.run("click btnInvitar");
		// After sending, the screen moves to Invite friends, which lists contacts outside the app:
		// Carl, but not the friend Dora.
		has(screen, "toast: Friend requests sent", "#tvTitle \"Invite friends\"", "#tvText \"Carl\"");
		hasNot(screen, "\"Dora\"");
		assertEquals(2, store.relationType(ana, me));
		assertEquals(0, store.relationType(bea, me));
	}

	@Test
	public void f8_noPhoneContacts() {
		me = rider("me");
		friendsTab();
		importMenu();
		String screen = importContacts();
		// With no contacts at all, the import stays on the menu and only shows a toast.
		has(screen, "toast: None of your contacts uses WeRide yet.", "fragment-import-menu=ImportMenuFragment");
		// The search is over: no spinner, and the button can be tapped again.
		hasNot(screen, "-- dialog", "#btnImport \"Find my phone contacts\" [disabled]");
		assertTrue(store.requests.isEmpty());
	}

	@Test
	public void f9_invitePhoneContactsByMail() {
		me = rider("me");
		friendsTab();
		device.addContact("Carl", "", "carl@mail.test");
		// Eva's two comma-separated addresses become two rows, so the list has 3 rows with carl's.
		device.addContact("Eva", "611 222 333", "eva@mail.test,eva@work.test");
		importMenu();
		importContacts();
		String screen = device.run("click See friends who don't use WeRide");
		has(screen, "#tvTitle \"Invite friends\"", "#lstContactos (3 rows)", "\"carl@mail.test\"", "\"eva@mail.test\"");
		// Mistake: invite with nobody ticked.
		has(device.run("click btnInvitar"), "Please select at least one user.");
		device.run("dialog OK");
		device.run("item lstContactos 0");
		// Rows 0 and 2 are carl and eva's second address. The mails below come out in that order,
		// and eva's first address gets none.
		device.run("item lstContactos 2");
		screen = device.run("click btnInvitar");
		has(screen, "toast: Invitations sent", "fragment-import-menu=ImportMenuFragment");
		synchronized (store) {
			assertEquals(2, store.mails.size());
			assertEquals("carl@mail.test", store.mails.get(0).to);
			assertEquals("eva@work.test", store.mails.get(1).to);
			assertEquals("invitation", store.mails.get(1).kind);
			// Each invitation mail records the sender's user id.
			assertEquals(me.id, store.mails.get(1).userId);
		}
	}

	@Test
	public void f10_inviteThroughAnotherAppFacebookOrTwitter() {
		me = rider("me");
		shareApp("com.example.mail", "Mail");
		shareApp("com.facebook.katana", "Facebook");
		shareApp("com.twitter.android", "Twitter");
		shareApp("org.example.chat", "Chat");
		friendsTab();
		importMenu();
		// The chooser titled "Share on" lists all four registered apps.
		has(device.run("click btnInvite"), "\"Share on\"", "(4 rows)", "#optionName \"Chat\"");
		// The mail app gets an intent aimed at its own component, carrying both a SUBJECT and a
		// TEXT.
		has(device.run("dialog Mail"), "intent: android.intent.action.SEND com.example.mail/.ShareActivity",
				"SUBJECT=me invites you to WeRide", "TEXT=me invites you to ride with WeRide");
		device.run("click btnInvite");
		String screen = device.run("dialog Chat");
		has(screen, "intent: android.intent.action.SEND org.example.chat/.ShareActivity", "TEXT=me invites you to ride");
		// The chat app gets the text alone.
		hasNot(screen, "SUBJECT");
		device.run("click btnInvite");
		// Facebook is given a plain typed SEND intent rather than one aimed at its component.
		has(device.run("dialog Facebook"), "intent: android.intent.action.SEND type=text/plain", "me invites you to ride");
		// Returns RESULT_OK with a postId as that share's result. The app then shows the
		// Information/Shared dialog checked next.
		assertNull(device.answer(Activity.RESULT_OK, new Intent().putExtra("postId", "1_2")));
		has(device.output(), "\"Information\"", "\"Shared\"");
		device.run("dialog OK");
		device.run("click btnInvite");
		// Twitter gets its own shorter text.
		has(device.run("dialog Twitter"), "intent: android.intent.action.SEND type=text/plain", "TEXT=Ride with me on WeRide!");
	}

	@Test
	public void f11_acceptOrRejectFriendRequestsAndGroupInvitations() {
		me = rider("me");
		Store.User ana = rider("ana"), bob = rider("bob"), carl = rider("carl");
		// A friend request (type 1) from ana. bob's group invitation below is type 2.
		store.addRequest(1, ana.id, me.id, 0);
		GroupState groups = store.part(GroupState.class);
		GroupState.Group g = groups.addGroup(bob);
		g.name = "Night riders";
		groups.addRequest(2, bob.id, me.id, g);
		// Kept so its status can be checked after the decline.
		Store.Request fromCarl = store.addRequest(1, carl.id, me.id, 0);
		startAs(me);
		device.run("click tabProfile");
		String screen = device.run("click rbSolicitudes");
		// Three requests give "3" unread and four rows, one more than the requests.
		has(screen, "#tvNotReaded \"3\"", "(4 rows)", "\"ana wants to be your friend\"",
				"\"bob invites you to join the group Night riders\"");
		// Accept acts on the top row, ana's request, and the unread count drops to 2.
		screen = device.run("click btnAccept");
		has(screen, "#tvNotReaded \"2\"", "(3 rows)");
		hasNot(screen, "ana wants");
		assertTrue(store.areFriends(me.id, ana.id));
		// The second accept is bob's group invitation, which makes me a member.
		screen = device.run("click btnAccept");
		hasNot(screen, "Night riders");
		synchronized (store) {
			assertTrue(g.isMember(me.id));
		}
		screen = device.run("click btnDecline");
		has(screen, "#tvNoRecordsFound");
		hasNot(screen, "#tvNotReaded", "carl wants");
		assertFalse(store.areFriends(me.id, carl.id));
		// A declined request ends with status 2. The rule test below shows an accepted one ends
		// with 1.
		assertEquals(2, fromCarl.status);
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void aRequestToWhoAskedFirstMakesFriendsAtOnce() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob");
		// bob asked ana first, so ana's request to bob completes it. bob's request gets status 1,
		// and no second request is stored.
		Store.Request asked = store.addRequest(1, bob.id, ana.id, 0);
		has(call("add_relations", "{\"UserID\":\"" + ana.id + "\",\"ToUsersID\":[\"" + bob.id + "\"]}"), "\"success\":1");
		assertTrue(store.areFriends(ana.id, bob.id));
		assertEquals(1, asked.status);
		assertEquals(1, store.requests.size());
		// Asking a friend again is refused.
		has(call("add_relations", "{\"UserID\":\"" + ana.id + "\",\"ToUsersID\":[\"" + bob.id + "\"]}"), "\"success\":0");
	}

	@Test
	public void anotherRidersListsFollowHisPrivacy() throws Exception {
		Store.User ana = rider("ana"), bob = rider("bob"), carl = rider("carl");
		// carl is bob's friend and ana is not. bob keeps his default privacity until the last
		// check.
		store.addFriends(bob.id, carl.id);
		store.part(GroupState.class).addGroup(bob).name = "Night riders";
		String asAna = "{\"UserID\":\"" + ana.id + "\",";
		has(call("get_friends", asAna + "\"UserFriendsID\":\"" + bob.id + "\"}"), "\"success\":0");
		has(call("get_groups", asAna + "\"GroupUserID\":\"" + bob.id + "\"}"), "\"success\":0");
		// Type 4 with RouteUserID asks for another rider's routes.
		has(call("get_routes", asAna + "\"Type\":4,\"RouteUserID\":\"" + bob.id + "\"}"), "\"success\":0");
		// A friend sees them all.
		String asCarl = "{\"UserID\":\"" + carl.id + "\",";
		has(call("get_groups", asCarl + "\"GroupUserID\":\"" + bob.id + "\"}"), "Night riders");
		has(call("get_routes", asCarl + "\"Type\":4,\"RouteUserID\":\"" + bob.id + "\"}"), "\"success\":1");
		// Setting bit 1 alone is enough for the non-friend ana to get bob's friends list.
		bob.privacity = 1;
		has(call("get_friends", asAna + "\"UserFriendsID\":\"" + bob.id + "\"}"), "\"Username\":\"carl\"");
	}
}
