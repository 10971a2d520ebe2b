/*
 * Drives recording, planning and saving of routes through Device, feeding GPS fixes, the main
 * looper's clock and the location setting through Robolectric shadows. It checks the map's
 * polylines and markers, the screen text and rendered lists, and the RouteApi routes in the server
 * store. Routes seeded with RouteApi.addRoute before startAs are what the lists fetch.
 * recordAndSave and openFromNearby chain the command sequences several jobs share, and fix keeps
 * the clock in step so each location command counts as a new fix.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.ixtevo.weride.obj.Route;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import server.FilesApi;
import server.RouteApi;
import server.Store;

/** Jobs B1–B12: record, review, plan and save routes; the route lists, search and a route's details. */
public class RouteJobsTest extends JobTest {

	// ---------------------------------------------------------------- helpers

	/**
	 * A GPS fix 1.1 s of the device's clock after the last, as the recording asks (1 s / 10 m); the
	 * clock is moved on exactly, as "wait" follows real time and may move it less on a busy host.
	 */
	private String fix(double lat, double lon) {
		// Advancing the main looper by 1.1 s runs every task due in that time before the location
		// arrives, so the fix comes more than 1 s after the previous one.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1100));
		return device.run("location " + lat + " " + lon);
	}

	/** Location on or off in the device's settings. */
	private void location(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow's setting is what the app sees when it checks whether location services are
		// on.
		shadowOf(lm).setLocationEnabled(on);
	}

	/** The distinct points of the map's only polyline, in order. */
	private List<LatLng> line(GoogleMap map) {
		// The map must hold exactly one polyline.
		assertEquals(1, map.getPolylines().size());
		// The LinkedHashSet drops repeated points while keeping first-seen order, for example A,
		// B, B, C becomes A, B, C.
		return new ArrayList<>(new LinkedHashSet<>(map.getPolylines().get(0).getPoints()));
	}

	/** Records a ride north from Barcelona's centre, one fix every 100 m, then pauses and saves. */
	private String recordAndSave(int fixes) {
		device.run("click btnRecord");
		for (int i = 0; i < fixes; i++)
			fix(41.3874 + i * 0.0009, 2.1686);
		device.run("click btnRouteOptions");
		return device.run("dialog Save route");
	}

	/** The names of the routes a list shows, in order. */
	private List<String> names() {
		ListView lv = (ListView) device.find("android:list");
		List<String> out = new ArrayList<>();
		// Positions from the header count up to the footers hold routes; headers and footers are
		// skipped.
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++)
			out.add(((Route) lv.getItemAtPosition(i)).getRouteName());
		return out;
	}

	private RouteApi.Routes routes() {
		// The RouteApi part of the store, where the backend keeps the routes the app sends.
		return store.part(RouteApi.Routes.class);
	}

	/** The only route of the store. */
	private RouteApi.Route onlyRoute() {
		assertEquals(1, routes().routes.size());
		return routes().routes.values().iterator().next();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void b1_recordARideWithGps() {
		startAs(rider("ana"));
		location(false);
		String s = device.run("click btnRecord");
		assertTrue(s, s.contains("Location services are disabled"));
		// Declining to open the location settings still starts the recording, as the Recording
		// title and Pause button show.
		s = device.run("dialog No");
		assertTrue(s, s.contains("#tvTitle \"Recording\"") && s.contains("\"Pause\""));
		// While recording, the window asks to keep the screen on.
		assertTrue((device.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		location(true);
		for (int i = 0; i < 4; i++)
			s = fix(41.3874 + i * 0.0009, 2.1686);
		GoogleMap map = map("fragment-route-map", R.id.routeMap);
		List<LatLng> line = line(map);
		// Four fixes give four distinct points, and the camera follows the latest one.
		assertEquals(line.toString(), 4, line.size());
		assertEquals(new LatLng(41.3874 + 3 * 0.0009, 2.1686), line.get(3));
		assertEquals(line.get(3), map.getCameraPosition().target);

		s = device.run("click btnRouteOptions");
		assertTrue(s, s.contains("\"Save route\"") && s.contains("\"Stop recording\"") && s.contains("\"Resume\""));
		// Stopping asks for confirmation; after Stop the start screen with its record button is
		// back and no dialog remains.
		s = device.run("dialog Stop recording");
		assertTrue(s, s.contains("Do you want to stop recording this route?"));
		s = device.run("dialog Stop");
		assertTrue(s, s.contains("#btnRecord") && !s.contains("-- dialog"));
	}

	@Test
	public void b2_reviewTheRecordedRideAndKeepIt() {
		startAs(rider("ana"));
		// The mistake: a recording made standing still cannot be saved.
		device.run("click btnRecord");
		// A single fix covers no distance, so the save screen shows Save route disabled.
		fix(41.3874, 2.1686);
		device.run("click btnRouteOptions");
		String s = device.run("dialog Save route");
		assertTrue(s, s.contains("#btnSaveRoute \"Save route\" [disabled]"));
		// Two backs leave the save screens and the recording screen; the stop question that
		// follows is answered Stop.
		device.run("back");
		device.run("back");
		device.run("dialog Stop");

		s = recordAndSave(5);
		// Five fixes 0.0009 degrees apart give about 400 m, "0.40 km".
		assertTrue(s, s.contains("RouteNavigationSummaryFragment") && s.contains("#distanceValueTextView \"0.40 km\""));
		// Each fix advances the clock 1.1 s, about 5.5 s for five, so only the seconds' last digit
		// may vary.
		assertTrue(s, s.matches("(?s).*#timeValueTextView \"00:00:0\\d\".*"));
		List<LatLng> line = line(map("RouteNavigatedSaveFragment", R.id.navigatedSaveMap));
		assertEquals(5, line.size());
		s = device.run("click btnSaveRoute");
		assertTrue(s, s.contains("fragment-route-save=RouteSaveFragment") && s.contains("#tvDistance \"0.4 km\""));
		assertTrue(s, s.contains("#tvCreador \"ana\""));
		// Nothing reaches the server until the final save on the next screen.
		assertTrue("nothing sent yet", routes().routes.isEmpty());
	}

	@Test
	public void b3_planARouteOnTheMap() {
		startAs(rider("ana"));
		device.run("click btnCreate");
		String s = device.run("location 41.3874 2.1686");
		// Before the planning starts, Save is disabled.
		assertTrue(s, s.contains("#btnStart \"Start\"\n") && s.contains("#btnSave \"Save\" [disabled]"));
		device.run("click btnStart");
		// An empty place search only closes the field.
		device.run("click btnSearch");
		// Enter on an empty search field closes it without calling the city search on the backend.
		s = device.run("enter etSearch");
		assertFalse(s, s.contains("#etSearch"));
		assertEquals(0, servers.backend.calls("get_google_maps_city"));
		// To Girona through the place search, and back to where the rider is.
		device.run("click btnSearch");
		device.run("type etSearch Girona");
		device.run("enter etSearch");
		// One press of Enter, one search.
		assertEquals(1, servers.backend.calls("get_google_maps_city"));
		s = device.run("click btnWayPoint");
		// The leg to Girona is 85.3 km; returning to the GPS position adds the same again, 170.6
		// km.
		assertTrue(s, s.contains("#lblDistanciaVal \"85.3 km\""));
		device.run("click btnGps");
		s = device.run("click btnStop");
		assertTrue(s, s.contains("#lblDistanciaVal \"170.6 km\"") && s.contains("#btnSave \"Save\"\n"));
		assertTrue(s, s.contains("#btnWayPoint \"Waypoint\" [disabled]"));
		GoogleMap map = map("fragment-route", R.id.map);
		assertEquals(3, map.getMarkers().size());
		// The mistake: undo the finish and confirm.
		s = device.run("click btnUndo");
		assertTrue(s, s.contains("-- dialog"));
		// Undoing the finish, once confirmed, removes its leg and one marker and disables Save
		// again.
		s = device.run("dialog Yes");
		assertTrue(s, s.contains("#lblDistanciaVal \"85.3 km\"") && s.contains("#btnSave \"Save\" [disabled]"));
		assertEquals(2, map.getMarkers().size());
		device.run("click btnStop");

		s = device.run("click btnSave");
		assertTrue(s, s.contains("#tvDistance \"170.6 km\""));
		device.run("type edName Costa Brava");
		s = device.run("click btnSavePublish");
		assertTrue(s, s.contains("The route has been saved.") && s.contains("#btnCreate"));
		RouteApi.Route r = onlyRoute();
		assertEquals("Costa Brava", r.name);
		assertTrue(r.isPublic);
		// 170.6 km in metres, within 100 m.
		assertEquals(170600, r.distance, 100);
		// The first point is stored with type 1 and the last with type 4.
		assertEquals(1, r.points.get(0).type);
		assertEquals(4, r.points.get(r.points.size() - 1).type);
		assertEquals("Barcelona", r.cityName);
	}

	@Test
	public void b4_saveARoute() {
		startAs(rider("ana"));
		recordAndSave(5);
		device.run("click btnSaveRoute");
		// The mistake: save without a name.
		String s = device.run("click btnSave");
		// Without a name the save is refused with a dialog and nothing is sent.
		assertTrue(s, s.contains("Please enter a name."));
		device.run("dialog OK");
		assertTrue(routes().routes.isEmpty());

		device.run("type edName Morning ride");
		device.run("type edDescripcion Along the avenue");
		// The trail category, which the server stores as category 3.
		device.run("click btnTrail");
		// A cover from the gallery, and one more photo from the camera (it writes to external storage).
		device.run("click ivFoto");
		s = device.run("dialog Choose a picture");
		assertTrue(s, s.contains("intent: android.intent.action.CHOOSER"));
		device.run("photo");
		ViewGroup photos = (ViewGroup) device.find("lPhotos");
		// Tapping the first thumbnail after the cover is set adds another photo instead of
		// replacing the cover.
		photos.getChildAt(0).performClick();
		device.run("dialog Take a picture");
		device.run("photo");
		assertEquals(2, photos.getChildCount());
		// And one from the gallery: an extra photo, the cover stays.
		photos.getChildAt(0).performClick();
		device.run("dialog Choose a picture");
		device.run("photo");
		assertEquals(3, photos.getChildCount());
		s = device.run("click btnSave");
		assertTrue(s, s.contains("The route has been saved.") && s.contains("#btnRecord"));
		RouteApi.Route r = onlyRoute();
		assertEquals("Morning ride", r.name);
		assertEquals("Along the avenue", r.description);
		assertEquals(3, r.categoryId);
		assertFalse(r.isPublic);
		// About 400 m from the five recorded fixes, within 5 m.
		assertEquals(400, r.distance, 5);
		assertEquals(5, r.points.size());
		assertFalse(r.picture.isEmpty());
		// The cover goes to the route's picture; the other two photos are stored as files of the
		// route.
		assertEquals(2, store.part(FilesApi.Files.class).of(r.id, RouteApi.FILE_TYPE).size());
	}

	@Test
	public void b5_browseNearbyRoutes() {
		Store.User bob = rider("bob");
		RouteApi.addRoute(store, bob, "Madrid loop", 1, true, 40.4168, -3.7038, 40.5, -3.7);
		RouteApi.addRoute(store, bob, "Girona hills", 1, true, 41.9794, 2.8214, 42.0, 2.9);
		RouteApi.addRoute(store, bob, "Barcelona coast", 1, true, 41.39, 2.17, 41.45, 2.25);
		// The private route must not appear in anyone's nearby list.
		RouteApi.addRoute(store, bob, "Private", 1, false, 41.39, 2.17, 41.45, 2.25);
		startAs(rider("ana"));
		// The mistake: open it with location off.
		location(false);
		String s = device.run("click btnCercanas");
		assertTrue(s, s.contains("Location services are disabled"));
		device.run("dialog No");
		device.run("back");

		location(true);
		s = device.run("click btnCercanas");
		// Until a location arrives, the list waits for it.
		assertTrue(s, s.contains("Waiting for your location"));
		s = device.run("location 41.3874 2.1686");
		assertFalse(s, s.contains("-- dialog"));
		// Ordered by distance from the rider in Barcelona: the Barcelona route, then Girona, then
		// Madrid; the private one is left out.
		assertEquals(List.of("Barcelona coast", "Girona hills", "Madrid loop"), names());
	}

	@Test
	public void b6_browseRoutesILikeAndUnlike() {
		Store.User ana = rider("ana");
		RouteApi.Route liked = RouteApi.addRoute(store, rider("bob"), "Girona hills", 3, true, 41.9794, 2.8214, 42.0, 2.9);
		RouteApi.addRoute(store, ana, "Not liked", 1, true, 41.39, 2.17, 41.45, 2.25);
		// The like is added straight to the store, so the favourites list loads it from the
		// server.
		liked.likes.add(ana.id);
		startAs(ana);
		String s = device.run("click btnDestacadas");
		assertTrue(s, s.contains("\"Favourite routes\""));
		assertEquals(List.of("Girona hills"), names());
		device.run("longitem listView 1");
		// Unliking from the long-press menu removes the row and the like on the server.
		device.run("dialog I don't like it");
		assertEquals(List.of(), names());
		assertTrue(liked.likes.isEmpty());
	}

	@Test
	public void b7_browseMyRoutesAndDelete() {
		Store.User ana = rider("ana");
		RouteApi.addRoute(store, rider("bob"), "Bob's", 1, true, 41.39, 2.17, 41.45, 2.25);
		RouteApi.addRoute(store, ana, "Mine one", 1, true, 41.39, 2.17, 41.45, 2.25);
		RouteApi.Route two = RouteApi.addRoute(store, ana, "Mine two", 2, false, 40.4168, -3.7038, 40.5, -3.7);
		startAs(ana);
		String s = device.run("click btnMisRutas");
		assertTrue(s, s.contains("\"My routes\""));
		// Only ana's own routes, in reverse order of creation; bob's public route is not listed.
		assertEquals(List.of("Mine two", "Mine one"), names());
		s = device.run("longitem listView 1");
		s = device.run("dialog Delete");
		assertEquals(List.of("Mine one"), names());
		// Deleting from the long-press menu also removes the route on the server.
		assertFalse(routes().routes.containsKey(two.id));
		// The public route moves into the row that showed the private one, and shows as public.
		TextView name = (TextView) device.find("Mine one");
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.black), name.getCurrentTextColor());
		assertEquals(2, routes().routes.size());
	}

	@Test
	public void b8_searchRoutesWithFilters() {
		Store.User bob = rider("bob");
		RouteApi.addRoute(store, bob, "Coast road", 1, true, 41.39, 2.17, 41.45, 2.25);
		RouteApi.addRoute(store, bob, "Pyrenees track", 2, true, 41.9794, 2.8214, 42.0, 2.9);
		RouteApi.addRoute(store, bob, "Madrid track", 2, true, 40.4168, -3.7038, 40.5, -3.7);
		RouteApi.addRoute(store, bob, "Seine track", 2, true, 48.8566, 2.3522, 48.9, 2.4);
		RouteApi.addRoute(store, bob, "Long track", 2, true, 41.39, 2.17, 43.0, 2.5);
		startAs(rider("ana"));
		String s = device.run("click btnSearch");
		// The province button stays disabled until a country is picked.
		assertTrue(s, s.contains("#btnProvince [disabled]"));
		// The mistake: search with everything empty gives every route.
		device.run("click btnSearch");
		// A search with no text and no filters returns all five routes.
		assertEquals(5, names().size());
		device.run("back");

		device.run("type edSearch track");
		device.run("click btnPais");
		device.run("item filteredListView 1");
		s = device.run("click btnSelect");
		assertTrue(s, s.contains("#tvValuePais \"Spain\"") && !s.contains("#btnProvince [disabled]"));
		device.run("click btnProvince");
		device.run("item filteredListView 1");
		s = device.run("click btnSelect");
		assertTrue(s, s.contains("#tvValueProvince \"Barcelona\""));
		device.run("click btnOffroad");
		device.run("click btn150");
		s = device.run("click btnSearch");
		assertTrue(s, s.contains("\"Search results\""));
		// Only Pyrenees track matches the text, Spain and Barcelona, off-road and the 150 filter
		// together.
		assertEquals(List.of("Pyrenees track"), names());
	}

	/** Opens the route's details from the nearby list (the rider is in Barcelona). */
	private String openFromNearby(Store.User viewer) {
		startAs(viewer);
		device.run("click btnCercanas");
		device.run("location 41.3874 2.1686");
		// Opens the first route of the nearby list.
		return device.run("item listView 1");
	}

	@Test
	public void b9_viewARoutesDetails() {
		RouteApi.Route r = RouteApi.addRoute(store, rider("bob"), "Girona hills", 3, true, 41.9794, 2.8214, 42.0, 2.9);
		r.description = "Curves all the way";
		r.likes.add(rider("carl").id);
		String s = openFromNearby(rider("ana"));
		assertTrue(s, s.contains("fragment-route-details=RouteDetailsFragment") && !s.contains("-- dialog"));
		for (String shown : new String[] { "#tvName \"Girona hills\"", "#tvType \"Trail\"", "#tvDistance \"6.9 km\"",
				"#tvTime \"00:06\"", "#tvCreador \"bob\"", "#tvDescripcion \"Curves all the way\"",
				"#tvLikes \"1 rider likes this route\"", "#btnILike \"I like it\"", "#lvComments (0 rows)" })
			assertTrue(shown + "\n" + s, s.contains(shown));
		// Tapping the description's header hides the description.
		s = device.run("click btnDescripcion");
		assertFalse(s, s.contains("#tvDescripcion"));
	}

	@Test
	public void b10_likeAndUnlikeARoute() {
		Store.User ana = rider("ana");
		RouteApi.Route r = RouteApi.addRoute(store, rider("bob"), "Girona hills", 3, true, 41.9794, 2.8214, 42.0, 2.9);
		r.likes.add(rider("carl").id);
		openFromNearby(ana);
		// The mistake: a quick double tap counts once, the second tap comes while the first is sent.
		View like = device.find("btnILike");
		// Both clicks run before the looper processes the first request, so the second arrives
		// while the first is in flight and the count rises only from 1 to 2.
		like.performClick();
		like.performClick();
		String s = device.run("screen");
		assertTrue(s, s.contains("#btnILike \"I don't like it\"") && s.contains("#tvLikes \"2 riders like this route\""));
		assertTrue(r.likes.contains(ana.id));
		s = device.run("click btnILike");
		assertTrue(s, s.contains("#btnILike \"I like it\"") && s.contains("#tvLikes \"1 rider likes this route\""));
		// Unliking removes ana's like and leaves carl's.
		assertEquals(1, r.likes.size());
	}

	@Test
	public void b11_commentOnARoute() {
		Store.User ana = rider("ana");
		RouteApi.Route r = RouteApi.addRoute(store, rider("bob"), "Girona hills", 3, true, 41.9794, 2.8214, 42.0, 2.9);
		openFromNearby(ana);
		// The mistake: send an empty comment.
		device.run("click btnComment");
		// An empty comment gives a toast, closes the dialog and sends nothing.
		String s = device.run("dialog Send");
		assertTrue(s, s.contains("toast: The comment is empty.") && !s.contains("-- dialog"));
		assertTrue(r.comments.isEmpty());

		device.run("click btnComment");
		device.run("type customDialogEdittext Lovely road");
		s = device.run("dialog Send");
		assertTrue(s, s.contains("#lvComments (1 rows)") && s.contains("Lovely road"));
		assertEquals(1, r.comments.size());
		assertEquals("Lovely road", r.comments.get(0).text);
		// The comment is stored with its text and ana as its author.
		assertEquals(ana.id, r.comments.get(0).userId);
	}

	@Test
	public void b12_seeWhoLikedARoute() {
		RouteApi.Route r = RouteApi.addRoute(store, rider("bob"), "Girona hills", 3, true, 41.9794, 2.8214, 42.0, 2.9);
		r.likes.add(rider("carl").id);
		r.likes.add(rider("dora").id);
		openFromNearby(rider("ana"));
		String s = device.run("click tvLikes");
		assertTrue(s, s.contains("fragment-friends=FriendsFragment") && s.contains("\"Riders who like Girona hills\""));
		// With (?s) the dot also matches newlines, so the pattern requires carl's row before
		// dora's anywhere in the screen.
		assertTrue(s, s.matches("(?s).*row 1\n.*#tvName \"carl\".*row 2\n.*#tvName \"dora\".*"));
		s = device.run("item listView 1");
		// Tapping a rider in the likes list opens that rider's details.
		assertTrue(s, s.contains("fragment-user-details=UserDetailsFragment"));
	}

	// ---------------------------------------------------------------- rules

	/** Lists come in pages of 50: scrolling to the end of the nearby list asks for the next one. */
	@Test
	public void nearbyListLoadsTheNextPageAtItsEnd() {
		Store.User bob = rider("bob");
		// Each route starts 0.01 degrees further north, so nearest-first order matches creation
		// order and Route 49 is the 50th.
		for (int i = 0; i < 55; i++)
			RouteApi.addRoute(store, bob, "Route " + i, 1, true, 41.39 + i * 0.01, 2.17, 41.45 + i * 0.01, 2.25);
		startAs(rider("ana"));
		device.run("click btnCercanas");
		device.run("location 41.3874 2.1686");
		List<String> names = names();
		assertEquals(50, names.size());
		assertEquals("Route 49", names.get(49));
		ListView lv = (ListView) device.find("android:list");
		// Selecting the last row reaches the list's end, and the screen command that follows lets
		// the request for the next page complete.
		lv.setSelection(lv.getCount() - 1);
		String s = device.run("screen");
		assertTrue(s, s.contains("#tvName \"Route 49\""));
		names = names();
		assertEquals(55, names.size());
		// The second page appends the remaining five routes, up to Route 54.
		assertEquals("Route 54", names.get(54));
	}
}
