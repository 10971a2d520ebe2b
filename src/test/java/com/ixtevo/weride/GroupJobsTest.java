/*
 * Drives group flows on the device and checks the results in GroupState, FilesApi and the map
 * markers. riders() creates me in country "1", Barcelona, with my friend ana, and every test calls
 * it first. group() then builds groups directly in the state with Barcelona's coordinates and a
 * member list, and open() starts the app and taps one by name. Views built without ids or text are
 * reached through tap() and photoDelete(). Map tests take the GoogleMap from a fragment through
 * map() and move its camera or click marker info windows directly.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import server.ChatApi;
import server.FilesApi;
import server.GroupState;
import server.Store;

/** Jobs C1–C21: groups, from the Groups tab and a group's page. */
public class GroupJobsTest extends JobTest {

	/**
	 * Both are set by riders() and are null until it runs.
	 */
	private Store.User me;
	private Store.User ana;

	/** Me (in Barcelona, Spain) and my friend Ana. */
	private void riders() {
		me = rider("me");
		me.countryId = "1";
		me.cityName = "Barcelona";
		ana = rider("ana");
		store.addFriends(me.id, ana.id);
	}

	private GroupState state() {
		// Every call looks the part up again on the shared store, so there is no cached copy.
		return store.part(GroupState.class);
	}

	/** A road group in Barcelona, Spain, with its admin and members. */
	private GroupState.Group group(Store.User admin, String name, boolean isPublic, Store.User... members) {
		// addGroup makes the given rider the admin and counts them as a member: c6 shows "2"
		// members for ana plus me, and c16 hands admin over from the rider given here.
		GroupState.Group g = state().addGroup(admin);
		g.name = name;
		g.isPublic = isPublic;
		// Public and private fixture groups differ in this category string as well as in isPublic.
		g.publicCategoryId = isPublic ? "0" : "3";
		g.countryId = "1";
		g.cityName = "Barcelona";
		g.cityId = "1001";
		// The same point the tests send as the device location, so map and nearby lookups find the
		// group.
		g.latitude = 41.3874;
		g.longitude = 2.1686;
		for (Store.User m : members)
			g.members.add(m.id);
		return g;
	}

	/** Starts the app as the rider and opens the group from My groups. */
	private String open(Store.User u, String groupName) {
		startAs(u);
		device.run("click tabGroups");
		// Taps the row in My groups whose text is the group's name.
		return device.run("click " + groupName);
	}

	/** On the create screen: Spain, and Barcelona picked on the city map from where the device is. */
	private void placeInBarcelona() {
		// The country comes first, then the city map: a GPS fix, pick the city, and save back to
		// the create form.
		device.run("click btnPais");
		device.run("click Spain");
		device.run("click btnSelect");
		device.run("click btnUbicacion");
		device.run("location 41.3874 2.1686");
		device.run("click btnGps");
		device.run("click btnCiudad");
		device.run("click btnSave");
	}

	/** Taps a view the screen code made without an id or text (the photo strip's buttons). */
	private String tap(View v) {
		// Fails at once if the strip has no view at that index, instead of with a null pointer
		// later.
		assertNotNull(v);
		v.performClick();
		return device.run("screen");
	}

	/** The delete button on photo cell i of the strip (0 is the add button). */
	private View photoDelete(int i) {
		ViewGroup cell = (ViewGroup) ((ViewGroup) device.find("lPhotos")).getChildAt(i);
		// Each cell's first child is a layout whose child 1 is the delete button.
		return ((ViewGroup) cell.getChildAt(0)).getChildAt(1);
	}

	@Test
	public void c1_seeMyGroupsWithSuggestedGroups() {
		riders();
		group(me, "Riders BCN", false, ana);
		group(ana, "Girona Open", true);
		GroupState.Group far = group(ana, "Paris Riders", true);
		// Country "2" keeps the Paris group out of the suggestions for a rider in country "1".
		far.countryId = "2";
		far.cityName = "Paris";
		startAs(me);
		String s = device.run("click tabGroups");
		has(s, "\"Suggested groups\"", "\"Girona Open\"", "#tvMyGroup \"MY GROUP\"", "\"Riders BCN\"");
		hasNot(s, "Paris Riders");
		// Suggestions are listed above my own groups.
		assertTrue(s, s.indexOf("Girona Open") < s.indexOf("Riders BCN"));
		s = device.run("click Riders BCN");
		has(s, "fragment-group-details=GroupDetailsFragment", "#tvTitle \"Riders BCN\"");
		// A tab round trip shows the groups again.
		device.run("back");
		device.run("click tabRoutes");
		// Switching to another tab must leave no group screen open.
		noScreenLeftBehind();
		has(device.run("click tabGroups"), "fragment-groups=GroupsFragment", "\"Riders BCN\"");
	}

	@Test
	public void c2_createAGroup() {
		riders();
		startAs(me);
		device.run("click tabGroups");
		device.run("click rbCreate");
		device.run("type edName Sunday Riders");
		device.run("type edDescripcion Coffee and curves");
		// These two option taps give the categoryId 3 and publicCategoryId "4" checked below.
		device.run("click btnOpMotoclub");
		device.run("click btnTrail");
		device.run("click btnPais");
		device.run("click Spain");
		String s = device.run("click btnSelect");
		has(s, "#tvValuePais \"Spain\"");
		// Mistake: saving before choosing where the group is.
		s = device.run("click btnSave");
		has(s, "-- dialog", "location");
		device.run("dialog OK");
		s = device.run("click btnUbicacion");
		has(s, "fragment-sel-city-map=SelCityMapFragment");
		device.run("location 41.3874 2.1686");
		device.run("click btnGps");
		s = device.run("click btnCiudad");
		has(s, "#btnSave");
		s = device.run("click btnSave");
		has(s, "#btnUbicacion \"Barcelona\"");
		// A cover from the gallery is the cover, not the group's photo.
		device.run("click imgbtnEditCover");
		device.run("dialog Choose a picture");
		device.run("photo");
		s = device.run("click btnSave");
		has(s, "-- dialog", "fragment-groups=GroupsFragment");
		// The only group in the state, since this test creates just one.
		GroupState.Group g = state().groups.values().iterator().next();
		assertFalse(g.backgroundImage.isEmpty());
		assertTrue(g.picture.isEmpty());
		assertEquals("Sunday Riders", g.name);
		assertEquals("Coffee and curves", g.description);
		assertEquals(3, g.categoryId);
		assertEquals("4", g.publicCategoryId);
		assertTrue(g.isPublic);
		assertEquals("Barcelona", g.cityName);
		assertEquals("1", g.countryId);
		assertEquals(me.id, g.adminId);
		// The Create tab opens a new form again.
		device.run("dialog OK");
		has(device.run("click rbCreate"), "fragment-group-create=GroupCreateFragment");
	}

	@Test
	public void c3_linkAPublicGroupToFacebookAndTwitter() {
		riders();
		startAs(me);
		device.run("click tabGroups");
		device.run("click rbCreate");
		device.run("type edName Page Riders");
		try {
			// Mistake: the Facebook login is cancelled, which is silent.
			String s = device.run("click btnFb");
			assertFalse(s, s.contains("-- dialog"));
			// With these properties set, the next login succeeds with those account values. The
			// first tap, before them, is the cancelled one.
			System.setProperty("weride.facebook.id", "5550001");
			System.setProperty("weride.facebook.name", "Mireia");
			System.setProperty("weride.facebook.email", "me@example.com");
			System.setProperty("weride.twitter.id", "7770001");
			System.setProperty("weride.twitter.name", "pageriders");
			s = device.run("click btnFb");
			has(s, "-- dialog", "\"Mireia\"");
			s = device.run("dialog Mireia");
			has(s, "#tvFb \"Mireia\"");
			s = device.run("click btnTw");
			has(s, "#tvTw \"pageriders\"");
			// Tapping again asks before unlinking.
			s = device.run("click btnFb");
			has(s, "-- dialog");
			s = device.run("dialog Cancel");
			has(s, "#tvFb \"Mireia\"");
		} finally {
			// Cleared even when a check fails, so no later test inherits a logged-in account.
			for (String k : new String[] { "weride.facebook.id", "weride.facebook.name", "weride.facebook.email", "weride.twitter.id", "weride.twitter.name" })
				System.clearProperty(k);
		}
		placeInBarcelona();
		device.run("click btnSave");
		GroupState.Group g = state().groups.values().iterator().next();
		assertEquals("Page Riders", g.name);
		assertEquals("5550001", g.facebookId);
		// Linking stores some access token for the page.
		assertFalse(g.facebookAccessToken.isEmpty());
		assertEquals("pageriders", g.twitterUserName);
	}

	@Test
	public void c4_searchGroups() {
		riders();
		group(ana, "Girona Open", true);
		GroupState.Group far = group(ana, "Paris Riders", true);
		// A group in another country is still found when the search filters are empty.
		far.countryId = "2";
		far.cityName = "Paris";
		startAs(me);
		device.run("click tabGroups");
		device.run("click rbSearch");
		// Mistake: nothing filled in finds every group.
		String s = device.run("click btnSearch");
		has(s, "fragment-groups-search-res=GroupsFragment", "\"Girona Open\"", "\"Paris Riders\"");
		device.run("back");
		// The lowercase "paris" must still match "Paris Riders".
		device.run("type edName paris");
		s = device.run("click btnSearch");
		has(s, "\"Paris Riders\"");
		hasNot(s, "Girona Open");
		s = device.run("click Paris Riders");
		// A non-member sees the join button on the group's page.
		has(s, "fragment-group-details=GroupDetailsFragment", "#btnFriendRequest");
	}

	@Test
	public void c6_openAPublicGroupsPageWithItsMostCommentedThreads() {
		riders();
		GroupState.Group g = group(ana, "Girona Open", true, me);
		ChatApi.Chat best = ChatApi.addChat(store, ana, 0, g.id, "Best roads");
		ChatApi.Chat tyres = ChatApi.addChat(store, ana, 0, g.id, "Tyres");
		ChatApi.addChat(store, ana, 0, g.id, "Quiet thread");
		// Three posts in one thread, one in another and none in the third. Only the two threads
		// with posts are listed, and row 0 is the busiest.
		for (int i = 0; i < 3; i++)
			ChatApi.addMessage(store, best, ana.id, 0, "post " + i, "", "", true);
		ChatApi.addMessage(store, tyres, me.id, 0, "which ones?", "", "", true);
		String s = open(me, "Girona Open");
		has(s, "#lPerfilAbierto", "#btnMiembrosAbierto \"2\"", "#lvMasComentados (2 rows)", "\"Best roads\"", "\"Tyres\"", "#lvTheWall");
		hasNot(s, "Quiet thread");
		s = device.run("item lvMasComentados 0");
		// The opened thread shows its last post.
		has(s, "fragment-forum-messages=ForumMessagesFragment", "post 2");
	}

	@Test
	public void c7_joinAPublicGroup() {
		riders();
		GroupState.Group g = group(ana, "Girona Open", true);
		String s = open(me, "Girona Open");
		has(s, "#btnFriendRequest \"Join group\"");
		// Mistake: answering No leaves me outside.
		device.run("click btnFriendRequest");
		s = device.run("dialog No");
		has(s, "#btnFriendRequest");
		assertFalse(g.isMember(me.id));
		device.run("click btnFriendRequest");
		s = device.run("dialog Yes");
		// After joining, the member layout and menu replace the join button.
		has(s, "#lPerfilAbierto", "#btnMenu");
		hasNot(s, "#btnFriendRequest");
		assertTrue(g.isMember(me.id));
	}

	@Test
	public void c8_askToJoinAPrivateGroup() {
		riders();
		GroupState.Group g = group(ana, "Riders BCN", false);
		String s = open(me, "Riders BCN");
		has(s, "#btnFriendRequest", "#btnSendMessage");
		device.run("click btnFriendRequest");
		s = device.run("dialog Yes");
		// For a private group, Yes only sends a request, and the button is then disabled.
		has(s, "#btnFriendRequest", "[disabled]");
		Store.Request r = state().joinRequest(g.id, me.id);
		assertNotNull(r);
		// The join request goes to the admin.
		assertEquals(ana.id, r.toUserId);
		assertFalse(g.isMember(me.id));
	}

	@Test
	public void c9_messageAPrivateGroupsAdministrator() {
		riders();
		GroupState.Group g = group(ana, "Riders BCN", false);
		open(me, "Riders BCN");
		String s = device.run("click btnSendMessage");
		has(s, "fragment-group-message=GroupMessageFragment", "#edMensaje");
		// Mistake: sending nothing.
		s = device.run("click btnSendMessage");
		has(s, "-- dialog", "Error");
		device.run("dialog OK");
		device.run("type edMensaje I ride every Sunday, may I join?");
		s = device.run("click btnSendMessage");
		has(s, "-- dialog");
		Store.Request r = state().joinRequest(g.id, me.id);
		assertNotNull(r);
		// The message text is kept in adminMessages, keyed by the join request's id.
		assertEquals("I ride every Sunday, may I join?", state().adminMessages.get(r.id));
	}

	@Test
	public void c10_inviteFriendsToAGroup() {
		riders();
		Store.User bea = rider("bea");
		store.addFriends(me.id, bea.id);
		GroupState.Group g = group(me, "Riders BCN", false, ana);
		open(me, "Riders BCN");
		String s = device.run("click btnInvitar");
		has(s, "fragment-select-users=SelectUsersFragment", "\"bea\"");
		// ana is already a member, so only bea can be invited.
		hasNot(s, "\"ana\"");
		// Mistake: sending with nobody chosen.
		s = device.run("click btnSave");
		has(s, "-- dialog", "Error");
		device.run("dialog OK");
		device.run("click bea");
		s = device.run("click btnSave");
		has(s, "toast: ", "fragment-group-details=GroupDetailsFragment");
		// Choosing a friend creates a group invitation, not a membership.
		assertNotNull(state().invitation(g.id, bea.id));
	}

	@Test
	public void c11_seeAGroupsMembers() {
		riders();
		group(me, "Riders BCN", false, ana);
		open(me, "Riders BCN");
		String s = device.run("click btnMiembros");
		has(s, "fragment-group-members=FriendsFragment", "\"ana\"", "\"me\"");
		s = device.run("click ana");
		has(s, "ana");
	}

	@Test
	public void c12_seeAGroupsRoutes() throws Exception {
		riders();
		GroupState.Group g = group(me, "Riders BCN", false, ana);
		// Gives ana a route near Montseny. She shares it with the group next through the server
		// API, using her uid().
		server.RouteApi.Route r = server.RouteApi.addRoute(store, ana, "Montseny loop", 1, true, 41.6, 2.3, 41.7, 2.4);
		has(call("share_route", "{\"UserID\":\"" + ana.uid() + "\",\"RouteID\":\"" + r.id + "\",\"GroupID\":\"" + g.id + "\"}"), "\"success\":1");
		String s = open(me, "Riders BCN");
		// The shared route is counted on the group's routes button.
		has(s, "#btnRutas \"1\"");
		s = device.run("click btnRutas");
		has(s, "fragment-routes=RoutesFragment", "\"Montseny loop\"");
	}

	@Test
	public void c5_browseGroupsOnAMap() {
		riders();
		group(ana, "Girona Open", true);
		GroupState.Group far = group(ana, "Paris Riders", true);
		// Moved to Paris, far from the device's fix in Barcelona.
		far.latitude = 48.8566;
		far.longitude = 2.3522;
		startAs(me);
		device.run("click tabGroups");
		device.run("click rbMap");
		String s = device.run("location 41.3874 2.1686");
		hasNot(s, "-- dialog");
		s = device.run("click btnLoadGroups");
		GoogleMap map = map("fragment-groups-map", R.id.map);
		// Only the nearby group is loaded as a marker.
		assertEquals(1, map.getMarkers().size());
		Marker m = map.getMarkers().get(0);
		assertEquals("Girona Open", m.getTitle());
		// Mistake: zooming far out.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.3874, 2.1686), 4, 0, 0)));
		// The wait lets the camera change finish before the zoom warning dialog is read.
		s = device.run("wait 500");
		has(s, "-- dialog", "#android:button2");
		device.run("dialog OK");
		// Zooming back in to 12 before clicking the marker's info window.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.3874, 2.1686), 12, 0, 0)));
		device.run("wait 500");
		map.performInfoWindowClick(map.getMarkers().get(0));
		s = device.run("screen");
		has(s, "fragment-group-details=GroupDetailsFragment", "#tvTitle \"Girona Open\"");
	}

	@Test
	public void c13_editAGroupFoundBySearch() {
		riders();
		GroupState.Group g = group(me, "Girona Open", true);
		startAs(me);
		device.run("click tabGroups");
		device.run("click rbSearch");
		device.run("type edName girona");
		device.run("click btnSearch");
		device.run("click Girona Open");
		device.run("click btnMenu");
		String s = device.run("dialog Edit group");
		has(s, "fragment-group-create=GroupCreateFragment", "#edName \"Girona Open\"", "#btnSave \"Save\"");
		// An extra location keeps the group's country.
		device.run("click btnUbicacionSel");
		device.run("location 41.3874 2.1686");
		device.run("click btnGps");
		device.run("click btnCiudad");
		device.run("click btnSave");
		// Mistake: no name.
		device.run("type edName ");
		s = device.run("click btnSave");
		has(s, "-- dialog", "Please enter a name.");
		device.run("dialog OK");
		device.run("type edName Girona Riders");
		device.run("type edDescripcion Rides every Sunday");
		device.run("type edWeb http://girona.example");
		s = device.run("click btnSave");
		has(s, "The group has been updated.", "fragment-group-details=GroupDetailsFragment");
		assertEquals(1, g.pois.size());
		assertEquals("Girona Riders", g.name);
		assertEquals("Rides every Sunday", g.description);
		assertEquals("http://girona.example", g.web);
		assertEquals("Barcelona", g.cityName);
		assertEquals(41.3874, g.latitude, 1e-4);
		assertEquals(2.1686, g.longitude, 1e-4);
	}

	@Test
	public void c14_changeAPrivateGroupsMemberList() {
		riders();
		Store.User bea = rider("bea");
		store.addFriends(me.id, bea.id);
		GroupState.Group g = group(me, "Riders BCN", false, ana);
		// The admin, ana and 48 more make 50, so ticking bea would be the 51st. Unticking ana
		// first lets bea be invited, which leaves 49 members since an invitation is not a
		// membership.
		for (int i = 0; i < 48; i++)
			g.members.add(rider("zz" + i).id);
		open(me, "Riders BCN");
		device.run("click btnMenu");
		device.run("dialog Edit group");
		String s = device.run("click btnMembers");
		has(s, "fragment-select-users=SelectUsersFragment", "\"ana\"", "\"bea\"");
		// Mistake: a 51st member.
		s = device.run("click bea");
		has(s, "-- dialog", "You have reached the maximum number of users.");
		device.run("dialog OK");
		device.run("click ana");
		device.run("click bea");
		s = device.run("click btnSave");
		has(s, "fragment-group-create=GroupCreateFragment");
		assertFalse(g.isMember(ana.id));
		assertEquals(49, g.members.size());
		assertNotNull(state().invitation(g.id, bea.id));
		// Only unticking a member is sent too.
		device.run("click btnMembers");
		device.run("click bea");
		has(device.run("click btnSave"), "fragment-group-create=GroupCreateFragment");
		// Unticking bea on the second pass removes her invitation.
		assertNull(state().invitation(g.id, bea.id));
	}

	@Test
	public void c15_leaveAGroup() {
		riders();
		GroupState.Group g = group(ana, "Riders BCN", false, me);
		open(me, "Riders BCN");
		device.run("click btnMenu");
		String s = device.run("dialog Leave group");
		// A plain member is asked Yes or No before leaving.
		has(s, "-- dialog", "#android:button1 \"Yes\"");
		// Mistake: thinking better of it.
		device.run("dialog No");
		assertTrue(g.isMember(me.id));
		device.run("click btnMenu");
		device.run("dialog Leave group");
		s = device.run("dialog Yes");
		has(s, "fragment-groups=GroupsFragment");
		// No group is marked as mine after leaving.
		hasNot(s, "#tvMyGroup");
		assertFalse(g.isMember(me.id));
	}

	@Test
	public void c16_handOverAdminBeforeLeaving() {
		riders();
		GroupState.Group g = group(me, "Riders BCN", false, ana);
		open(me, "Riders BCN");
		device.run("click btnMenu");
		String s = device.run("dialog Leave group");
		// An admin with other members gets Continue instead, which leads to picking a new admin.
		has(s, "#android:button1 \"Continue\"");
		s = device.run("dialog Continue");
		has(s, "fragment-group-change-admin=ChangeGroupAdminFragment", "\"ana\"");
		// The leaving admin is not offered as their own successor.
		hasNot(s, "\"me\"");
		device.run("click ana");
		s = device.run("dialog Yes");
		// After handing over and leaving, both the change-admin screen and the group's page are
		// closed.
		hasNot(s, "ChangeGroupAdminFragment", "GroupDetailsFragment");
		assertEquals(ana.id, g.adminId);
		assertFalse(g.isMember(me.id));
	}

	@Test
	public void c16_handOverAdminAnsweredWhileAway() {
		riders();
		GroupState.Group g = group(me, "Riders BCN", false, ana);
		open(me, "Riders BCN");
		device.run("click btnMenu");
		device.run("dialog Leave group");
		device.run("dialog Continue");
		device.run("click ana");
		// The home key before the answer comes: the screens close when the user is back.
		device.dialog("Yes");
		device.run("home");
		// The screen is checked after returning to the app. adminId shows the answer reached the
		// server while the app was away.
		String s = device.run("return");
		hasNot(s, "ChangeGroupAdminFragment", "GroupDetailsFragment");
		assertEquals(ana.id, g.adminId);
	}

	@Test
	public void c17_deleteAGroupFromMyGroups() {
		riders();
		GroupState.Group g = group(me, "Solo Rides", false);
		startAs(me);
		String s = device.run("click tabGroups");
		// With the suggestions section on screen, my group's row sits at index 4; otherwise it is
		// at index 1.
		int row = s.contains("Suggested groups") ? 4 : 1;
		// A long press on the row opens the group's menu.
		s = device.run("longitem listView " + row);
		has(s, "-- dialog", "\"Delete group\"");
		device.run("dialog Delete group");
		// Mistake: No keeps it.
		device.run("dialog No");
		assertTrue(state().groups.containsKey(g.id));
		device.run("longitem listView " + row);
		device.run("dialog Delete group");
		s = device.run("dialog Yes");
		hasNot(s, "Solo Rides");
		assertFalse(state().groups.containsKey(g.id));
	}

	@Test
	public void c18_viewAPublicGroupsInfoAndItsLocationsMap() {
		riders();
		GroupState.Group g = group(ana, "Girona Open", true, me);
		g.description = "Open to all";
		g.web = "http://girona.example";
		g.telephone = "+34 600 000 000";
		String s = open(me, "Girona Open");
		s = device.run("click btnInfo");
		// The phone number is shown with a "Tel. " prefix.
		has(s, "fragment-group-info=GroupInfoFragment", "\"Open to all\"", "\"http://girona.example\"", "\"Tel. +34 600 000 000\"");
		s = device.run("click btnViewMap");
		has(s, "fragment-group-info-map=GroupInfoMapsFragment");
		GoogleMap map = map("fragment-group-info-map", R.id.map);
		// The group's single location is one marker, and its info window leads back to the group's
		// page.
		assertEquals(1, map.getMarkers().size());
		map.performInfoWindowClick(map.getMarkers().get(0));
		s = device.run("screen");
		has(s, "fragment-group-details=GroupDetailsFragment", "#tvTitle \"Girona Open\"");
	}

	@Test
	public void c19_addAPhotoToAPrivateGroup() {
		riders();
		GroupState.Group g = group(ana, "Riders BCN", false, me);
		open(me, "Riders BCN");
		View add = ((ViewGroup) device.find("lPhotos")).getChildAt(0);
		// Mistake: no storage for the camera's picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(add);
		String s = device.run("dialog Take a photo");
		has(s, "-- dialog", "External storage is needed for this.");
		device.run("dialog OK");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(add);
		s = device.run("dialog Take a photo");
		// With storage mounted, Take a photo fires the camera intent.
		has(s, "intent: android.media.action.IMAGE_CAPTURE");
		device.run("photo");
		tap(add);
		s = device.run("dialog Choose a photo from the library");
		has(s, "intent: android.intent.action.CHOOSER");
		device.run("photo");
		// Both the camera photo and the library photo are stored for the group under "1". The
		// second one belongs to me.
		List<FilesApi.FileEntry> files = store.part(FilesApi.Files.class).of(g.id, "1");
		assertEquals(2, files.size());
		assertEquals(me.id, files.get(1).userId);
		// The add button plus the two photos.
		assertEquals(3, ((ViewGroup) device.find("lPhotos")).getChildCount());
	}

	@Test
	public void c20_deleteAGroupPhoto() {
		riders();
		GroupState.Group g = group(me, "Girona Open", true, ana);
		// A photo added by ana under "32", which the admin me deletes from the info screen.
		FilesApi.FileEntry f = FilesApi.add(store, ana, "32", g.id, store.baseUrl + "/pictures/1.jpg");
		open(me, "Girona Open");
		String s = device.run("click btnInfo");
		s = tap(photoDelete(1));
		has(s, "-- dialog", "#android:button1 \"Yes\"");
		// Mistake: No keeps it.
		device.run("dialog No");
		assertEquals(1, store.part(FilesApi.Files.class).of(g.id, "32").size());
		tap(photoDelete(1));
		device.run("dialog Yes");
		assertEquals(0, store.part(FilesApi.Files.class).of(g.id, "32").size());
		// The cell of the deleted photo is hidden rather than removed from the strip.
		assertEquals(View.GONE, ((ViewGroup) device.find("lPhotos")).getChildAt(1).getVisibility());
	}

	@Test
	public void c21_muteAndUnmuteAPublicGroup() {
		riders();
		GroupState.Group g = group(ana, "Girona Open", true, me);
		open(me, "Girona Open");
		device.run("click btnMenu");
		String s = device.run("dialog Mute notifications");
		has(s, "Mute for 8 hours", "Mute for 1 week", "Mute for 1 day");
		device.run("dialog Mute for 1 day");
		// mutedUntil maps a user id to an end time in epoch ms. One day is 86,400,000 ms, and the
		// 23-hour lower bound leaves room for the time the steps take.
		long left = g.mutedUntil.get(me.id) - System.currentTimeMillis();
		assertTrue(left > 23 * 3600_000L && left <= 24 * 3600_000L);
		has(device.run("click btnMenu"), "Unmute notifications");
		device.run("dialog Unmute notifications");
		// After unmuting, the group is not muted at the current time.
		assertFalse(g.isMuted(me.id, System.currentTimeMillis()));
	}
}
