/*
 * These acceptance tests cover signing up, logging in and out, recovering a password or
 * confirmation mail, Facebook login and resuming a session. Each test drives the app with
 * device.run text commands such as click, type, wait, dialog and swipe. Each command returns the
 * resulting screen as text, and the tests search that text for messages, while device.fragment and
 * device.find reach the live fragments and views. Server-side effects are read from the store:
 * user records, their login flag, device token, Facebook id and the mails sent. Each test adds its
 * riders before it starts the app with startNew or startAs. A Facebook identity is passed in
 * through system properties, which the @After method clears.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.ixtevo.weride.fragments.ChooseNickFragment;
import com.ixtevo.weride.fragments.ImportContactsFragment;
import com.ixtevo.weride.fragments.IntroFragment;
import com.ixtevo.weride.fragments.LoginFragment;
import com.ixtevo.weride.fragments.MainFragment;
import com.ixtevo.weride.fragments.ProfileTipFragment;
import com.ixtevo.weride.fragments.RememberPwdFragment;
import com.ixtevo.weride.fragments.UsageConditionsFragment;
import com.ixtevo.weride.fragments.WelcomeFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.sync.SyncDefinitions;

import org.junit.After;
import org.junit.Test;


import server.Store;

/** Jobs A1-A12 (start, account and session) and I3 (resume the session). */
public class AccountJobsTest extends JobTest {

	/**
	 * These are the system property keys in the order facebookIs fills them: id, display name,
	 * mail.
	 */
	private static final String[] FACEBOOK = { "weride.facebook.id", "weride.facebook.name", "weride.facebook.email" };

	/** Each test is a new process: the app's managers start empty, as after a launch. */
	@After
	public void forgetFacebook() {
		for (String p : FACEBOOK)
			System.clearProperty(p);
		// The current Facebook token is cleared too, so a following test starts with no Facebook
		// session even if this one signed in.
		AccessToken.setCurrentAccessToken(null);
	}

	// ---------------------------------------------------------------- helpers

	/** The Facebook identity the login stand-in signs in as. */
	private void facebookIs(String id, String name, String mail) {
		// All three are set together; a8 depends on none being set before its first click, so its
		// first Facebook attempt yields no identity.
		System.setProperty(FACEBOOK[0], id);
		System.setProperty(FACEBOOK[1], name);
		System.setProperty(FACEBOOK[2], mail);
	}

	/** From the intro: the login screen with both fields filled; answers the screen. */
	private String fillLogin(String mail, String password) {
		// This starts from the intro, where btnLogin opens the login form; submitting is a
		// separate click on the form's btnLogin, done by the caller.
		device.run("click btnLogin");
		device.run("type edUserName " + mail);
		// Only the screen after the last step is returned, which is the one showing the password
		// field's outcome.
		return device.run("type edPassword " + password);
	}

	/** Types a nickname and lets the 1-1.5 s pause that starts its check pass. */
	private String typeName(String field, String name) {
		device.run("type " + field + " " + name);
		// Waiting 1700 ms outlasts the pause, so the name check has finished before the caller
		// reads the screen or clicks.
		return device.run("wait 1700");
	}

	/** Registers through the intro and the register screen, up to the welcome screen. */
	private void registerAs(String name) {
		// The app is started here, so callers must not start it first; both a4 tests call only
		// registerAs.
		startNew();
		device.run("click btnRegister");
		typeName("et_username_register", name);
		device.run("type et_email_register " + name + "@example.com");
		device.run("type et_password_register secret1");
		String s = device.run("click btnRegister");
		// Registration counts as done only when the confirmation notice appears; dismissing it
		// leaves the welcome screen showing.
		assertTrue(s, s.contains("Follow its link to confirm your address"));
		device.run("dialog OK");
	}

	private boolean mailSent(String to, String kind) {
		// This scans every recorded mail and returns on the first one matching both recipient and
		// kind, so repeated mails don't change the result.
		for (Store.SentMail m : store.mails)
			if (m.to.equals(to) && m.kind.equals(kind))
				return true;
		return false;
	}

	private void assertMain() {
		// The fragment list serves as the failure message, showing what was on screen when the
		// check failed.
		assertTrue(device.fragments(), device.fragment("fragment-main") instanceof MainFragment);
	}

	// ---------------------------------------------------------------- A

	@Test
	public void a1_lookThroughTheIntroSlides() {
		startNew();
		ViewPager pager = (ViewPager) device.find("pager");
		assertEquals(5, pager.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			ImageView slide = (ImageView) device.find("slideImageView");
			// Each slide's drawable is looked up by name (slide_image1 to slide_image5) and
			// compared with the resource the shown image came from, so each slide must be on
			// screen before its swipe.
			int expected = device.activity().getResources().getIdentifier("slide_image" + (i + 1), "drawable", device.activity().getPackageName());
			assertEquals("slide " + (i + 1), expected, shadowOf(slide.getDrawable()).getCreatedFromResId());
			device.run("swipe pager left");
		}
		// Turning the phone keeps the slides.
		device.run("rotate");
		ImageView slide = (ImageView) device.find("slideImageView");
		assertEquals(5, ((ViewPager) device.find("pager")).getAdapter().getCount());
		assertNotNull(slide.getDrawable());
	}

	@Test
	public void a2_registerAnAccount() {
		// ana is added first so that her name is already taken at the second step.
		rider("ana");
		startNew();
		device.run("click btnRegister");
		// Mistake: a name with a space is never checked and keeps the button grey.
		typeName("et_username_register", "john doe");
		device.run("type et_email_register john@example.com");
		device.run("type et_password_register secret1");
		String s = device.run("click btnRegister");
		// A refused click shows in the returned text as the "is disabled" notice, so the assertion
		// works on text alone.
		assertTrue(s, s.contains("'btnRegister' is disabled"));
		// A taken name is checked and refused.
		typeName("et_username_register", "ana");
		s = device.run("click btnRegister");
		assertTrue(s, s.contains("'btnRegister' is disabled"));
		// A malformed mail is told when leaving its field.
		device.run("type et_email_register john@example");
		// The invalid-mail message appears when focus moves on to the password field, so s comes
		// from typing the password, not the mail.
		s = device.run("type et_password_register secret1");
		assertTrue(s, s.contains("The e-mail address is not valid."));
		device.run("dialog OK");
		// Typing again replaces the earlier values; "john" is free, so its check passes and the
		// button turns on.
		typeName("et_username_register", "john");
		device.run("type et_email_register john@example.com");
		device.run("type et_password_register secret1");
		s = device.run("click btnRegister");
		assertTrue(s, s.contains("Follow its link to confirm your address"));
		device.run("dialog OK");
		assertTrue(device.fragments(), device.fragment("fragment-welcome") instanceof WelcomeFragment);
		Store.User john = store.userByName("john");
		assertEquals("john@example.com", john.mail);
		// The store keeps the password as typed and the mail as not yet confirmed until the
		// validation link is used.
		assertEquals("secret1", john.password);
		assertFalse(john.validatedMail);
		assertTrue(mailSent("john@example.com", "validation"));
		assertEquals(john.uid(), Globals.getUserID());
		// A non-empty device token shows the device was registered with the account as part of
		// signing up.
		assertFalse(john.deviceToken.isEmpty());
	}

	@Test
	public void a3_readTheTermsOfUse() {
		startNew();
		device.run("click btnRegister");
		// This follows the link labelled "terms of use" inside the tvInfoRegistro text.
		device.run("link tvInfoRegistro terms of use");
		UsageConditionsFragment terms = (UsageConditionsFragment) device.fragment("fragment-usage-conditions");
		assertNotNull(device.fragments(), terms);
		WebView wv = (WebView) device.find("customWebView");
		// The terms page is the server address plus a fixed path.
		assertEquals(SyncDefinitions.SERVER_ADDRESS + "/weride/legal/terms.html", shadowOf(wv).getLastLoadedUrl());
		device.run("back");
		// Going back returns to the register form, not to the intro.
		assertNotNull(device.fragment("fragment-register"));
	}

	@Test
	public void a4_findMyPhoneContactsAfterRegistering() {
		rider("ana");
		registerAs("john");
		// Two phone contacts are added, but only ana's mail belongs to a rider, so the list has
		// exactly one row and Luis is absent.
		device.run("contact Ana Lopez 600111222 ana@example.com");
		device.run("contact Luis Perez 600333444 luis@example.com");
		String s = device.run("click btnImportarContactos");
		ImportContactsFragment fr = (ImportContactsFragment) device.fragment("fragment-import-contacts");
		assertNotNull(s, fr);
		assertTrue(s, s.contains("(1 rows)") && s.contains("\"ana@example.com\""));
		assertFalse(s, s.contains("luis@example.com"));
	}

	@Test
	public void a4_emptyAddressBookGoesToMain() {
		registerAs("john");
		// No contacts were added, so the import reports that none use the app, and Continue leads
		// to the main screen.
		String s = device.run("click btnImportarContactos");
		assertTrue(s, s.contains("None of your contacts uses WeRide yet."));
		device.run("dialog Continue");
		assertMain();
	}

	@Test
	public void a5_logInWithMailAndPassword() {
		Store.User ana = rider("ana");
		startNew();
		// Mistake: no password, no login.
		String s = fillLogin("ana@example.com", "");
		assertTrue(s, device.run("click btnLogin").contains("'btnLogin' is disabled"));
		// A wrong password gets the server's message.
		device.run("type edPassword secret2");
		s = device.run("click btnLogin");
		assertTrue(s, s.contains("The e-mail or the password is not correct."));
		assertFalse(ana.loggedIn);
		device.run("dialog OK");
		device.run("type edPassword secret1");
		device.run("click btnLogin");
		// A successful login first shows the profile tip, and "Not now" dismisses it.
		assertTrue(device.fragments(), device.fragment("fragment-profile-tip") instanceof ProfileTipFragment);
		device.run("click Not now");
		assertMain();
		assertTrue(ana.loggedIn);
		assertEquals(ana.uid(), Globals.getUserID());
		assertFalse(ana.deviceToken.isEmpty());
	}

	@Test
	public void a6_recoverAForgottenPassword() {
		rider("ana");
		startNew();
		device.run("click btnLogin");
		device.run("click tvRecoverPassword");
		assertTrue(device.fragment("fragment-remember-pwd") instanceof RememberPwdFragment);
		// Mistake: send with the field empty.
		String s = device.run("click btnRemember");
		// The empty field gives an error dialog, and no mail is recorded.
		assertTrue(s, s.contains("-- dialog") && s.contains("\"Error\""));
		assertTrue(store.mails.isEmpty());
		device.run("dialog OK");
		device.run("type edEmail ana@example.com");
		s = device.run("click btnRemember");
		assertTrue(s, s.contains("toast: An e-mail has been sent to you"));
		// After the mail is sent, the app returns to the login screen.
		assertTrue(device.fragments(), device.fragment("fragment-login") instanceof LoginFragment);
		assertTrue(mailSent("ana@example.com", "password_recovery"));
	}

	@Test
	public void a7_resendValidationMailWhenLoginSays505() {
		Store.User ana = store.addUser("ana", "ana@example.com", "secret1");
		// The registration is moved 200 hours back (720,000,000 ms). Together with the 7-hour case
		// below, this shows the confirmation period ends somewhere between 7 and 200 hours.
		ana.registeredAt -= 200L * 3600 * 1000;
		startNew();
		fillLogin("ana@example.com", "secret1");
		String s = device.run("click btnLogin");
		assertTrue(s, s.contains("run out") && s.contains("ana@example.com?"));
		s = device.run("dialog Resend");
		assertTrue(s, s.contains("A new confirmation e-mail has been sent to ana@example.com"));
		assertTrue(mailSent("ana@example.com", "validation"));
		// Resending the mail does not log the user in.
		assertFalse(ana.loggedIn);
	}

	@Test
	public void a7_resendValidationMailFromTheReminder() {
		Store.User ana = store.addUser("ana", "ana@example.com", "secret1");
		// Seven hours (25,200,000 ms) is still inside the period: the app only reminds and stays
		// on the main screen.
		ana.registeredAt -= 7L * 3600 * 1000;
		startAs(ana);
		String s = device.run("screen");
		assertTrue(s, s.contains("Do you want us to send it again?"));
		s = device.run("dialog Resend");
		assertTrue(s, s.contains("A new confirmation e-mail has been sent to ana@example.com"));
		assertTrue(mailSent("ana@example.com", "validation"));
		assertMain();
	}

	@Test
	public void a7_loggedOutWithResendOfferAfterTheValidationPeriod() {
		Store.User ana = store.addUser("ana", "ana@example.com", "secret1");
		ana.registeredAt -= 200L * 3600 * 1000;
		startAs(ana);
		String s = device.run("screen");
		assertTrue(s, s.contains("run out") && s.contains("ana@example.com?"));
		assertTrue(device.fragments(), device.fragment("fragment-intro") instanceof IntroFragment);
		assertFalse(ana.loggedIn);
		// An empty user id shows the app dropped the session, not just the screen.
		assertEquals("", Globals.getUserID());
		s = device.run("dialog Resend");
		assertTrue(s, s.contains("A new confirmation e-mail has been sent to ana@example.com"));
		assertTrue(mailSent("ana@example.com", "validation"));
	}

	@Test
	public void a8_logInWithFacebook() {
		Store.User ana = rider("ana");
		// The Facebook id is linked in advance, so a login with fb100 goes straight to the main
		// screen.
		ana.facebookId = "fb100";
		startNew();
		// Mistake: the Facebook dialog is cancelled (no identity): nothing happens.
		String s = device.run("click btnLoginWithFacebook");
		assertFalse(s, s.contains("-- dialog"));
		assertTrue(device.fragment("fragment-intro") instanceof IntroFragment);
		facebookIs("fb100", "Ana Lopez", "ana@example.com");
		device.run("click btnLoginWithFacebook");
		assertMain();
		assertTrue(ana.loggedIn);
		assertEquals(ana.uid(), Globals.getUserID());
	}

	@Test
	public void a9_chooseANicknameForANewFacebookAccount() {
		rider("ana");
		// The nickname made from the Facebook name is taken by someone else.
		rider("pablo.ruiz");
		facebookIs("fb200", "Pablo Ruiz", "pablo@example.com");
		startNew();
		device.run("click btnLoginWithFacebook");
		assertTrue(device.fragments(), device.fragment("fragment-choose-nick") instanceof ChooseNickFragment);
		// A name with a space is not checked; a taken one is refused.
		String s = typeName("edChooseUserName", "pa blo");
		assertTrue(s, device.run("click btnCheckNick").contains("'btnCheckNick' is disabled"));
		s = typeName("edChooseUserName", "ana");
		// A taken name raises the toast at check time and keeps the button disabled.
		assertTrue(s, s.contains("toast: Please choose a valid user name."));
		assertTrue(s, device.run("click btnCheckNick").contains("'btnCheckNick' is disabled"));
		typeName("edChooseUserName", "pablo");
		device.run("click btnCheckNick");
		assertMain();
		Store.User pablo = store.userByName("pablo");
		// The new account is stored with the Facebook id and the first name from the Facebook
		// identity.
		assertEquals("fb200", pablo.facebookId);
		assertEquals("Pablo Ruiz", pablo.firstName);
		assertEquals(pablo.uid(), Globals.getUserID());
	}

	@Test
	public void a10_mergeAFacebookLoginIntoMyAccount() {
		Store.User ana = rider("ana");
		facebookIs("fb300", "Ana Lopez", "ana@example.com");
		startNew();
		String s = device.run("click btnLoginWithFacebook");
		// The Facebook mail matches ana's account, so the app asks for her password to merge the
		// two instead of logging in.
		assertTrue(s, s.contains("#edMergePassword"));
		// Mistake: a wrong password.
		device.run("type edMergePassword secret2");
		s = device.run("dialog OK");
		assertTrue(s, s.contains("The password is not correct."));
		// A wrong merge password leaves the account unlinked, with an empty Facebook id.
		assertEquals("", ana.facebookId);
		device.run("dialog OK");
		// The failed attempt ends the merge, so the Facebook button has to be clicked again.
		device.run("click btnLoginWithFacebook");
		device.run("type edMergePassword secret1");
		device.run("dialog OK");
		assertMain();
		assertEquals("fb300", ana.facebookId);
		assertEquals(ana.uid(), Globals.getUserID());
	}

	@Test
	public void a11_logOut() {
		Store.User ana = rider("ana");
		// The flag is set on the store record so that the later assertFalse shows the logout
		// cleared it.
		ana.loggedIn = true;
		startAs(ana);
		device.run("click tabProfile");
		device.run("click rbConfig");
		device.run("click btnCloseSession");
		String s = device.run("click btnClose");
		assertTrue(s, device.fragment("fragment-intro") instanceof IntroFragment);
		assertFalse(ana.loggedIn);
		assertEquals("", Globals.getUserID());
		noScreenLeftBehind();
		// Another rider logs in on the same device and sees their own main screen and profile.
		Store.User bea = rider("bea");
		fillLogin("bea@example.com", "secret1");
		device.run("click btnLogin");
		device.run("click Not now");
		assertMain();
		device.run("click tabProfile");
		// The profile shows bea's nickname, so nothing of ana's session carried over.
		has(device.run("click rbProfile"), "#tvNick \"bea\"");
		assertEquals(bea.uid(), Globals.getUserID());
	}

	@Test
	public void a12_updateWhenTheStoreHasANewerVersion() {
		// The store reports version 99.0, which the app treats as newer than itself.
		store.storeVersion = "99.0";
		startNew();
		String s = device.run("screen");
		assertTrue(s, s.contains("A new version of WeRide is available."));
		s = device.run("dialog Update");
		// Update opens the market page for the app's package.
		assertTrue(s, s.contains("intent: android.intent.action.VIEW market://details?id=com.ixtevo.weride"));
	}

	// ---------------------------------------------------------------- I

	@Test
	public void i3_resumeMySessionWhenTheAppOpens() {
		Store.User ana = rider("ana");
		String base = System.getProperty("weride.api.base");
		// Mistake: open the app offline.
		System.setProperty("weride.api.base", "http://127.0.0.1:1");
		try {
			startAs(ana);
		} finally {
			// The base address is restored in finally, so Retry and any later test reach the
			// server even if startAs throws.
			System.setProperty("weride.api.base", base);
		}
		String s = device.run("screen");
		assertTrue(s, s.contains("Your user data could not be retrieved."));
		assertFalse(ana.loggedIn);
		s = device.run("dialog Retry");
		// After Retry no dialog is left, because the server is now reachable.
		assertFalse(s, s.contains("-- dialog"));
		assertMain();
		assertTrue(ana.loggedIn);
		// After resuming, the user manager holds ana's data, not just her id.
		assertEquals("ana", UserManagerWeRide.getInstance().getUser_2().getUserName());
	}
}
