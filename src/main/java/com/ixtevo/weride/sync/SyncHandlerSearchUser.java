package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

/**
 * Searches users by the given filters, one page of limit users from offset. Empty filters match
 * anything. Each response yields a new users list, so a list handed on to an adapter is never
 * cleared by a later page.
 */
public class SyncHandlerSearchUser extends SyncHandlerAuth {
	private String userName = "";
	private String firstName = "";
	private String cityName = "";
	private String countryID = "";
	private String provinceID = "";
	private String makeID = "";
	private String modelID = "";
	private int limit = 50;
	private int offset = 0;
	private ArrayList<User> users = new ArrayList<User>();

	public SyncHandlerSearchUser(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public ArrayList<User> getUsers() {
		return users;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setCountryID(String countryID) {
		this.countryID = countryID;
	}

	public void setProvinceID(String provinceID) {
		this.provinceID = provinceID;
	}

	public void setMakeID(String makeID) {
		this.makeID = makeID;
	}

	public void setModelID(String modelID) {
		this.modelID = modelID;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	protected String getMethod() {
		return "/search_user";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("UserName", userName);
		data.put("FirstName", firstName);
		data.put("CityName", cityName);
		data.put("CountryID", countryID);
		data.put("ProvinceID", provinceID);
		// Brand and Model carry the catalog ids, as in the /get_moto_models and /get_moto_years
		// requests.
		data.put("Brand", makeID);
		data.put("Model", modelID);
		data.put("Limit", limit);
		data.put("Offset", offset);
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		ArrayList<User> list = new ArrayList<User>();
		for (JsonNode obj : data) {
			User user = new User();
			user.setID(stringFromJSON("ID", obj));
			user.setUserID(stringFromJSON("UserID", obj));
			user.setUserName(stringFromJSON("Username", obj));
			user.setPictureURL(stringFromJSON("Picture", obj));
			user.setCountry(stringFromJSON("CountryName", obj));
			user.setHasMoto(booleanFromJSON("HasMoto", obj));
			// Like the member lists, the moto text is kept only when HasMoto is true.
			user.setMotoDesc(user.getHasMoto() ? stringFromJSON("Moto", obj) : "");
			list.add(user);
		}
		users = list;
		return true;
	}
}
