// Replacement of the app's backend for this machine, not the real server: account, profile, motos,
// place lists and subscriptions (server-api.md §2.1-2.4, §2.10).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Accounts and sessions, profile and settings, timeline and requests, motorbikes, the place and
 * catalogue lists, and subscriptions. Also UserListItem ({@link #userListItem}), which the lists
 * of other domains reuse.
 */
public final class AccountApi {

	/** A plausible e-mail address. */
	static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private AccountApi() {
	}

	public static void register(Map<String, Api> apis) {
		// §2.1 account / session
		apis.put("register", AccountApi::register);
		apis.put("login", AccountApi::login);
		apis.put("user_connect", AccountApi::userConnect);
		apis.put("logout", AccountApi::logout);
		apis.put("facebook_login", AccountApi::facebookLogin);
		apis.put("weride_facebook_merge_accounts", AccountApi::mergeFacebook);
		apis.put("check_username", AccountApi::checkUsername);
		apis.put("password_recovery", AccountApi::passwordRecovery);
		apis.put("resend_validation_mail", AccountApi::resendValidationMail);
		apis.put("update_device_token", AccountApi::updateDeviceToken);
		apis.put("set_user_last_access", AccountApi::setLastAccess);
		apis.put("getCurrentStoreVersion", AccountApi::currentVersion);
		// §2.2 profile / settings
		apis.put("get_user", AccountApi::getUser);
		apis.put("get_user_config", AccountApi::getUserConfig);
		apis.put("update_user", AccountApi::updateUser);
		apis.put("update_user_units", (s, c) -> {
			int units = c.i("Units", -1);
			if (units != 0 && units != 1)
				throw new ApiError(ApiError.INVALID, "Choose kilometres or miles.");
			c.user().units = units;
			return null;
		});
		apis.put("get_user_units", (s, c) -> Json.obj().put("Units", Integer.toString(c.user().units)));
		apis.put("update_user_privacity", (s, c) -> {
			c.user().privacity = c.i("Privacity");
			return null;
		});
		apis.put("get_user_privacity", (s, c) -> Json.obj().put("Privacity", c.user().privacity));
		apis.put("update_user_notifications_perms", (s, c) -> {
			Store.User u = c.user();
			int n = c.i("Notifications", -1);
			if (n < 0)
				throw new ApiError(ApiError.INVALID, "The notification settings could not be read.");
			u.notifications = n;
			return null;
		});
		apis.put("get_user_notifications_perms", (s, c) -> Json.obj().put("notifications_perms", Integer.toString(c.user().notifications)));
		apis.put("update_user_visibility", (s, c) -> {
			c.user().visibility = c.s("Public");
			return null;
		});
		apis.put("get_user_visibility", (s, c) -> Json.obj().put("visibility", c.user().visibility));
		apis.put("get_user_timeline", AccountApi::timeline);
		apis.put("get_user_requests", AccountApi::requests);
		apis.put("accept_request", (s, c) -> answerRequest(s, c, true));
		apis.put("reject_request", (s, c) -> answerRequest(s, c, false));
		// §2.3 motos
		apis.put("get_moto_brands", AccountApi::makes);
		apis.put("get_moto_models", AccountApi::models);
		apis.put("get_moto_years", AccountApi::years);
		apis.put("add_user_moto", AccountApi::addUserMoto);
		apis.put("update_user_moto", AccountApi::updateUserMoto);
		apis.put("add_new_user_moto", AccountApi::addNewUserMoto);
		apis.put("del_user_moto", AccountApi::deleteUserMoto);
		apis.put("get_user_motos", AccountApi::userMotos);
		// §2.4 place lists
		apis.put("get_countries", AccountApi::countries);
		apis.put("get_provinces", (s, c) -> places(s, c, true));
		apis.put("get_cities", (s, c) -> places(s, c, false));
		// §2.10 subscriptions
		apis.put("insert_pending_subscription", AccountApi::insertPendingSubscription);
		apis.put("update_subscription_expiration_date", AccountApi::updateSubscription);
	}

	// ---------------------------------------------------------------- user and moto JSON

	/** UserFull (server-api.md §1.10): the caller's own account after login, connect or register. */
	public static ObjectNode userFull(Store store, Store.User u) {
		ObjectNode o = profile(store, u, null);
		o.put("PostalCode", u.postalCode);
		o.put("ProvinceID", u.provinceId);
		o.put("Units", u.units);
		o.put("ValidatedMail", Json.b(u.validatedMail));
		o.put("ElapsedTimeSinceRegister", elapsedSinceRegister(u));
		ArrayNode subs = o.putArray("Subscriptions");
		for (Store.Subscription s : u.subscriptions)
			subs.add(subscription(s, false));
		return o;
	}

	/** UserListItem: ID, UserID, Username (and UserName), Picture, CountryName, Moto, HasMoto. */
	public static ObjectNode userListItem(Store store, Store.User u) {
		ObjectNode o = Json.obj();
		o.put("ID", u.uid());
		o.put("UserID", u.uid());
		o.put("Username", u.userName);
		o.put("UserName", u.userName);
		o.put("Picture", u.picture);
		Store.Country c = store.country(u.countryId);
		o.put("CountryName", c == null ? "" : c.name);
		Store.Moto m = u.defaultMoto();
		o.put("Moto", m == null ? "" : m.description());
		o.put("HasMoto", Json.b(m != null));
		return o;
	}

	/** MotoBrief: ID, MotoID, MarcaUrl, ModelUrl, MotoBrand, MotoModel, MotoYear, MotoPicture, Default. */
	public static ObjectNode motoBrief(Store.Moto m) {
		ObjectNode o = Json.obj();
		o.put("ID", Long.toString(m.id));
		o.put("MotoID", Long.toString(m.catalog.id));
		o.put("MarcaUrl", m.catalog.brandId);
		o.put("ModelUrl", m.catalog.modelId);
		o.put("MotoBrand", m.catalog.brand);
		o.put("MotoModel", m.catalog.model);
		o.put("MotoYear", m.catalog.year);
		o.put("MotoPicture", m.picture);
		o.put("Default", Json.b(m.isDefault));
		return o;
	}

	/**
	 * The /get_user fields of u, with RelationType as viewer sees it (0 for null; 1 for u itself, as
	 * the client's profile screen expects: no friend request, friends, groups and routes open).
	 */
	static ObjectNode profile(Store store, Store.User u, Store.User viewer) {
		ObjectNode o = Json.obj();
		o.put("ID", u.uid());
		o.put("UserID", u.uid());
		o.put("Username", u.userName);
		o.put("FirstName", u.firstName);
		Store.Country c = store.country(u.countryId);
		o.put("CountryName", c == null ? "" : c.name);
		o.put("CountryID", u.countryId);
		o.put("Bio", u.bio);
		o.put("NumFriends", Integer.toString(store.userCount("NumFriends", u)));
		o.put("NumGroups", Integer.toString(store.userCount("NumGroups", u)));
		o.put("NumRoutes", Integer.toString(store.userCount("NumRoutes", u)));
		o.put("Picture", u.picture);
		o.put("Mail", u.mail);
		o.put("Telephone", u.telephone);
		o.put("RelationType", viewer != null && viewer.id == u.id ? 1 : store.relationType(viewer, u));
		o.put("CityName", u.cityName);
		Store.Place p = store.province(u.provinceId);
		o.put("ProvinceName", p == null ? "" : p.name);
		o.put("Privacity", u.privacity);
		o.put("Pilot", Json.b(u.pilot));
		o.put("Gender", u.gender);
		o.put("Birthday", u.birthday.isEmpty() ? "0000-00-00" : u.birthday);
		ArrayNode motos = o.putArray("Motos");
		for (Store.Moto m : u.motos)
			motos.add(motoBrief(m));
		return o;
	}

	static ObjectNode subscription(Store.Subscription s, boolean idAsText) {
		ObjectNode o = Json.obj();
		if (idAsText)
			o.put("ID", Long.toString(s.id));
		else
			o.put("ID", s.id);
		o.put("SubscriptionType", s.type);
		o.put("State", s.state);
		o.put("ExpirationDate", Json.dt(s.expirationDate));
		o.put("TransactionNumber", s.transactionNumber);
		o.put("TransactionData", s.transactionData);
		return o;
	}

	private static long elapsedSinceRegister(Store.User u) {
		return Math.max(0, (System.currentTimeMillis() - u.registeredAt) / 1000);
	}

	// ---------------------------------------------------------------- §2.1 account / session

	/** A nickname must be non-empty, without spaces, and free (other than for {@code self}). */
	private static String checkUserName(Store store, String name, Store.User self, int code) throws ApiError {
		String n = name == null ? "" : name.trim();
		if (n.isEmpty())
			throw new ApiError(code, "Enter a user name.");
		if (n.chars().anyMatch(Character::isWhitespace))
			throw new ApiError(code, "The user name may not contain spaces.");
		Store.User other = store.userByName(n);
		if (other != null && other != self)
			throw new ApiError(code == ApiError.INVALID ? ApiError.TAKEN : code, "The user name " + n + " is already taken.");
		return n;
	}

	private static String checkMail(Store store, String mail, Store.User self) throws ApiError {
		String m = mail == null ? "" : mail.trim();
		if (m.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter your e-mail address.");
		if (!MAIL.matcher(m).matches())
			throw new ApiError(ApiError.INVALID, "The e-mail address is not valid.");
		Store.User other = store.userByMail(m);
		if (other != null && other != self)
			throw new ApiError(ApiError.TAKEN, "There is already an account with the e-mail address " + m + ".");
		return m;
	}

	static JsonNode register(Store store, Call c) throws ApiError {
		String name = checkUserName(store, c.s("UserName"), null, ApiError.INVALID);
		String mail = checkMail(store, c.s("Mail"), null);
		String password = c.s("Password");
		if (password.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter a password.");
		Store.User u = store.addUser(name, mail, password);
		Store.Country country = store.country(c.st("CountryCode"));
		u.countryId = country == null ? "" : country.id;
		u.hasMoto = c.b("HasMoto");
		u.deviceType = c.i("DeviceType");
		u.loggedIn = true;
		store.sendMail(mail, "validation", u);
		return userFull(store, u);
	}

	static JsonNode login(Store store, Call c) throws ApiError {
		String login = c.st("Mail");
		String password = c.s("Password");
		if (login.isEmpty() || password.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter your e-mail and password.");
		Store.User u = store.userByMail(login);
		if (u == null)
			u = store.userByName(login);
		if (u == null || u.password.isEmpty() || !u.password.equals(password))
			throw new ApiError(ApiError.BAD_LOGIN, "The e-mail or the password is not correct.");
		if (!u.validatedMail && elapsedSinceRegister(u) > store.validationPeriodSeconds)
			throw new ApiError(505, "The validation period of your account is over. Validate your e-mail address to log in.");
		signIn(store, u, c);
		return userFull(store, u);
	}

	/** Marks the session open and keeps the device sent with the login, if any. */
	private static void signIn(Store store, Store.User u, Call c) {
		u.loggedIn = true;
		u.lastAccess = System.currentTimeMillis();
		if (c.has("DeviceType"))
			u.deviceType = c.i("DeviceType");
		if (!c.st("DeviceToken").isEmpty())
			setDeviceToken(store, u, c.st("DeviceToken"));
	}

	/** A device belongs to one account: the token moves from any other account to u. */
	private static void setDeviceToken(Store store, Store.User u, String token) {
		for (Store.User other : store.users())
			if (other != u && other.deviceToken.equals(token))
				other.deviceToken = "";
		u.deviceToken = token;
	}

	static JsonNode userConnect(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		u.loggedIn = true;
		u.lastAccess = System.currentTimeMillis();
		return userFull(store, u);
	}

	static JsonNode logout(Store store, Call c) {
		Store.User u = c.userOrNull();
		if (u != null) {
			u.loggedIn = false;
			u.deviceToken = "";
		}
		return null;
	}

	static JsonNode facebookLogin(Store store, Call c) throws ApiError {
		String facebookId = c.st("FacebookID");
		if (facebookId.isEmpty())
			throw new ApiError(-1, "The Facebook account could not be read.");
		Store.User u = store.userByFacebookId(facebookId);
		if (u == null) {
			String mail = facebookMail(store, c);
			Store.User byMail = store.userByMail(mail);
			if (byMail != null) {
				if (!byMail.facebookId.isEmpty())
					throw new ApiError(ApiError.REFUSED, "The account of " + mail + " is linked to another Facebook account.");
				throw new ApiError(402, "There is already an account with the e-mail address " + mail + ". Enter its password to link it.");
			}
			String name = checkUserName(store, c.s("UserName"), null, 401);
			u = store.addUser(name, mail, "");
			u.facebookId = facebookId;
			// Facebook vouches for the mail, and without one there is nothing to validate.
			u.validatedMail = true;
			fillFromFacebook(store, u, c);
		}
		signIn(store, u, c);
		return userFull(store, u);
	}

	static JsonNode mergeFacebook(Store store, Call c) throws ApiError {
		String facebookId = c.st("FacebookID");
		if (facebookId.isEmpty())
			throw new ApiError(-1, "The Facebook account could not be read.");
		String mail = facebookMail(store, c);
		Store.User u = store.userByMail(mail);
		if (u == null)
			throw new ApiError(ApiError.NOT_FOUND, "There is no account with the e-mail address " + mail + ".");
		if (!u.facebookId.isEmpty() && !u.facebookId.equals(facebookId))
			throw new ApiError(ApiError.REFUSED, "This account is linked to another Facebook account.");
		if (u.password.isEmpty() || !u.password.equals(c.s("Password")))
			throw new ApiError(501, "The password is not correct.");
		Store.User other = store.userByFacebookId(facebookId);
		if (other != null && other != u)
			throw new ApiError(ApiError.REFUSED, "This Facebook account is linked to the account " + other.userName + ".");
		u.facebookId = facebookId;
		fillFromFacebook(store, u, c);
		signIn(store, u, c);
		return userFull(store, u);
	}

	/**
	 * The request's Mail, else what Facebook told the server about that id ("" when neither): the
	 * store's facebookMails, else the profile of the Facebook stand-in's identity on this machine
	 * (weride.facebook.id / weride.facebook.email, as its Graph /me answers it).
	 */
	private static String facebookMail(Store store, Call c) {
		String mail = c.st("Mail");
		if (mail.isEmpty()) {
			String id = c.st("FacebookID");
			String known = store.facebookMails.get(id);
			if (known == null && id.equals(System.getProperty("weride.facebook.id", "").trim()))
				known = System.getProperty("weride.facebook.email");
			mail = known == null ? "" : known.trim();
		}
		return mail;
	}

	/** Copies the Facebook profile into the fields the account leaves empty. */
	private static void fillFromFacebook(Store store, Store.User u, Call c) {
		String fullName = c.st("FullName").isEmpty() ? c.st("FirstName") : c.st("FullName");
		if (u.firstName.isEmpty())
			u.firstName = fullName;
		if (u.gender == 0)
			u.gender = c.i("Gender");
		if (u.birthday.isEmpty())
			u.birthday = c.date("Birthday");
		if (u.cityName.isEmpty())
			u.cityName = c.st("CityName");
		if (u.countryId.isEmpty()) {
			Store.Country country = store.country(c.st("CountryCode"));
			u.countryId = country == null ? "" : country.id;
		}
	}

	static JsonNode checkUsername(Store store, Call c) {
		Store.User u = store.userByName(c.s("UserName"));
		return Json.obj().put("exists", Json.b(u != null)).put("Is_facebook", Json.b(u != null && !u.facebookId.isEmpty()));
	}

	static JsonNode passwordRecovery(Store store, Call c) throws ApiError {
		String mail = c.st("mail");
		if (mail.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter your e-mail address.");
		Store.User u = store.userByMail(mail);
		if (u == null)
			throw new ApiError(ApiError.NOT_FOUND, "There is no account with the e-mail address " + mail + ".");
		store.sendMail(u.mail, "password_recovery", u);
		return null;
	}

	static JsonNode resendValidationMail(Store store, Call c) throws ApiError {
		String login = c.st("Mail");
		if (login.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter your e-mail address.");
		Store.User u = store.userByMail(login);
		if (u == null)
			u = store.userByName(login);
		if (u == null)
			throw new ApiError(ApiError.NOT_FOUND, "There is no account with the e-mail address " + login + ".");
		if (u.validatedMail)
			throw new ApiError(ApiError.REFUSED, "The e-mail address " + u.mail + " is already validated.");
		store.sendMail(u.mail, "validation", u);
		return null;
	}

	static JsonNode updateDeviceToken(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		setDeviceToken(store, u, c.st("DeviceToken"));
		u.deviceType = c.i("DeviceType");
		return null;
	}

	static JsonNode setLastAccess(Store store, Call c) throws ApiError {
		c.user().lastAccess = System.currentTimeMillis();
		return null;
	}

	static JsonNode currentVersion(Store store, Call c) {
		return Json.obj().put("Version", store.storeVersion);
	}

	// ---------------------------------------------------------------- §2.2 profile / settings

	static JsonNode getUser(Store store, Call c) throws ApiError {
		Store.User caller = c.user();
		String other = c.st("UserIDInfo");
		Store.User target = other.isEmpty() ? caller : store.user(other);
		if (target == null)
			throw new ApiError(ApiError.NOT_FOUND, "This user does not exist.");
		ObjectNode o = profile(store, target, caller);
		// One's own profile also carries what the personal data form edits.
		if (target == caller) {
			o.put("PostalCode", target.postalCode);
			o.put("ProvinceID", target.provinceId);
		}
		return o;
	}

	static JsonNode getUserConfig(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		ObjectNode o = profile(store, u, null);
		o.remove("RelationType");
		o.put("PostalCode", u.postalCode);
		o.put("ProvinceID", u.provinceId);
		Store.Moto def = u.defaultMoto();
		o.put("HasMoto", Json.b(def != null || u.hasMoto));
		o.put("Moto", def == null ? "" : def.description());
		o.put("Favorite", 0);
		o.put("Units", u.units);
		o.put("Notifications", u.notifications);
		ArrayNode motos = o.putArray("Motos");
		for (Store.Moto m : u.motos)
			motos.add(motoEntry(m).put("UserName", u.userName));
		return o;
	}

	static JsonNode updateUser(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		// Check everything before changing anything.
		String name = c.has("UserName") ? checkUserName(store, c.s("UserName"), u, ApiError.INVALID) : u.userName;
		String mail = c.has("Mail") ? checkMail(store, c.s("Mail"), u) : u.mail;
		String countryId = u.countryId;
		if (c.has("Country")) {
			Store.Country country = store.country(c.st("Country"));
			if (country == null && !c.st("Country").isEmpty())
				throw new ApiError(ApiError.INVALID, "Choose your country.");
			countryId = country == null ? "" : country.id;
		}
		String picture = store.savePicture(c.sOrNull("Picture"), u.picture);

		u.userName = name;
		u.mail = mail;
		if (!c.s("Password").isEmpty())
			u.password = c.s("Password");
		u.countryId = countryId;
		if (!c.st("DeviceToken").isEmpty())
			setDeviceToken(store, u, c.st("DeviceToken"));
		if (c.has("Telephone"))
			u.telephone = c.st("Telephone");
		if (c.has("CityName"))
			u.cityName = c.st("CityName");
		if (c.has("HasMoto"))
			u.hasMoto = c.b("HasMoto");
		if (c.has("Bio"))
			u.bio = c.s("Bio");
		if (c.has("FirstName"))
			u.firstName = c.st("FirstName");
		if (c.has("Gender"))
			u.gender = c.i("Gender");
		if (c.has("Birthday"))
			u.birthday = c.date("Birthday");
		if (c.has("Pilot"))
			u.pilot = c.b("Pilot");
		if (c.has("ProvinceID"))
			u.provinceId = c.st("ProvinceID");
		if (c.has("PostalCode"))
			u.postalCode = c.st("PostalCode");
		if (c.has("Privacity"))
			u.privacity = c.i("Privacity");
		if (!picture.equals(u.picture)) {
			u.picture = picture;
			if (!picture.isEmpty())
				store.addActivity(u, 21).fields.put("PhotoUrl", picture);
		}
		return null;
	}

	static JsonNode timeline(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		List<Store.Activity> seen = new ArrayList<>();
		for (Store.Activity a : store.activities)
			if (a.userId == u.id || a.audience.contains(u.id) || store.areFriends(u.id, a.userId))
				seen.add(0, a);
		return c.page(seen, a -> {
			Store.User actor = store.user(a.userId);
			ObjectNode row = Json.obj();
			row.put("RequestID", Long.toString(a.id));
			row.put("UserID", Long.toString(a.userId));
			row.put("UserName", actor == null ? "" : actor.userName);
			row.put("Picture", actor == null ? "" : actor.picture);
			row.put("RequestType", Integer.toString(a.type));
			row.put("RequestDate", Json.date(a.time));
			row.setAll(a.fields);
			return row;
		});
	}

	static JsonNode requests(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		ArrayNode out = Json.arr();
		for (Store.Request r : store.requests) {
			if (r.status != 0 || r.toUserId != u.id)
				continue;
			Store.User from = store.user(r.fromUserId);
			ObjectNode row = out.addObject();
			row.put("RequestID", Long.toString(r.id));
			row.put("UserID", Long.toString(r.fromUserId));
			row.put("UserName", from == null ? "" : from.userName);
			row.put("Picture", from == null ? "" : from.picture);
			row.put("RequestType", Integer.toString(r.type));
			row.put("RequestDate", Json.date(r.created));
			row.put("GroupID", r.groupId == 0 ? "" : Long.toString(r.groupId));
			row.put("GroupName", r.groupName);
			row.put("IsPublic", Json.b(r.groupPublic));
		}
		return out;
	}

	static JsonNode answerRequest(Store store, Call c, boolean accept) throws ApiError {
		Store.User u = c.user();
		Store.Request r = store.request(c.st("RequestID"));
		if (r == null || r.toUserId != u.id)
			throw new ApiError(ApiError.NOT_FOUND, "This request does not exist.");
		if (r.status != 0)
			throw new ApiError(ApiError.REFUSED, "This request has already been answered.");
		store.answerRequest(r, accept);
		if (accept && r.type == 1) {
			Store.User from = store.user(r.fromUserId);
			if (from != null)
				FriendApi.friendActivity(store, u, from);
		}
		return null;
	}

	// ---------------------------------------------------------------- §2.3 motos

	static JsonNode makes(Store store, Call c) {
		ArrayNode out = Json.arr();
		for (Store.Make m : store.makes)
			out.addObject().put("Marca_Url", m.id).put("Marca", m.name);
		return out;
	}

	static JsonNode models(Store store, Call c) {
		ArrayNode out = Json.arr();
		for (Store.Make m : store.makes)
			if (m.id.equals(c.st("Brand")))
				for (Store.Model model : m.models)
					out.addObject().put("Modelo_Url", model.id).put("nom_model", model.name);
		return out;
	}

	static JsonNode years(Store store, Call c) {
		ArrayNode out = Json.arr();
		for (Store.Make m : store.makes)
			for (Store.Model model : m.models)
				if (model.id.equals(c.st("Model")))
					for (Store.CatalogMoto y : model.years)
						out.addObject().put("ID", Long.toString(y.id)).put("Anio", y.year);
		return out;
	}

	/** MotoBrief with Verified: an entry of /add_user_moto, /update_user_moto and the moto lists. */
	private static ObjectNode motoEntry(Store.Moto m) {
		ObjectNode o = motoBrief(m);
		o.put("Verified", Json.b(m.catalog.verified));
		return o;
	}

	private static void motoActivity(Store store, Store.User u, Store.Moto m, int type) {
		Store.Activity a = store.addActivity(u, type);
		a.fields.put("MotoID", Long.toString(m.catalog.id));
		a.fields.put("MotoBrand", m.catalog.brand);
		a.fields.put("MotoModel", m.catalog.model);
		a.fields.put("MotoYear", m.catalog.year);
		a.fields.put("PhotoUrl", m.picture);
	}

	static JsonNode addUserMoto(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Store.Moto existing = store.moto(u, c.st("UserMotoID"));
		if (existing != null)
			return updateMoto(store, c, u, existing);
		Store.CatalogMoto cm = store.catalogMoto(c.st("MotoID"));
		if (cm == null)
			throw new ApiError(ApiError.INVALID, "Choose the brand, model and year of the motorbike.");
		String picture = store.savePicture(c.sOrNull("Picture"), "");
		Store.Moto m = store.addMoto(u, cm, picture, c.b("Default"));
		motoActivity(store, u, m, 23);
		return motoEntry(m);
	}

	static JsonNode updateUserMoto(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Store.Moto m = store.moto(u, c.st("UserMotoID"));
		if (m == null)
			throw new ApiError(ApiError.NOT_FOUND, "This motorbike is not in your list.");
		return updateMoto(store, c, u, m);
	}

	private static JsonNode updateMoto(Store store, Call c, Store.User u, Store.Moto m) throws ApiError {
		String motoId = c.st("MotoID");
		Store.CatalogMoto cm = motoId.isEmpty() ? m.catalog : store.catalogMoto(motoId);
		if (cm == null)
			throw new ApiError(ApiError.INVALID, "Choose the brand, model and year of the motorbike.");
		String picture = store.savePicture(c.sOrNull("Picture"), m.picture);
		m.catalog = cm;
		if (c.b("Default"))
			store.setDefaultMoto(u, m);
		if (!picture.equals(m.picture)) {
			m.picture = picture;
			if (!picture.isEmpty())
				motoActivity(store, u, m, 22);
		}
		return motoEntry(m);
	}

	static JsonNode addNewUserMoto(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		String brand = c.st("Marca"), model = c.st("Model"), year = c.st("Any");
		if (brand.isEmpty() || model.isEmpty() || year.isEmpty())
			throw new ApiError(ApiError.INVALID, "Enter the brand, model and year of the motorbike.");
		String picture = store.savePicture(c.sOrNull("Picture"), "");
		Store.CatalogMoto cm = store.addCustomMoto(brand, model, year);
		ObjectNode o = Json.obj();
		o.put("MotoID", Long.toString(cm.id));
		String entryId = "";
		if (c.b("AddUserMoto")) {
			Store.Moto m = store.addMoto(u, cm, picture, false);
			motoActivity(store, u, m, 23);
			entryId = Long.toString(m.id);
		}
		o.put("ID", entryId);
		o.put("MotoPicture", picture);
		o.put("MotoBrand", brand);
		o.put("MotoModel", model);
		o.put("MotoYear", year);
		o.put("Verified", 0);
		return o;
	}

	static JsonNode deleteUserMoto(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		Store.Moto m = store.moto(u, c.st("MotoID"));
		if (m == null)
			throw new ApiError(ApiError.NOT_FOUND, "This motorbike is not in your list.");
		store.deleteMoto(u, m);
		return null;
	}

	static JsonNode userMotos(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		ArrayNode out = Json.arr();
		for (Store.Moto m : u.motos)
			out.add(motoEntry(m).put("UserID", u.uid()).put("UserName", u.userName));
		return out;
	}

	// ---------------------------------------------------------------- §2.4 place lists

	static JsonNode countries(Store store, Call c) {
		String search = Store.norm(c.s("CountryID"));
		ArrayNode out = Json.arr();
		for (Store.Country country : store.countries)
			if (search.isEmpty() || country.id.equals(search) || Store.norm(country.code).equals(search)
					|| Store.norm(country.name).contains(search))
				out.addObject().put("ID", country.id).put("Name", country.name).put("Code", country.code);
		return out;
	}

	static JsonNode places(Store store, Call c, boolean provinces) {
		ArrayNode out = Json.arr();
		Store.Country country = store.country(c.st("CountryID"));
		if (country != null)
			for (Store.Place p : provinces ? country.provinces : country.cities)
				out.addObject().put("ID", p.id).put("Name", p.name);
		return out;
	}

	// ---------------------------------------------------------------- §2.10 subscriptions

	private static void record(Store store, Call c) {
		ObjectNode copy = c.body.deepCopy();
		copy.put("method", c.method);
		store.subscriptionCalls.add(copy);
	}

	static JsonNode insertPendingSubscription(Store store, Call c) throws ApiError {
		record(store, c);
		Store.User u = c.user();
		int type = c.i("Type", -1);
		if (type != 1 && type != 2)
			throw new ApiError(ApiError.INVALID, "Unknown subscription type.");
		return subscription(store.addSubscription(u, type), true);
	}

	/**
	 * Keeps the transaction the client reports. The purchase is never verified with a store here,
	 * so the subscription stays pending and gets no expiration date.
	 */
	static JsonNode updateSubscription(Store store, Call c) throws ApiError {
		record(store, c);
		Store.User u = c.user();
		Store.Subscription s = store.subscription(c.l("ID", -1));
		if (s == null || s.userId != u.id)
			throw new ApiError(ApiError.NOT_FOUND, "This subscription does not exist.");
		s.transactionNumber = c.s("TransactionNumber");
		s.transactionData = c.s("TransactionData");
		return subscription(s, true);
	}
}
