/*
 * Covers WeSpot (live positions shared in a group), push notifications and device registration,
 * and buying a subscription. riders seeds two friends and a private group with both as members;
 * call plays the other rider's phone over HTTP; the other helpers read WeSpot state from the store
 * under its lock and find map markers by title. Whether the position is being shared is read from
 * LocationService.isStarted. Each test starts with no last known location and ends with the
 * billing store set back to unpaid.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.android.vending.billing.StorePaidForTests;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixtevo.weride.fragments.ChatFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.ChatApi;
import server.GroupState;
import server.Store;
import server.WeSpotApi;

/** Jobs E1–E4 (WeSpot), I1–I2 (push and background) and H12 (buy a subscription). */
public class WeSpotPushJobsTest extends JobTest {

	/**
	 * Set by riders; null in tests that do not call it.
	 */
	private Store.User me;
	private Store.User bo;
	private GroupState.Group group;

	/** Ana on the device, her friend Bo, and their private group "Night riders". */
	private void riders() {
		me = rider("ana");
		bo = rider("bo");
		store.addFriends(me.id, bo.id);
		synchronized (store) {
			group = store.part(GroupState.class).addGroup(me);
			group.name = "Night riders";
			group.isPublic = false;
			// Both riders are added as members, the creator included.
			group.members.add(me.id);
			group.members.add(bo.id);
		}
	}

	@Before
	public void noFixYet() {
		// Clears the last known position so each test starts without one; e3 checks that it is set
		// again from the device.
		Globals.setLastUserLocation(null);
	}

	@After
	public void unpaid() {
		// Resets the paid flag h12 sets, so a paid store does not carry into later tests.
		StorePaidForTests.set(false);
	}

	/** A call to the backend as another rider's phone makes it. */
	private void call(Store.User u, String method, String json) throws Exception {
		// Unlike the wall tests, this goes under /service/API_v2.0/index.php/ and sends a JSON
		// content type.
		HttpURLConnection c = (HttpURLConnection) new URL(servers.backend.getBaseUrl() + "/service/API_v2.0/index.php/" + method).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		// A comma always follows UserID, so json must be non-empty; e.g. "\"Active\":1" gives
		// {"UserID":"<uid>","Active":1}.
		c.getOutputStream().write(("{\"UserID\":\"" + u.uid() + "\"," + json + "}").getBytes(StandardCharsets.UTF_8));
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(answer, answer.contains("\"success\":1"));
	}

	private boolean active(Store.User u) {
		synchronized (store) {
			// Whether the rider's WeSpot is on for this group, as the server sees it.
			return WeSpotApi.isActive(store, u.id, group.id);
		}
	}

	private WeSpotApi.Position position(Store.User u) {
		synchronized (store) {
			// The rider's last reported position, or null if none was sent.
			return store.part(WeSpotApi.WeSpots.class).positions.get(u.id);
		}
	}

	private GoogleMap weSpotMap() {
		// The map is the child fragment R.id.map of the WeSpot screen, so this only works while
		// that screen is shown.
		return ((SupportMapFragment) device.fragment("fragment-group-wespot").getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private Marker marker(String title) {
		// Linear search by title; null when no marker has it, which is how the tests prove a rider
		// is hidden.
		for (Marker m : weSpotMap().getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		return null;
	}

	/** Opens the group's conversation "Saturday" from WeChat. */
	private String openGroupChat() {
		device.run("click tabWeChat");
		// The conversation is reached through row 1 of the WeChat list and then by its title.
		device.run("item listView 1");
		String s = device.run("click Saturday");
		assertTrue(s, device.fragment("fragment-chat") instanceof ChatFragment);
		return s;
	}

	@Test
	public void e1_turnWeSpotOnAndOffForAPrivateGroupAndSeeMembers() throws Exception {
		riders();
		// The other rider turns WeSpot on and reports a position before the app starts.
		call(bo, "update_wespot", "\"GroupID\":\"" + group.id + "\",\"Active\":1");
		call(bo, "update_wespot_location", "\"Latitude\":41.40,\"Longitude\":2.15");
		startAs(me);
		// Nothing is shared before the map is opened.
		assertFalse(LocationService.isStarted());
		device.run("click tabGroups");
		device.run("click Night riders");

		// Mistake: GPS off. Opening the map starts the location service and offers the settings.
		LocationManager lm = (LocationManager) device.activity().getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off before the map is opened.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		String s = device.run("click btnWeSpot");
		has(s, "fragment-group-wespot=GroupWeSpotFragment", "WeSpot needs location services", "#tvNote", "#btnWeSpotOff");
		// Opening the map starts the location service even with GPS off.
		assertTrue(LocationService.isStarted());
		has(device.run("dialog Yes"), "intent: android.settings.LOCATION_SOURCE_SETTINGS");
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// While this rider's WeSpot is off, the other rider's marker is not shown.
		assertNull(marker("bo"));

		// btnWeSpotOff is the switch shown while off; clicking it turns WeSpot on and the switch
		// becomes btnWeSpotOn.
		s = device.run("click btnWeSpotOff");
		assertTrue(active(me));
		has(s, "#btnWeSpotOn");
		assertFalse(s, s.contains("#tvNote"));
		Marker m = marker("bo");
		assertNotNull(weSpotMap().getMarkers().toString(), m);
		// Marker coordinates are compared with a 1e-6 tolerance.
		assertEquals(41.40, m.getPosition().latitude, 1e-6);
		assertEquals(2.15, m.getPosition().longitude, 1e-6);

		// Bo rides on: the map follows on its 10 s reload.
		call(bo, "update_wespot_location", "\"Latitude\":41.45,\"Longitude\":2.20");
		// 10500 ms is half a second past the map's 10 s reload, and the next screen command
		// renders it.
		device.run("wait 10500");
		device.run("screen");
		assertEquals(41.45, marker("bo").getPosition().latitude, 1e-6);

		s = device.run("click btnWeSpotOn");
		assertFalse(active(me));
		has(s, "#btnWeSpotOff", "#tvNote");
		// Turning WeSpot off hides the other rider again.
		assertNull(marker("bo"));
		// No WeSpot of mine is on: leaving the map stops sharing my position.
		device.run("back");
		assertFalse(LocationService.isStarted());
	}

	@Test
	public void e2_turnWeSpotOnAndOffFromAGroupChat() throws Exception {
		riders();
		ChatApi.addChat(store, bo, 0, group.id, "Saturday");
		startAs(me);

		// Mistake: the chat server cannot be reached, so "+" stays disabled.
		String host = System.getProperty("weride.chat.host");
		// A server socket is opened on a free port and closed, so nothing listens on that port
		// when the chat host points to it.
		int closed;
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		System.setProperty("weride.chat.host", "127.0.0.1:" + closed);
		openGroupChat();
		has(device.run("click btnMas"), "! 'btnMas' is disabled");
		// The real chat host is put back, then the app gets 300 ms before "+" is tried again.
		System.setProperty("weride.chat.host", host);
		device.run("wait 300");

		device.run("click btnMas");
		String s = device.run("click btnMasWeSpot");
		has(s, "#btnWeSpotOff", "#btnWeSpotMap");
		device.run("click btnWeSpotOff");
		// The switch needs 500 ms before the store and the service reflect it.
		device.run("wait 500");
		assertTrue(active(me));
		assertTrue(LocationService.isStarted());
		// The chat shows the switch-on message.
		has(device.run("screen"), "#btnWeSpotOn", "\"WeSpot switched on\"");

		s = device.run("click btnWeSpotMap");
		has(s, "fragment-group-wespot=GroupWeSpotFragment", "#btnWeSpotOn");
		device.run("back");
		device.run("click btnWeSpotOn");
		device.run("wait 500");
		assertFalse(active(me));
		has(device.run("screen"), "#btnWeSpotOff", "\"WeSpot switched off\"");
		// With no WeSpot on, the service stops.
		assertFalse(LocationService.isStarted());
	}

	@Test
	public void e3_shareMyPositionWhileAnyWeSpotIsActive() {
		riders();
		synchronized (store) {
			// WeSpot is set on in the store before start, so the service starts as soon as the
			// rider logs in.
			WeSpotApi.setActive(store, me.id, group.id, true);
		}
		startAs(me);
		assertTrue(LocationService.isStarted());
		// One device location reaches both the server position and the app's last known location.
		device.run("location 41.39 2.16");
		WeSpotApi.Position p = position(me);
		assertNotNull(p);
		assertEquals(41.39, p.latitude, 1e-6);
		assertEquals(2.16, p.longitude, 1e-6);
		assertEquals(41.39, Globals.getLastUserLocation().getLatitude(), 1e-6);
		// Mistake: GPS is switched off; the network's fixes are shared instead. The device's
		// location command would also send a GPS fix, so only a network fix is sent here.
		LocationManager lm = (LocationManager) device.activity().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.run("wait 11000");
		// A network location with the current wall time, elapsed time and 30 m accuracy, delivered
		// only through the network provider.
		android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(41.50);
		fix.setLongitude(2.30);
		fix.setAccuracy(30f);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		device.run("wait 500");
		// The server now holds the network position.
		assertEquals(41.50, position(me).latitude, 1e-6);
	}

	@Test
	public void e4_openAGroupsWeSpotFromChatHistory() {
		riders();
		ChatApi.Chat chat = ChatApi.addChat(store, bo, 0, group.id, "Saturday");
		synchronized (store) {
			WeSpotApi.setActive(store, bo.id, group.id, true);
			// A WESPOT-type message from the other rider, with no text, picture or extra.
			ChatApi.addMessage(store, chat, bo.id, ChatApi.WESPOT, "", "", "", true);
		}
		startAs(me);
		openGroupChat();
		// The wait lets the chat load; the history then shows the switch-on line and a map button.
		String s = device.run("wait 300");
		has(s, "\"bo switched WeSpot on\"", "#btnMap");
		s = device.run("click btnMap");
		// The map opens with this rider's own WeSpot still off.
		has(s, "fragment-group-wespot=GroupWeSpotFragment", "#btnWeSpotOff", "#tvNote");
	}

	@Test
	public void i1_getPushNotificationsAndOpenThem() {
		riders();
		// A one-to-one chat: group 0 and the device's rider as the other party.
		ChatApi.Chat chat = ChatApi.addChat(store, bo, me.id, 0, "");
		// Logged in on this device just now (the main screen is the one login made).
		startNew();
		// The login goes through the intro screens; btnAhoraNo closes the prompt shown after
		// login.
		device.run("click btnLogin");
		device.run("type edUserName ana@example.com");
		device.run("type edPassword secret1");
		device.run("click btnLogin");
		device.run("click btnAhoraNo");

		// A chat message: notification, the WeChat badge, and opened, the chat.
		ChatApi.addMessage(store, chat, bo.id, ChatApi.TEXT, "ride at 9?", "", "", false);
		// The push carries type 405, the message text and the chat id.
		String s = device.run("push t 405 msg \"bo: ride at 9?\" cid " + chat.id);
		has(s, "notification: WeRide: bo: ride at 9?", "#tvChatsBadge \"1\"");
		s = device.run("notification");
		// Opening the notification opens the chat titled with the sender.
		assertTrue(s, device.fragment("fragment-chat") instanceof ChatFragment);
		has(s, "#tvTitle \"bo\"");

		// A friend request: notification, the profile badge, and opened, my requests.
		device.run("back");
		// The request is stored before the push, so the requests screen can list it.
		store.addRequest(1, bo.id, me.id, 0);
		// The push carries type 301 and the sender's name.
		s = device.run("push t 301 sun bo");
		has(s, "notification: WeRide: bo wants to be your friend", "#tvRequestsBadge \"1\"");
		s = device.run("notification");
		has(s, "fragment-main-profile=MainProfileFragment", "fragment-requests=RequestsFragment", "\"bo wants to be your friend\"");
	}

	@Test
	public void i1_mistake_aPushOpenedWithNoUserOpensNothing() {
		startNew();
		// With no logged-in user, opening a route-share push shows the intro and no route.
		String s = device.run("push t 201 sun bo rn \"Coast loop\" rid 7");
		has(s, "notification: WeRide: bo shared the route Coast loop");
		s = device.run("notification");
		has(s, "fragment-intro=IntroFragment");
		assertNull(device.fragment("fragment-route-details"));
	}

	@Test
	public void i2_registerTheDeviceForPush() {
		riders();
		startAs(me);
		// The registration id kept in the GCM preferences must be set, match the app's token and
		// reach the server.
		String id = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
		assertFalse(id.isEmpty());
		assertEquals(id, Globals.getDeviceToken());
		synchronized (store) {
			assertEquals(id, me.deviceToken);
		}
	}

	@Test
	public void h12_buyASubscription() {
		riders();
		startAs(me);
		device.run("click tabProfile");
		device.run("click rbConfig");
		String s = device.run("click btnAjustesSubscriptions");
		// The list shows both products and a price, and no subscription date yet.
		has(s, "\"Subscriptions\"", "\"3 months subscription\"", "\"1 year subscription\"", "\"9,99 €\"");
		assertFalse(s, s.contains("Subscribed until"));

		// The store answers unpaid: its answer shows, nothing reaches the server.
		s = device.run("item SubscriptionsListView 2");
		has(s, "-- dialog", "The store did not complete the purchase: item unavailable (response 4)");
		device.run("dialog OK");
		// No subscription call reaches the server.
		assertTrue(store.subscriptionCalls.isEmpty());
		assertFalse(UserManagerWeRide.getInstance().isUserSuscribed());

		// Set to paid by the test: the store's purchase screen answers paid, the pending
		// transaction reaches the server, and the server's answer leaves the user unsubscribed.
		StorePaidForTests.set(true);
		device.run("item SubscriptionsListView 3");
		// The last IntentSender request is the purchase screen; its saved intent is fed back as
		// the result with the same request code.
		ShadowActivity.IntentSenderRequest req = shadowOf(device.activity()).getLastIntentSenderRequest();
		assertNotNull(req);
		Intent answer = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
		device.activity().onActivityResult(req.requestCode, Activity.RESULT_OK, answer);
		device.run("wait 300");
		s = device.run("screen");
		// The first server call records the pending purchase for this rider.
		assertEquals("insert_pending_subscription", store.subscriptionCalls.get(0).get("method").asText());
		assertEquals(me.uid(), store.subscriptionCalls.get(0).get("UserID").asText());
		// The server's answer still leaves the rider unsubscribed.
		assertFalse(UserManagerWeRide.getInstance().isUserSuscribed());
		assertFalse(s, s.contains("Subscribed until"));
	}
}
