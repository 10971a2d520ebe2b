/*
 * Loads a group's full profile from the server into a Group object supplied by the caller.
 * setGroup must be called first, because fillRequestParams reads that group's ID to build the
 * request. processJSON writes every parsed field back onto that same object, so anyone holding the
 * reference sees the update. The photo and point-of-interest lists are emptied and rebuilt on each
 * reply.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.GroupPoint;
import com.ixtevo.weride.obj.WRImage;

public class SyncHandlerGetGroupInfo extends SyncHandlerAuth {
	/**
	 * Null until setGroup is called, yet both fillRequestParams and processJSON dereference it.
	 */
	private Group group = null;
	
	public SyncHandlerGetGroupInfo(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public void setGroup(Group group) {
		this.group = group;
	}
	
	public Group getGroup() {
		return group;	
	}

	@Override
	protected String getMethod() {
		return "/get_group_info";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", group.getGroupID());
	}	

	@Override
	protected boolean processJSON(JsonNode data) {
		group.setGroupID(stringFromJSON("ID", data));
		group.setGroupName(stringFromJSON("Name", data));
		group.setPictureURL(stringFromJSON("Picture", data));
		group.setCity(stringFromJSON("City", data));
		group.setNumMembers(intFromJSON("NumMembers", data));
		group.setTotalNumMembers(intFromJSON("TotalNumMembers", data));
		group.setCategoryName(stringFromJSON("CategoryName", data));
		group.setDescription(stringFromJSON("Description", data));
		group.setCategoryID(stringFromJSON("CategoryID", data));
		group.setUserID(stringFromJSON("UserID", data));
		// The creator ID is read from the same "UserID" key as the user ID, so the two end up
		// equal.
		group.setCreateID(stringFromJSON("UserID", data));
		
		group.setLongitude(doubleFromJSON("Longitude", data));
		group.setLatitude(doubleFromJSON("Latitude", data));
		
		group.setNumRoutes(intFromJSON("NumRoutes", data));
		
		group.setRelationType(intFromJSON("RelationType", data));
		
		group.setIsPublic(booleanFromJSON("Public", data));

		group.setIsOwner(booleanFromJSON("IsOwner", data));
		
		group.setWeSpotActive(booleanFromJSON("WeSpotActive", data));
		
		group.setCountryName(stringFromJSON("Country", data));		
		group.setCountryCode(stringFromJSON("CountryCode", data));

		// Photos are cleared even when "Files" is missing, so such a reply leaves the group with
		// no photos and does not set the downloaded flag.
		group.getPhotosGroup().clear();
		if (data.has("Files")) {
			group.setDataDownloaded(true);
			JsonNode filesArray = arrayFromJSON("Files", data);
			for (JsonNode file : filesArray) {
				// Each file becomes a WRImage built from its FileID, UserID and FileName, passed
				// in that order.
				group.getPhotosGroup().add(new WRImage(stringFromJSON("FileID", file), 
														    stringFromJSON("UserID", file),
														    stringFromJSON("FileName", file)));
			}
		}
		
		group.setSilenced(intFromJSON("Silenced", data));
		group.setWeb(stringFromJSON("Web", data));
		group.setEmail(stringFromJSON("Mail", data));		
		group.setAddress(stringFromJSON("Address", data));
		group.setFax(stringFromJSON("Fax", data));
		group.setPublicCategoryID(stringFromJSON("PublicCategoryID", data));
		group.setTwitterID(stringFromJSON("TwitterID", data));
		group.setTwitterName(stringFromJSON("TwitterUserName", data));
		group.setInstagramID(stringFromJSON("InstagramID", data));		
		group.setFacebookID(stringFromJSON("FacebookID", data));
		group.setFacebookName(stringFromJSON("FacebookPage", data));
		group.setFacebookToken(stringFromJSON("FacebookAccessToken", data));
		group.setBackGroundImage(stringFromJSON("BackgroundImage", data));
		group.setPhone(stringFromJSON("Telephone", data));

		// Points of interest follow the same pattern as the photos: the list is emptied first and
		// rebuilt only from a "POI" array. Each entry takes its longitude, latitude and title.
		group.getPois().clear();
		if (data.has("POI")) {
			JsonNode arr = data.get("POI");
			for (JsonNode objPOI : arr) {
				GroupPoint pOI = new GroupPoint();
				pOI.setLongitude(doubleFromJSON("Longitude", objPOI));
				pOI.setLatitude(doubleFromJSON("Latitude", objPOI));
				pOI.setTitle(stringFromJSON("Title", objPOI));
				group.getPois().add(pOI);
			}
		}
		
		return true;
	}
}
