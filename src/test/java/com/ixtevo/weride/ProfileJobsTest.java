/*
 * Drives the app through Device as a rider logged in on this device, mostly from Profile ›
 * Settings, and checks both the screen text Device returns and the fields of the server Store that
 * the backend replacement writes. Store state set up before startAs is what the app loads; after
 * the commands, the Store user's fields show what the app sent. Some jobs first call the backend
 * directly as another rider's app would, so the app has content to fetch. System properties set by
 * the Facebook and Twitter job are cleared after every test.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListAdapter;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.fragments.FaqFragment;
import com.ixtevo.weride.fragments.ImageFragment;
import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.fragments.WeShopFragment;
import com.ixtevo.weride.obj.Moto;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import server.Store;

/** Jobs H1-H11 and H13-H16: profile, settings, motorbikes, help, WeShop and the image viewer. */
public class ProfileJobsTest extends JobTest {

	/**
	 * The property names h11 sets; system properties live for the whole JVM, so
	 * clearSocialIdentities removes each of them after every test.
	 */
	private static final String[] SOCIAL = { "weride.facebook.id", "weride.facebook.name", "weride.facebook.email",
			"weride.twitter.id", "weride.twitter.name" };

	@After
	public void clearSocialIdentities() {
		for (String p : SOCIAL)
			System.clearProperty(p);
	}

	/** Starts as ana and opens Profile › Settings. */
	private Store.User settingsOf(Store.User ana) {
		// The Settings radio button belongs to the Profile tab's screen, so the tab has to be
		// opened first.
		startAs(ana);
		device.run("click tabProfile");
		device.run("click rbConfig");
		return ana;
	}

	/** Picks row `row` of the filtered picker list and confirms it. */
	private String pick(int row) {
		// Row indexes are as Device's item command takes them; the screen returned by btnSelect is
		// what callers assert on.
		device.run("item filteredListView " + row);
		return device.run("click btnSelect");
	}

	/** A call to the server as another rider's app would make it; answers the reply envelope. */
	private String call(Store.User u, String method, String json) throws IOException {
		// The json argument is the rest of an object's members without braces, for example
		// "\"Name\":\"x\"" becomes {"UserID":"<uid>","Name":"x"}; values are not escaped here.
		return call(method, "{\"UserID\":\"" + u.uid() + "\"," + json + "}");
	}

	private static byte[] jpeg() throws IOException {
		// A blank 64 by 48 RGB image written as JPEG gives real image bytes, so the viewer can
		// decode it and h16 can compare the saved file byte for byte.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void h1_activityTimelineOpensAnItem() throws Exception {
		// bea is ana's friend, so a route bea adds through the backend is expected on ana's
		// activity timeline.
		Store.User ana = rider("ana"), bea = rider("bea");
		store.addFriends(ana.id, bea.id);
		String r = call(bea, "add_route", "\"Name\":\"Coast loop\",\"CategoryID\":1,\"Public\":1,\"Distance\":42000,\"Time\":3600,"
				+ "\"Points\":[{\"Lat\":41.39,\"Lon\":2.17},{\"Lat\":41.50,\"Lon\":2.30}]");
		// The backend's reply envelope reports success as "success":1.
		assertTrue(r, r.contains("\"success\":1"));

		startAs(ana);
		String s = device.run("click tabProfile");
		assertTrue(s, s.contains("fragment-activities=ActivitiesFragment"));
		assertTrue(s, s.contains("#tvRouteName \"Coast loop\""));
		// Outside the shop's countries the WeShop tab is not offered.
		assertFalse(s, s.contains("#rbWeShop"));
		// Not subscribed: the timeline asks for an ad banner.
		android.view.ViewGroup main = (android.view.ViewGroup) device.find("mainContent");
		// Only the direct children of mainContent are searched for the ad view.
		boolean banner = false;
		for (int i = 0; i < main.getChildCount(); i++)
			banner |= main.getChildAt(i) instanceof com.google.android.gms.ads.AdView;
		assertTrue(banner);

		// Tapping the route name in a timeline row opens that route's details screen.
		s = device.run("click tvRouteName");
		assertTrue(s, device.fragment("fragment-route-details") instanceof RouteDetailsFragment);
		assertTrue(s, s.contains("Coast loop"));
	}

	@Test
	public void h2_seeMyOwnProfile() {
		Store.User ana = rider("ana"), bea = rider("bea");
		ana.bio = "Weekend rider";
		store.addFriends(ana.id, bea.id);
		// One friend and one default motorbike give the friends count "1" and a one-row list
		// below.
		store.addMoto(ana, store.catalogMoto("5001"), "", true);
		startAs(ana);
		device.run("click tabProfile");
		String s = device.run("click rbProfile");
		assertTrue(s, s.contains("#tvNick \"ana\""));
		assertTrue(s, s.contains("#tvDescripcion \"Weekend rider\""));
		// The trailing newline makes the match exact, so a count such as "10" would not pass.
		assertTrue(s, s.contains("#btnAmigos \"1\"\n"));
		assertTrue(s, s.contains("ListView #lvMotos (1 rows)"));
		// One's own profile offers no friend request, chat or menu.
		assertFalse(s, s.contains("#btnFriendRequest"));
		assertFalse(s, s.contains("#btnWeChat"));
		assertFalse(s, s.contains("#btnMenu"));
	}

	@Test
	public void h3_editMyPersonalDataPhotoAndVisibility() {
		Store.User ana = settingsOf(rider("ana"));
		String s = device.run("click btnMisDatos");
		assertTrue(s, s.contains("#edEmail \"ana@example.com\""));

		// Mistake: a user name with a space.
		device.run("type edUserName ana rider");
		// The space is caught before anything is sent: a dialog shows and the server's user name
		// stays "ana".
		s = device.run("click btnSave");
		assertTrue(s, s.contains("-- dialog"));
		assertTrue(s, s.contains(device.activity().getString(R.string.nameWithoutWhiteSpaceErrorMsg)));
		device.run("dialog OK");
		assertEquals("ana", ana.userName);

		device.run("type edUserName anarider");
		device.run("type edName Ana Ruiz");
		device.run("click btnPais");
		// In the country picker row 1 is Spain, and in Spain's province picker row 2 is Madrid, as
		// the next assertions show.
		s = pick(1);
		assertTrue(s, s.contains("#tvValuePais \"Spain\""));
		device.run("click btnProvincia");
		s = pick(2);
		assertTrue(s, s.contains("#tvValueProvince \"Madrid\""));
		device.run("click btnSex");
		device.run("dialog " + device.activity().getString(R.string.woman));
		// Toggles the show-name setting, which the save stores as the 256 bit of privacity.
		device.run("click btnShowName");
		device.run("type edCPostal 28001");
		// The photo button first offers a source in a dialog; the photo command then hands the app
		// a picture as the chooser's result.
		s = device.run("click ivFoto");
		assertTrue(s, s.contains("Choose a picture"));
		device.run("dialog Choose a picture");
		device.run("photo");

		s = device.run("click btnSave");
		assertTrue(s, s.contains("fragment-profile-menus=ProfileMenusFragment"));
		assertEquals("anarider", ana.userName);
		assertEquals("Ana Ruiz", ana.firstName);
		// The server holds the picked country, province and sex as ids: "1", "102" and 2.
		assertEquals("1", ana.countryId);
		assertEquals("102", ana.provinceId);
		assertEquals(2, ana.gender);
		assertEquals(256, ana.privacity & 256);
		assertFalse(ana.picture.isEmpty());
		assertNotNull(store.pictureOfUrl(ana.picture));
		// The new user name is also written to the device's stored user data.
		assertEquals("anarider", Globals.getUserName());
		// Reopened, the form shows the postal code and saves the province again.
		has(device.run("click btnMisDatos"), "#edCPostal \"28001\"", "#tvValueProvince \"Madrid\"");
		device.run("click btnSave");
		assertEquals("102", ana.provinceId);
		assertEquals("28001", ana.postalCode);
	}

	@Test
	public void h3_serverRefusesANameOrMailOfAnotherRider() {
		// bea exists first, so both her user name and her mail are already taken when ana tries
		// them.
		rider("bea");
		Store.User ana = rider("ana");
		ana.countryId = "1";
		settingsOf(ana);
		device.run("click btnMisDatos");
		device.run("type edUserName bea");
		String s = device.run("click btnSave");
		// The server's refusal reaches the rider as a dialog with its message; after each refusal
		// ana's stored name and mail are unchanged.
		assertTrue(s, s.contains("The user name bea is already taken."));
		device.run("dialog OK");
		device.run("type edUserName ana");
		device.run("type edEmail bea@example.com");
		s = device.run("click btnSave");
		assertTrue(s, s.contains("There is already an account with the e-mail address bea@example.com."));
		assertEquals("ana", ana.userName);
		assertEquals("ana@example.com", ana.mail);
	}

	@Test
	public void h4_chooseMyDefaultMotorbike() {
		Store.User ana = rider("ana");
		// Two catalogue bikes, with the first marked default; choosing the second must move the
		// default flag.
		store.addMoto(ana, store.catalogMoto("5001"), "", true);
		Store.Moto mt = store.addMoto(ana, store.catalogMoto("5006"), "", false);
		settingsOf(ana);
		device.run("click btnMisMotos");
		// What the list holds, whether or not each row is on the screen.
		Set<String> models = new HashSet<String>();
		// The adapter holds every row, including those not laid out on the screen; the instanceof
		// check skips rows that are not motorbikes.
		ListAdapter rows = ((PullToRefreshListView) device.find("listView")).getRefreshableView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Moto)
				models.add(((Moto) rows.getItem(i)).getModel());
		assertEquals(new HashSet<String>(Arrays.asList("CBR600RR", "MT-07")), models);
		// Device clicks the view showing that text, here the MT-07 row.
		device.run("click MT-07");
		assertEquals(mt, ana.defaultMoto());
		// Exactly one of ana's bikes stays marked default.
		assertEquals(1, ana.motos.stream().filter(m -> m.isDefault).count());
	}

	@Test
	public void h5_addAMotorbikeFromTheCatalogue() {
		Store.User ana = settingsOf(rider("ana"));
		device.run("click btnMisMotos");
		device.run("click btnAddMoto");
		// Mistake: the year before a model, and after changing the brand of a chosen model.
		hasNot(device.run("click btnYear"), "fragment-years");
		device.run("click btnMarca");
		pick(1);
		device.run("click btnModelo");
		pick(1);
		// Changing the brand after a model was chosen leaves no model, so the year picker stays
		// closed again.
		device.run("click btnMarca");
		String s = pick(0);
		assertTrue(s, s.contains("#tvValueMarca \"Honda\""));
		hasNot(device.run("click btnYear"), "fragment-years");

		// Mistake: saving with only the brand chosen.
		s = device.run("click btnSave");
		// With only the brand set the form refuses to save and nothing reaches the server.
		assertTrue(s, s.contains(device.activity().getString(R.string.addNewBikeRequiredFieldsAlertMsg)));
		device.run("dialog OK");
		assertTrue(ana.motos.isEmpty());

		device.run("click btnModelo");
		// With Honda in row 0, row 1 of its models is CBR600RR, and row 1 of that model's years
		// gives 2015.
		s = pick(1);
		assertTrue(s, s.contains("#tvValueModelo \"CBR600RR\""));
		device.run("click btnYear");
		pick(1);
		s = device.run("click btnSave");
		assertTrue(s, s.contains("fragment-user-motos=UserMotosFragment"));
		assertEquals(1, ana.motos.size());
		assertEquals("Honda CBR600RR 2015", ana.motos.get(0).description());
		assertTrue(s, s.contains("\"CBR600RR\""));
	}

	@Test
	public void h6_addAMotorbikeNotInTheCatalogue() {
		Store.User ana = settingsOf(rider("ana"));
		device.run("click btnMisMotos");
		device.run("click btnAddMoto");
		// The link command follows the link text "enter it manually" inside tvInfoMotoLink,
		// opening the free-entry form.
		String s = device.run("link tvInfoMotoLink enter it manually");
		assertTrue(s, s.contains("fragment-new-moto=NewMotoFragment"));

		// Mistake: no year.
		device.run("type etMarca Bultaco");
		device.run("type etModel Sherpa");
		s = device.run("click btnSave");
		assertTrue(s, s.contains(device.activity().getString(R.string.addNewBikeRequiredFieldsAlertMsg)));
		device.run("dialog OK");

		device.run("click btnYear");
		// Row 2 of this year list is two years before the current year, as the description check
		// shows.
		pick(2);
		s = device.run("click btnSave");
		assertTrue(s, s.contains("fragment-user-motos=UserMotosFragment"));
		assertEquals(1, ana.motos.size());
		Store.Moto m = ana.motos.get(0);
		assertEquals("Bultaco Sherpa " + (java.time.Year.now().getValue() - 2), m.description());
		// A bike typed in by hand is added to the catalogue as not verified.
		assertFalse(m.catalog.verified);
		assertTrue(s, s.contains("\"Sherpa\""));
	}

	@Test
	public void h7_editOrDeleteAMotorbike() {
		Store.User ana = rider("ana");
		store.addMoto(ana, store.catalogMoto("5001"), "", true);
		settingsOf(ana);
		device.run("click btnMisMotos");
		String s = device.run("click btnViewMoto");
		// Catalogue bike 5001 shows year 2013; row 2 of its year picker changes it to 2017.
		assertTrue(s, s.contains("#tvValueYear \"2013\""));
		device.run("click btnYear");
		pick(2);
		device.run("click btnSave");
		assertEquals("Honda CBR600RR 2017", ana.motos.get(0).description());

		device.run("click btnViewMoto");
		s = device.run("click btnDelete");
		assertTrue(s, s.contains("-- dialog"));
		// Answering no keeps the bike; the second delete, answered yes, removes it and returns to
		// the list.
		device.run("dialog " + device.activity().getString(R.string.no));
		assertEquals(1, ana.motos.size());
		device.run("click btnDelete");
		s = device.run("dialog " + device.activity().getString(R.string.yes));
		assertTrue(s, s.contains("fragment-user-motos=UserMotosFragment"));
		assertTrue(ana.motos.isEmpty());
		assertFalse(s, s.contains("\"CBR600RR\""));
	}

	@Test
	public void h8_chooseDistanceUnits() {
		Store.User ana = settingsOf(rider("ana"));
		device.run("click btnPreferences");
		// Kilometres are the preselected unit for a new rider.
		assertTrue(device.find("btnKm").isSelected());
		device.run("click btnMiles");
		String s = device.run("click btnSave");
		assertTrue(s, s.contains("fragment-profile-menus=ProfileMenusFragment"));
		// The server stores miles as units 1, and the device's stored user data follows.
		assertEquals(1, ana.units);
		assertEquals(1, Globals.getUserUnits());
		device.run("click btnPreferences");
		assertTrue(device.find("btnMiles").isSelected());
	}

	@Test
	public void h9_chooseWhoMaySeeMyFriendsGroupsAndRoutes() {
		Store.User ana = settingsOf(rider("ana"));
		device.run("click btnPrivacidad");
		device.run("click btnShowAmigos");
		device.run("click btnShowRutas");
		String s = device.run("click btnSave");
		assertTrue(s, s.contains("fragment-profile-menus=ProfileMenusFragment"));
		// Showing friends and routes sets bits 1 and 4; groups stays off, as the reopened screen
		// confirms.
		assertEquals(1 | 4, ana.privacity);
		device.run("click btnPrivacidad");
		assertTrue(device.find("btnShowRutas").isSelected());
		assertFalse(device.find("btnShowGrupos").isSelected());
	}

	@Test
	public void h10_chooseWhichPushNotificationsToReceive() {
		Store.User ana = settingsOf(rider("ana"));
		String s = device.run("click btnNotificaciones");
		// The group chat notification starts selected; toggling it and the forum one saves the
		// flags 1, 2 and 16 together.
		assertTrue(s, device.find("btnMensajesWeChatGrupos").isSelected());
		device.run("click btnMensajesWeChatGrupos");
		device.run("click btnNotificacionesWeForum");
		s = device.run("click btnSave");
		assertTrue(s, s.contains("fragment-profile-menus=ProfileMenusFragment"));
		assertEquals(1 | 2 | 16, ana.notifications);
	}

	@Test
	public void h11_linkAndUnlinkFacebookAndTwitter() {
		System.setProperty("weride.facebook.id", "700100");
		System.setProperty("weride.facebook.name", "Ana Ruiz");
		System.setProperty("weride.facebook.email", "ana@example.com");
		System.setProperty("weride.twitter.id", "900200");
		System.setProperty("weride.twitter.name", "ana_rides");
		settingsOf(rider("ana"));
		device.run("click btnAjustesCompartir");
		String s = device.run("click lFacebook");
		// From the name "Ana Ruiz" the screen shows "Ana".
		assertTrue(s, s.contains("#tvFacebookUser \"Ana\""));
		s = device.run("click lTwitter");
		assertTrue(s, s.contains("#tvTwitterUser \"ana_rides\""));
		// The Twitter user name is kept in the device's preferences as well as shown.
		assertEquals("ana_rides", Globals.mSharedPreferences.getString("twitter_username", ""));

		// Unlinking asks first; "no" keeps the link.
		s = device.run("click lFacebook");
		assertTrue(s, s.contains("-- dialog"));
		s = device.run("dialog " + device.activity().getString(R.string.no));
		assertTrue(s, s.contains("#tvFacebookUser \"Ana\""));
		device.run("click lFacebook");
		s = device.run("dialog " + device.activity().getString(R.string.yes));
		// Unlinked, the user view has no text left, hence the newline right after its id.
		assertTrue(s, s.contains("#tvFacebookUser\n"));
		// Unlinking also clears the stored Facebook id and the stored Twitter token.
		assertEquals("", Globals.mSharedPreferences.getString("facebook_id", ""));
		device.run("click lTwitter");
		s = device.run("dialog " + device.activity().getString(R.string.yes));
		assertTrue(s, s.contains("#tvTwitterUser\n"));
		assertEquals("", Globals.mSharedPreferences.getString("twitter_key_token", ""));
	}

	@Test
	public void h13_getHelpFaqOrTutorialVideo() {
		settingsOf(rider("ana"));
		String s = device.run("click btnVerVideo");
		// The video link is the server address followed by the app's relative video path; the
		// newline makes the match end there.
		String video = com.ixtevo.weride.sync.SyncDefinitions.SERVER_ADDRESS + device.activity().getString(R.string.uRLIntroVideo);
		assertTrue(s, s.contains("intent: android.intent.action.VIEW " + video + "\n"));
		device.run("click btnHelp");
		s = device.run("click mFaqCell");
		assertTrue(s, device.fragment("fragment-FAQ") instanceof FaqFragment);
		assertTrue(s, s.contains("How do I record a ride?"));
	}

	@Test
	public void h14_contactSupportByMail() {
		settingsOf(rider("ana"));
		device.run("click btnHelp");
		String s = device.run("click mContactCell");
		assertTrue(s, s.contains("android.intent.action.SENDTO mailto:"));
		// The mail body is URL-encoded, so "User name: ana" and the address appear with percent
		// escapes.
		assertTrue(s, s.contains("User%20name%3A%20ana") && s.contains("ana%40example.com"));
	}

	@Test
	@Config(qualifiers = "es-rES")
	public void h15_shopInWeShop() {
		Store.User ana = rider("ana");
		startAs(ana);
		device.run("click tabProfile");
		String s = device.run("click rbWeShop");
		assertTrue(s, device.fragment("fragment-weshop") instanceof WeShopFragment);
		WebView wv = (WebView) device.find("webView");
		// The shop's first page carries the rider's id in its path.
		String home = "https://shop.example/weride/login/weride/" + ana.uid() + "?mui=1";
		assertEquals(home, shadowOf(wv).getLastLoadedUrl());

		// The rider follows a link in the shop; Back returns to the shop's first page.
		android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, home, null);
		client.onPageFinished(wv, home);
		String product = "https://shop.example/weride/product/12";
		client.onPageStarted(wv, product, null);
		client.onPageFinished(wv, product);
		// Back from a product page reloads the home page and stays on the WeShop screen.
		s = device.run("back");
		assertEquals(home, shadowOf(wv).getLastLoadedUrl());
		assertTrue(s, device.fragment("fragment-weshop") instanceof WeShopFragment);
	}

	@Test
	public void h16_viewAnImageFullScreenAndSaveIt() throws Exception {
		Store.User ana = rider("ana"), bea = rider("bea");
		store.addFriends(ana.id, bea.id);
		byte[] photo = jpeg();
		String url = store.savePictureBytes(photo);
		// Holds the store's monitor while the new activity's fields are changed, so both steps
		// happen together.
		synchronized (store) {
			store.addActivity(bea, 6).fields.put("PhotoUrl", url);
		}
		startAs(ana);
		device.run("click tabProfile");
		// Tapping the image in bea's timeline item opens the full-screen image viewer.
		String s = device.run("click lMessageImage");
		assertTrue(s, device.fragment("fragment-image") instanceof ImageFragment);
		device.run("click btnSave");
		// The file is saved under Pictures/WeRide with the last path segment of the picture's URL
		// as its name.
		File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WeRide"),
				url.substring(url.lastIndexOf('/') + 1));
		assertTrue(saved.getPath(), saved.isFile());
		assertTrue(java.util.Arrays.equals(photo, Files.readAllBytes(saved.toPath())));
		// The saved path must also have been handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
	}
}
