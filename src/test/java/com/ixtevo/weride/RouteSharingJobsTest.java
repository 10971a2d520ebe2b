/*
 * Drives the app end to end on a simulated device for the route jobs: photos, editing, deletion,
 * publishing, sharing, map view, navigation, export and deep links. Each test seeds the shared
 * store directly, with riders, routes created through the server's add_route handler, and photos
 * added through FilesApi.add. It then starts the app as a user and reaches the route's details
 * through openMine or openPublic. From there it sends text commands to the inherited device and
 * checks both the screen text the device returns and the store's state. Tests that start the app a
 * second time call device.finish() first, and startLinked replaces device with a freshly started
 * one.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.ixtevo.weride.activities.MainActivity;
import com.ixtevo.weride.fragments.InappBillingFragment;
import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.fragments.RouteMapFragment;
import com.ixtevo.weride.obj.WRImage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Api;
import server.Call;
import server.FilesApi;
import server.GroupState;
import server.RouteApi;
import server.Store;

/** Jobs B13–B25: route photos, edit, delete, publish, sharing, map, navigate, export, deep link. */
public class RouteSharingJobsTest extends JobTest {

	// ---------------------------------------------------------------- set-up

	/** A road route of owner stored through the server's /add_route, from Barcelona north-east. */
	private RouteApi.Route route(Store.User owner, String name, boolean isPublic) throws Exception {
		// A fresh map gets the route handlers registered on each call, so the route is created by
		// the same add_route code the app's requests reach rather than by writing the store by
		// hand.
		Map<String, Api> apis = new HashMap<>();
		RouteApi.register(apis);
		ObjectNode b = JsonNodeFactory.instance.objectNode();
		// Public is sent as 1 or 0 from the flag, and CategoryID starts at 1; b15 later expects it
		// to become 3 after an edit.
		b.put("UserID", owner.uid()).put("Name", name).put("CategoryID", 1).put("Public", isPublic ? 1 : 0)
				.put("Distance", 12000).put("Time", 900).put("Description", "Along the coast");
		ArrayNode pts = b.putArray("Points");
		// Three points, with types 1, 2 and 4; b22 checks that all three are drawn on the map, and
		// b24 looks for the middle one's 41.42 and 2.21 in the exported file.
		pts.addObject().put("Lat", 41.39).put("Lon", 2.17).put("Type", 1);
		pts.addObject().put("Lat", 41.42).put("Lon", 2.21).put("Type", 2);
		pts.addObject().put("Lat", 41.45).put("Lon", 2.25).put("Type", 4);
		String id;
		// The handler call runs while holding the store's monitor, so it does not interleave with
		// other code that synchronizes on store.
		synchronized (store) {
			// The reply carries the new ID as text, and it is parsed back to a long to fetch the
			// stored Route; tests read that object's fields (name, isPublic, categoryId) directly
			// to see changes made through the app.
			id = apis.get("add_route").call(store, new Call(store, "add_route", b)).get("ID").asText();
		}
		return store.part(RouteApi.Routes.class).route(Long.parseLong(id));
	}

	/** Starts the app as me and opens my route's details from "My routes". */
	private String openMine(Store.User me, RouteApi.Route r) {
		startAs(me);
		device.run("click btnMisRutas");
		// The route's name is the list item clicked, so routes in one test need distinct names
		// when both are listed.
		return device.run("click " + r.name);
	}

	/** Starts the app as me and opens someone's public route's details from the search. */
	private String openPublic(Store.User me, RouteApi.Route r) {
		startAs(me);
		device.run("click btnSearch");
		device.run("click btnSearch");
		return device.run("click " + r.name);
	}

	private String menu(String option) {
		// Opens the details' menu button and picks the option by its label in the dialog that
		// appears, returning the resulting screen text.
		device.run("click btnMenu");
		return device.run("dialog " + option);
	}

	private RouteDetailsFragment details() {
		// Tests assert this is null once the details screen has gone, as after a route is deleted.
		return (RouteDetailsFragment) device.fragment("fragment-route-details");
	}

	/** The route photo's delete button, or the details' add-photo button (the strip's first). */
	private Button stripButton(boolean delete) {
		// Child 0 of the lPhotos strip is the add-photo button. Each later child is a photo cell
		// whose first child holds a button tagged with the WRImage, which is that photo's delete
		// button. The first such button found is returned, or null when no photo is shown; b15
		// relies on that null.
		ViewGroup strip = (ViewGroup) device.find("lPhotos");
		if (!delete)
			return (Button) strip.getChildAt(0);
		for (int i = 1; i < strip.getChildCount(); i++) {
			ViewGroup photo = (ViewGroup) ((ViewGroup) strip.getChildAt(i)).getChildAt(0);
			for (int j = 0; j < photo.getChildCount(); j++)
				if (photo.getChildAt(j).getTag() instanceof WRImage)
					return (Button) photo.getChildAt(j);
		}
		return null;
	}

	private String tap(View v) {
		// A click made on the view itself bypasses device.run, so the device is settled before its
		// output is read back as the screen text.
		v.performClick();
		device.settle();
		return device.output();
	}

	private List<FilesApi.FileEntry> photos(RouteApi.Route r) {
		// The store-side view of a route's photos, keyed by the route id and RouteApi.FILE_TYPE,
		// so tests can count what actually reached the server.
		return store.part(FilesApi.Files.class).of(r.id, RouteApi.FILE_TYPE);
	}

	private static File jpeg() throws Exception {
		File f = File.createTempFile("ride", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 64 by 48 bitmap compressed at quality 90 gives real JPEG bytes for the
			// camera answer and for seeded photos.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void b13_addPhotoToRoute() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", true);
		openMine(me, r);
		// The check: the camera needs external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(stripButton(false));
		String screen = device.run("dialog Take a picture");
		assertTrue(screen, screen.contains("External storage is needed for this."));
		device.run("dialog OK");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mistake: cancel the camera: nothing is sent.
		tap(stripButton(false));
		device.run("dialog Take a picture");
		// Answering the camera with RESULT_CANCELED and no data must store no photo.
		assertNull(device.answer(Activity.RESULT_CANCELED, null));
		assertTrue(photos(r).isEmpty());

		tap(stripButton(false));
		device.run("dialog Take a picture");
		// The temp JPEG is fed back as the camera's result; one photo is stored, and the strip now
		// has a delete button.
		screen = device.answerPicture(jpeg());
		assertEquals(1, photos(r).size());
		assertNotNull(screen, stripButton(true));
	}

	@Test
	public void b14_deleteRoutePhoto() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", true);
		// The photo is stored before the details open, so the strip shows it with its delete
		// button.
		FilesApi.add(store, me, RouteApi.FILE_TYPE, r.id, store.savePictureBytes(Files.readAllBytes(jpeg().toPath())));
		openMine(me, r);
		Button delete = stripButton(true);
		// The photo cell is the delete button's grandparent; it is kept so its visibility can be
		// checked after each answer.
		View photo = (View) delete.getParent().getParent();
		// Mistake: answer No.
		assertTrue(tap(delete).contains("-- dialog"));
		device.run("dialog No");
		assertEquals(1, photos(r).size());
		// The photo stays on the screen, and the export that follows answers.
		assertTrue(menu("Export route").contains("GPX"));
		assertEquals(View.VISIBLE, photo.getVisibility());
		device.run("back");

		// The same button is tapped again; this time Yes removes the file from the store and hides
		// the cell.
		tap(delete);
		device.run("dialog Yes");
		assertTrue(photos(r).isEmpty());
		assertEquals(View.GONE, photo.getVisibility());
	}

	@Test
	public void b15_editMyRoute() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", false);
		// Two photos are seeded so that one can be deleted on the details screen and the other in
		// the editor.
		for (int i = 0; i < 2; i++)
			FilesApi.add(store, me, RouteApi.FILE_TYPE, r.id, store.savePictureBytes(Files.readAllBytes(jpeg().toPath())));
		openMine(me, r);
		// A photo deleted on the details screen is not in the editor; one deleted in the editor leaves it.
		tap(stripButton(true));
		device.run("dialog Yes");
		String screen = menu("Edit route");
		// Two children in the editor's strip are the add button plus the one photo still left, so
		// the photo deleted on the details screen is gone there too.
		assertEquals(screen, 2, ((ViewGroup) device.find("lPhotos")).getChildCount());
		tap(stripButton(true));
		device.run("dialog Yes");
		assertTrue(photos(r).isEmpty());
		assertNull(stripButton(true));
		device.run("back");
		// After going back, the details' strip shows no photo either, since the editor deleted the
		// last one.
		assertNull(stripButton(true));
		screen = menu("Edit route");
		assertTrue(screen, screen.contains("EditText #edName \"Coast ride\""));
		// Mistake: clear the name and save.
		device.run("type edName ");
		screen = device.run("click btnSave");
		assertTrue(screen, screen.contains("Please enter a name."));
		device.run("dialog OK");
		device.run("type edName Coast ride at dawn");
		device.run("type edDescripcion Leave before sunrise");
		// Clicking btnTrail is what turns the categoryId from the 1 given at creation into the 3
		// checked after saving.
		device.run("click btnTrail");
		// A gallery photo is an extra photo, sent at once; what was typed and picked stays.
		tap(stripButton(false));
		device.run("dialog Choose a picture");
		// The gallery answer is stored straight away: one photo is on the server before Save is
		// pressed.
		device.run("photo");
		assertEquals(1, photos(r).size());
		assertNotNull(stripButton(true));

		screen = device.run("click btnSave");
		// Name, description and category on the stored route change only on save; the details
		// screen then shows the new name.
		assertEquals("Coast ride at dawn", r.name);
		assertEquals("Leave before sunrise", r.description);
		assertEquals(3, r.categoryId);
		assertNotNull(screen, details());
		assertTrue(screen, screen.contains("#tvName \"Coast ride at dawn\""));
	}

	@Test
	public void b16_deleteMyRoute() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", false);
		openMine(me, r);
		// Mistake: answer No.
		menu("Delete route");
		device.run("dialog No");
		assertNotNull(store.part(RouteApi.Routes.class).route(r.id));

		menu("Delete route");
		String screen = device.run("dialog Yes");
		assertNull(store.part(RouteApi.Routes.class).route(r.id));
		assertTrue(screen, screen.contains("toast: Route removed"));
		assertNull(screen, details());
	}

	@Test
	public void b17_publishMyPrivateRoute() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", false);
		openMine(me, r);
		// Mistake: answer No.
		device.run("click Publish route");
		device.run("dialog No");
		// Answering No leaves the stored route private.
		assertFalse(r.isPublic);

		device.run("click Publish route");
		String screen = device.run("dialog Yes");
		assertTrue(r.isPublic);
		// Once the route is public, the publish button's label becomes "Share route".
		assertTrue(screen, screen.contains("#btnPublish \"Share route\""));
	}

	@Test
	public void b18_shareRouteWithFriendOrGroup() throws Exception {
		Store.User me = rider("ana"), friend = rider("bea");
		// The friendship and a private group of which ana is the only member are set up in the
		// store before the app starts, so both pickers have one target each.
		store.addFriends(me.id, friend.id);
		GroupState.Group g = store.part(GroupState.class).addGroup(me);
		g.name = "Night riders";
		g.isPublic = false;
		g.publicCategoryId = "3";
		g.members.add(me.id);
		RouteApi.Route r = route(me, "Coast ride", true);
		openMine(me, r);
		device.run("click Share route");
		// Mistake: back out of the picker: nothing is sent.
		device.run("click btnShareFriend");
		device.run("back");
		// Backing out of the friend picker must record no share.
		assertTrue(store.part(RouteApi.Routes.class).shares.isEmpty());

		device.run("click btnShareFriend");
		String screen = device.run("click bea");
		assertTrue(screen, screen.contains("toast: Route shared"));
		RouteApi.Share s = store.part(RouteApi.Routes.class).shares.get(0);
		assertEquals(friend.id, s.toUserId);

		device.run("click btnShareGroup");
		screen = device.run("click Night riders");
		assertTrue(screen, screen.contains("toast: Route shared"));
		assertEquals(g.id, store.part(RouteApi.Routes.class).shares.get(1).groupId);
		// A second share on the same screen names only its own target, here and in the details' long-press menu.
		device.run("click btnShareFriend");
		assertTrue(device.run("click bea").contains("toast: Route shared"));
		device.run("back");
		device.find("btnPublish").performLongClick();
		device.run("dialog Share with a group");
		device.run("click Night riders");
		device.find("btnPublish").performLongClick();
		device.run("dialog Share with a friend");
		screen = device.run("click bea");
		assertTrue(screen, screen.contains("toast: Route shared"));
		// Five shares in all: bea, the group, bea again from the same screen, then the group and
		// bea once each through the long-press menu.
		assertEquals(5, store.part(RouteApi.Routes.class).shares.size());
	}

	@Test
	public void b19_shareRouteOnFacebook() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", true);
		openMine(me, r);
		device.run("click Share route");
		// Mistake: cancel the share dialog: silent.
		String screen = device.run("click FacebookButton");
		// The Facebook button sends a SEND intent carrying the route's /routes/ link.
		assertTrue(screen, screen.contains("intent: android.intent.action.SEND"));
		assertTrue(screen, screen.contains("/routes/" + r.id));
		assertNull(device.answer(Activity.RESULT_CANCELED, null));
		assertFalse(device.output().contains("-- dialog"));

		device.run("click FacebookButton");
		// An OK result with a postId is the successful post, which changes the screen to show
		// "Shared".
		assertNull(device.answer(Activity.RESULT_OK, new Intent().putExtra("postId", "1_2")));
		screen = device.output();
		assertTrue(screen, screen.contains("\"Shared\""));
	}

	@Test
	public void b20_shareRouteOnTwitter() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", true);
		openMine(me, r);
		device.run("click Share route");
		String screen = device.run("click TwitterButton");
		assertTrue(screen, screen.contains("intent: android.intent.action.SEND"));
		assertTrue(screen, screen.contains("Route Coast ride on WeRide: http://webapp.rideshare.example/routes/" + r.id));
		// Splitting the screen text on the route's path and subtracting one counts how many times
		// the link appears; it must appear exactly once.
		assertEquals(screen, 1, screen.split("/routes/" + r.id).length - 1);
	}

	@Test
	public void b21_shareRouteByMail() throws Exception {
		Store.User me = rider("ana");
		RouteApi.Route r = route(me, "Coast ride", true);
		openMine(me, r);
		device.run("click Share route");
		String screen = device.run("click EmailButton");
		assertTrue(screen, screen.contains("intent: android.intent.action.CHOOSER"));
		// The mail goes through a chooser wrapping a SEND intent of type message/rfc822.
		assertTrue(screen, screen.contains("[android.intent.action.SEND type=message/rfc822"));
		assertTrue(screen, screen.contains("ana wants to share the route Coast ride with you: http://webapp.rideshare.example/routes/" + r.id));
	}

	@Test
	public void b22_viewRouteOnMap() throws Exception {
		Store.User me = rider("ana"), other = rider("bea");
		RouteApi.Route r = route(other, "Coast ride", true);
		openPublic(me, r);
		String screen = device.run("click btnOpenMap");
		assertTrue(screen, screen.contains("#tvTitle \"Coast ride\""));
		RouteMapFragment map = (RouteMapFragment) device.fragment("fragment-route-map");
		// The Google map lives in a child SupportMapFragment under R.id.routeMap inside the route
		// map fragment.
		GoogleMap gm = ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.routeMap)).getMap();
		List<Polyline> lines = gm.getPolylines();
		assertFalse(lines.isEmpty());
		// The last polyline drawn is compared as a set: it must hold exactly the route's three
		// points, each one matched by latitude and longitude.
		Set<LatLng> drawn = new HashSet<>(lines.get(lines.size() - 1).getPoints());
		assertEquals(r.points.size(), drawn.size());
		for (RouteApi.Point p : r.points)
			assertTrue(drawn.contains(new LatLng(p.lat, p.lon)));
	}

	@Test
	public void b23_navigateRoute() throws Exception {
		Store.User me = rider("ana"), other = rider("bea");
		RouteApi.Route foreign = route(other, "Coast ride", true);
		RouteApi.Route mine = route(me, "Hill ride", false);
		// Mistake: navigate someone else's route while unsubscribed: the subscription screen.
		openPublic(me, foreign);
		device.run("click btnNavigate");
		// Navigating someone else's route while unsubscribed opens the billing fragment and no
		// route map.
		assertTrue(device.fragment("fragment-inapp_billing") instanceof InappBillingFragment);
		assertNull(device.fragment("fragment-route-map"));

		// The device is finished before the app is started again for the owner's path.
		device.finish();

		openMine(me, mine);
		device.run("click btnNavigate");
		RouteMapFragment map = (RouteMapFragment) device.fragment("fragment-route-map");
		assertNotNull(device.fragments(), map);
		// For the user's own route, Navigate opens the map already navigating, with no
		// subscription screen.
		assertTrue(map.isNavigating());
	}

	/** The rule behind B23 on its other path: the map view's Navigate is gated the same way. */
	@Test
	public void mapNavigateIsForSubscribersOrTheOwner() throws Exception {
		Store.User me = rider("ana"), other = rider("bea");
		RouteApi.Route foreign = route(other, "Coast ride", true);
		openPublic(me, foreign);
		device.run("click btnOpenMap");
		// Here the gate is met from the map's own route options button instead of the details
		// screen.
		device.run("click btnRouteOptions");
		assertTrue(device.fragments(), device.fragment("fragment-inapp_billing") instanceof InappBillingFragment);
		device.finish();

		openMine(me, route(me, "Hill ride", false));
		device.run("click btnOpenMap");
		device.run("click btnRouteOptions");
		assertNull(device.fragment("fragment-inapp_billing"));
		assertTrue(((RouteMapFragment) device.fragment("fragment-route-map")).isNavigating());
	}

	@Test
	public void b24_exportRouteGpxKml() throws Exception {
		Store.User me = rider("ana"), other = rider("bea");
		RouteApi.Route foreign = route(other, "Coast ride", true);
		RouteApi.Route mine = route(me, "Hill ride", false);
		// Mistake: export someone else's route while unsubscribed: the subscription screen.
		openPublic(me, foreign);
		menu("Export route");
		assertTrue(device.fragment("fragment-inapp_billing") instanceof InappBillingFragment);
		device.finish();

		openMine(me, mine);
		menu("Export route");
		String screen = device.run("dialog GPX");
		assertTrue(screen, screen.contains("The route has been exported."));
		assertTrue(screen, screen.contains("intent: android.intent.action.CHOOSER"));
		assertTrue(screen, screen.contains("type=application/octet-stream"));
		// The exported file's path is cut from the chooser's STREAM extra in the screen text, up
		// to the first space, ']' or newline, then parsed as a URI and read from disk.
		int at = screen.indexOf("android.intent.extra.STREAM=file://");
		File gpx = new File(Uri.parse(screen.substring(at + 27).split("[ \\]\\n]")[0]).getPath());
		String text = new String(Files.readAllBytes(gpx.toPath()));
		// The middle point's coordinates must appear in the GPX text.
		assertTrue(text, text.contains("41.42") && text.contains("2.21"));
		// The screen still answers after an export.
		device.run("dialog OK");
		assertTrue(menu("Export route").contains("GPX"));
	}

	@Test
	public void b25_openRouteFromLink() throws Exception {
		Store.User me = rider("ana"), other = rider("bea");
		RouteApi.Route r = route(other, "Coast ride", true);
		// Mistake: a link to a route that is not there: the server's answer.
		String screen = startLinked(me, "werideapp://routes/" + (r.id + 100));
		assertTrue(screen, screen.contains("This route does not exist."));
		device.finish();
		// Mistake: a link whose id is not a number opens the main screen.
		screen = startLinked(me, "werideapp://routes/abc");
		// An id that is not a number leads to the main fragment rather than an error message.
		assertTrue(screen, screen.contains("fragment-main=MainFragment"));
		device.finish();

		screen = startLinked(me, "werideapp://routes/" + r.id);
		assertNotNull(screen, details());
		assertTrue(screen, screen.contains("#tvName \"Coast ride\""));
		// The details show the route's owner, bea, as its creator, not the signed-in user.
		assertTrue(screen, screen.contains("#tvCreador \"bea\""));
	}

	private String startLinked(Store.User me, String link) {
		// The shared preferences and user data are set on Globals before the start, so the app
		// opens already signed in as me without going through startAs.
		Globals.mSharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("TwitterPrefs", 0);
		Globals.setUserData(RuntimeEnvironment.getApplication(), me.uid(), me.userName, 0);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
		// The inherited device field is replaced by the one started with this VIEW intent aimed at
		// MainActivity, so later commands and details() act on it.
		device = Device.start(view);
		return device.output();
	}
}
