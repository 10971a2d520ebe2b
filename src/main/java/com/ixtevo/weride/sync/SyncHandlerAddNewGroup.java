/*
 * Collects a new group's settings through setters, then fillRequestParams writes them into the
 * /add_group body. Scalar fields go in under the server's key names, several of which differ from
 * the field names: email becomes Mail, phone Telephone, facebookName FacebookPage, twitterName
 * TwitterUserName. Members and points of interest become JSON arrays built with the given mapper.
 * Every field has a default, so any setter can be skipped and its key is still sent.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.GroupPoint;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

/**
 * Creates a group owned by the caller, with the same keys /update_group takes. Pictures are Base64
 * text, "" for none; members go as their internal IDs. The reply is not read.
 */
public class SyncHandlerAddNewGroup extends SyncHandlerAuth {
	private String name = "";
	private String description = "";
	private int categoryID = 0;
	private String pictureURL = "";
	private String backgroundImage = "";
	/**
	 * Defaults to true, unlike SyncHandlerAddRoute's false, so a group is public unless
	 * setIsPublic(false) is called.
	 */
	private boolean isPublic = true;
	private ArrayList<User> members = new ArrayList<User>();
	private String cityName = "";
	private double latitude = 0;
	private double longitude = 0;
	private String countryCode = "";
	private String web = "";
	private String email = "";
	private String phone = "";
	private String address = "";
	private String publicCategoryID = "";
	private String facebookID = "";
	private String facebookToken = "";
	private String facebookName = "";
	private String twitterID = "";
	private String twitterName = "";
	private ArrayList<GroupPoint> pois = new ArrayList<GroupPoint>();

	public SyncHandlerAddNewGroup(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * The list is stored, not copied, and read when the body is built. Changes made to it before
	 * sending show up in the request.
	 */
	public void setMembers(ArrayList<User> members) {
		this.members = members;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPublicCategoryID(String publicCategoryID) {
		this.publicCategoryID = publicCategoryID;
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}

	public void setFacebookName(String facebookName) {
		this.facebookName = facebookName;
	}

	public void setTwitterID(String twitterID) {
		this.twitterID = twitterID;
	}

	public void setTwitterName(String twitterName) {
		this.twitterName = twitterName;
	}

	public void setPois(ArrayList<GroupPoint> pois) {
		this.pois = pois;
	}

	@Override
	protected String getMethod() {
		return "/add_group";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		// The SyncHandlerAuth keys go in first. The group keys follow and would replace any base
		// key of the same name.
		super.fillRequestParams(mapper, data);
		data.put("GroupName", name);
		data.put("Description", description);
		// CategoryID goes as a JSON number from the int field, while PublicCategoryID below is
		// sent as text.
		data.put("CategoryID", categoryID);
		data.put("Picture", pictureURL);
		data.put("BackgroundImage", backgroundImage);
		// Public, Latitude and Longitude go through the setParam helpers rather than put, so their
		// wire form is set by those helpers.
		setParamBool("Public", isPublic, data);
		data.put("CityName", cityName);
		setParamDouble("Latitude", latitude, data);
		setParamDouble("Longitude", longitude, data);
		data.put("CountryCode", countryCode);
		data.put("Web", web);
		data.put("Mail", email);
		data.put("Telephone", phone);
		data.put("Address", address);
		data.put("PublicCategoryID", publicCategoryID);
		data.put("FacebookID", facebookID);
		data.put("FacebookPage", facebookName);
		// facebookToken is sent under FacebookAccessToken.
		data.put("FacebookAccessToken", facebookToken);
		data.put("TwitterID", twitterID);
		data.put("TwitterUserName", twitterName);

		// Members is always an array; it stays empty for a public group.
		ArrayNode arr = mapper.createArrayNode();
		// Only each member's getID() is sent. A user whose ID is "" still adds an "" entry.
		for (User u : members)
			arr.add(u.getID());
		data.set("Members", arr);

		// arr is pointed at a fresh node rather than cleared, so the Members array already set
		// keeps its contents.
		arr = mapper.createArrayNode();
		ObjectNode obj;
		for (GroupPoint point : pois) {
			// A new object is made for each point because the array keeps references to the nodes
			// added to it. Reusing one node would turn every entry into the last point.
			obj = mapper.createObjectNode();
			// A point titled "Bridge" at 41.4, 2.2 gives
			// {"Latitude":41.4,"Longitude":2.2,"Title":"Bridge"}.
			obj.put("Latitude", point.getLatitude());
			obj.put("Longitude", point.getLongitude());
			obj.put("Title", point.getTitle());
			arr.add(obj);
		}
		data.set("Pois", arr);
	}
}
