package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.Date;

/**
 * Logs in with a Facebook ID, like SyncHandlerLogin with the profile data in place of the password.
 * The reply is the same full user and ends in the public user field. Error 401 means no account has
 * this FacebookID, 402 that an account with this mail exists without it.
 */
public class SyncHandlerFacebookLogin extends SyncHandlerLogin {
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
		// The login's keys (the device's token and type), with the profile in place of the
		// credentials.
		super.fillRequestParams(mapper, data);
		data.put("FacebookID", facebookID);
		data.put("Mail", mail);
		data.put("UserName", userName);
		data.put("FullName", fullName);
		data.put("Gender", gender);
		setParamDate("Birthday", birthDate, data);
		data.put("CountryCode", countryCode);
		data.put("CityName", cityName);
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		// The reply is read as the login reply.
		boolean parsed = super.processJSON(data);
		user = getUser();
		return parsed;
	}
}
