/*
 * Logs in with email and password. The request also carries the device token and a fixed device
 * type. processJSON turns the reply into a new User with profile fields, a mail-validation state,
 * motorcycles and subscriptions. The User is available from getUser once a response has been
 * processed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.Subscription;
import com.ixtevo.weride.obj.User;

public class SyncHandlerLogin extends SyncHandler {
	/**
	 * Null until processJSON runs; each later call replaces it with a new object.
	 */
	private User user = null;
	private String email = "";
	private String password = "";
	
	public SyncHandlerLogin(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public User getUser() {
		return user;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	protected String getMethod() {
		return "/login";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("Mail", email);
		data.put("Password", password);
		// The token is read from Globals when the request is built, so a token set after that is
		// not sent.
		data.put("DeviceToken", Globals.getDeviceToken());
		// The device type is the integer 2 on every login from this handler.
		data.put("DeviceType", 2);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// A fresh User per response, so a User obtained earlier from getUser keeps its old values.
		user = new User();
		user.setID(stringFromJSON("ID", data));
		user.setUserID(stringFromJSON("UserID", data));
		user.setUserName(stringFromJSON("Username", data));
		// The server's FirstName fills the user's full name.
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
		// Flags the object as filled from server data, as opposed to a User built locally.
		user.setDataDownloaded(true);
				
		int mailValidated = intFromJSON("ValidatedMail", data, -1);
		
		// Only a value of exactly 0 marks the mail unvalidated and stores the elapsed time since
		// registration; 1, -1 or any other value takes the else branch and counts as validated.
		if (mailValidated == 0) {
			user.setMailValidated(false);
			user.setTimeElapsedSinceRegister(intFromJSON("ElapsedTimeSinceRegister", data));			
		} else {
			user.setMailValidated(true);
		}
		
		JsonNode motos = data.get("Motos");
		
		// Each Motos element becomes a Moto appended to the user's list in response order,
		// carrying its default flag.
		for (JsonNode m : motos) {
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

		JsonNode subscriptions = data.get("Subscriptions");

		// Subscriptions are read like in the insert handler, except that the ID here comes
		// straight from intFromJSON rather than being parsed from a string.
		for (JsonNode m : subscriptions) {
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
