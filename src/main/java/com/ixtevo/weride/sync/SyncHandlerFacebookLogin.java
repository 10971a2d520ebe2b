package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.Subscription;
import com.ixtevo.weride.obj.User;

import java.util.Date;

/**
 * Logs in with a Facebook ID, like SyncHandlerLogin with the profile data in place of the password.
 * The reply is the same full user and ends in the public user field. Error 401 means no account has
 * this FacebookID, 402 that an account with this mail exists without it.
 */
public class SyncHandlerFacebookLogin extends SyncHandler {
	/**
	 * Stays null until a response has been parsed.
	 */
	public User user = null;
	private String facebookID = "";
	private String mail = "";
	private String userName = "";
	private String fullName = "";
	private int gender = 0;
	private Date birthDate = null;
	private String countryCode = "";
	private String cityName = "";

	public SyncHandlerFacebookLogin(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	@Override
	protected String getMethod() {
		return "/facebook_login";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("FacebookID", facebookID);
		data.put("Mail", mail);
		data.put("UserName", userName);
		data.put("FullName", fullName);
		data.put("Gender", gender);
		setParamDate("Birthday", birthDate, data);
		data.put("CountryCode", countryCode);
		data.put("CityName", cityName);
		data.put("DeviceToken", Globals.getDeviceToken());
		data.put("DeviceType", 2);
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		// The same fields SyncHandlerLogin reads, into a new User per response.
		user = new User();
		user.setID(stringFromJSON("ID", data));
		user.setUserID(stringFromJSON("UserID", data));
		user.setUserName(stringFromJSON("Username", data));
		user.setFullName(stringFromJSON("FirstName", data));
		user.setCountry(stringFromJSON("CountryName", data));
		user.setCountryID(stringFromJSON("CountryID", data));
		user.setBio(stringFromJSON("Bio", data));
		user.setNumFriends(stringFromJSON("NumFriends", data));
		user.setNumGroups(stringFromJSON("NumGroups", data));
		user.setNumRoutes(stringFromJSON("NumRoutes", data));
		user.setPictureURL(stringFromJSON("Picture", data));
		user.setMail(stringFromJSON("Mail", data));
		user.setPhone(stringFromJSON("Telephone", data));
		user.setRelationType(intFromJSON("RelationType", data));
		user.setCityName(stringFromJSON("CityName", data));
		user.setProvinceName(stringFromJSON("ProvinceName", data));
		user.setProvinceID(stringFromJSON("ProvinceID", data));
		user.setPostalCode(stringFromJSON("PostalCode", data));
		user.setPrivacity(intFromJSON("Privacity", data));
		user.setPilot(booleanFromJSON("Pilot", data));
		user.setGender(intFromJSON("Gender", data));
		user.setBirthday(dateFromJSON("Birthday", data));
		user.setUserUnits(intFromJSON("Units", data, 0));
		user.setDataDownloaded(true);

		if (intFromJSON("ValidatedMail", data, -1) == 0) {
			user.setMailValidated(false);
			user.setTimeElapsedSinceRegister(intFromJSON("ElapsedTimeSinceRegister", data));
		} else {
			user.setMailValidated(true);
		}

		// "Motos" and "Subscriptions" are required, as in the login reply.
		for (JsonNode m : data.get("Motos")) {
			Moto moto = new Moto();
			moto.setID(stringFromJSON("ID", m));
			moto.setMarcaUrl(stringFromJSON("MarcaUrl", m));
			moto.setModelUrl(stringFromJSON("ModelUrl", m));
			moto.setMotoID(stringFromJSON("MotoID", m));
			moto.setMake(stringFromJSON("MotoBrand", m));
			moto.setModel(stringFromJSON("MotoModel", m));
			moto.setYear(stringFromJSON("MotoYear", m));
			moto.setPictureURL(stringFromJSON("MotoPicture", m));
			moto.setIsDefault(booleanFromJSON("Default", m));
			user.getUserMotos().add(moto);
		}

		for (JsonNode m : data.get("Subscriptions")) {
			Subscription subscription = new Subscription();
			subscription.setID(intFromJSON("ID", m));
			subscription.setmSubscriptionType(intFromJSON("SubscriptionType", m));
			subscription.setmSubscriptionState(intFromJSON("State", m));
			subscription.setmExpirationDate(dateTimeFromJSON("ExpirationDate", m));
			subscription.setmTransactionNumber(stringFromJSON("TransactionNumber", m));
			subscription.setmTransactionData(stringFromJSON("TransactionData", m));
			user.getUserSubscriptions().add(subscription);
		}

		return true;
	}
}
