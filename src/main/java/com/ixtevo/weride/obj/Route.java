/*
 * Holds a route's summary, including its name, location, owner, counters and city coordinates,
 * plus lists of comments, photos and points that are created on the first get. Route declares no
 * save or setAllData of its own, so its fields are filled only through setters and
 * loadFotosFromArray. totalTime and totalMeters can be set outright or built up with the inc
 * methods. loadFotosFromArray keeps the File records whose RefID equals the route's ID. Two
 * separate flags record whether the route data and the comments have been downloaded.
 */
package com.ixtevo.weride.obj;

import java.util.ArrayList;

public class Route extends BaseObject {

	private String ID = "";
	private String routeName = "";
	private String routeLocation = "";
	private String routeHash = "";
	private int totalTime = 0;
	private int totalMeters = 0;
	private int numLikes = 0;
	private int numComments = 0;
	private String countryID = "";
	private String countryName = "";
	private String imageURL = "";
	private String userName = "";
	private String userID = "";
	private String userIDHash = "";
	private String description = "";
	private int routeType = 0;
	private boolean isPublic = false;
	private boolean iLike = false;
	private boolean isMine = false;
	private double lonCity = 0;
	private double latCity = 0;

	/**
	 * These three lists stay null until their getter is first called, so the count methods can
	 * return 0 without allocating anything.
	 */
	private ArrayList<Comment> comments = null;
	private ArrayList<WRImage> photosRoute = null;
	private ArrayList<RoutePoint> points = null;
	private boolean dataDownloaded = false;
	
	/**
	 * Kept apart from dataDownloaded, so the comments and the rest of the route data can be marked
	 * as loaded independently.
	 */
	private boolean commentsDownloaded = false;

	public Route() {
		super();
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	/**
	 * Adds to the running total instead of replacing it. For example, setTotalTime(600) and then
	 * incTotalTime(300) leaves 900. The sum is a plain int addition and wraps around past
	 * Integer.MAX_VALUE.
	 */
	public void incTotalTime(int totalTime) {
		this.totalTime += totalTime;
	}

	public int getTotalMeters() {
		return totalMeters;
	}

	public void setTotalMeters(int totalMeters) {
		this.totalMeters = totalMeters;
	}

	/**
	 * Accumulates in the same way as incTotalTime. For example, 1200 plus 350 gives 1550.
	 */
	public void incTotalMeters(int totalMeters) {
		this.totalMeters += totalMeters;
	}

	public int getNumLikes() {
		return numLikes;
	}

	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}

	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getRouteLocation() {
		return routeLocation;
	}

	public void setRouteLocation(String routeLocation) {
		this.routeLocation = routeLocation;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getRouteType() {
		return routeType;
	}

	public void setRouteType(int routeType) {
		this.routeType = routeType;
	}

	public boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean getILike() {
		return iLike;
	}

	public void setILike(boolean iLike) {
		this.iLike = iLike;
	}

	public boolean getIsMine() {
		return isMine;
	}

	public void setIsMine(boolean isMine) {
		this.isMine = isMine;
	}

	public double getLonCity() {
		return lonCity;
	}

	public void setLonCity(double lonCity) {
		this.lonCity = lonCity;
	}

	public double getLatCity() {
		return latCity;
	}

	public void setLatCity(double latCity) {
		this.latCity = latCity;
	}

	public ArrayList<Comment> getComments() {
		if (comments == null)
			comments = new ArrayList<Comment>();
		return comments;
	}

	public int getCommentsCount() {
		if (comments == null)
			return 0;
		else
			return comments.size();
	}

	/**
	 * Returns the route's photo list and creates it on the first call. It is the same live list
	 * that loadFotosFromArray replaces the contents of.
	 */
	public ArrayList<WRImage> getPhotosGroup() {
		if (photosRoute == null)
			photosRoute = new ArrayList<WRImage>();
		return photosRoute;
	}

	public int getPhotosGroupCount() {
		if (photosRoute == null)
			return 0;
		else
			return photosRoute.size();
	}

	/**
	 * Returns the live list, so points a caller appends stay on the route.
	 */
	public ArrayList<RoutePoint> getPoints() {
		if (points == null)
			points = new ArrayList<RoutePoint>();
		return points;
	}
	
	/**
	 * Stores the given reference as it is. If it is null, the next getPoints creates an empty list
	 * and getPointsCount returns 0.
	 */
	public void setPoints(ArrayList<RoutePoint> points) {
		this.points = points;
	}

	public int getPointsCount() {
		if (points == null)
			return 0;
		else
			return points.size();
	}

	public boolean getDataDownloaded() {
		return dataDownloaded;
	}

	public void setDataDownloaded(boolean dataDownloaded) {
		this.dataDownloaded = dataDownloaded;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserIDHash() {
		return userIDHash;
	}

	public void setUserIDHash(String userIDHash) {
		this.userIDHash = userIDHash;
	}

	public String getRouteHash() {
		return routeHash;
	}

	public void setRouteHash(String routeHash) {
		this.routeHash = routeHash;
	}

	public String getCountryID() {
		return countryID;
	}

	public void setCountryID(String countryID) {
		this.countryID = countryID;
	}

	public boolean getCommentsDownloaded() {
		return commentsDownloaded;
	}

	public void setCommentsDownloaded(boolean commentsDownloaded) {
		this.commentsDownloaded = commentsDownloaded;
	}

	public void loadFotosFromArray(ArrayList<File> photos) {
		if (photosRoute == null)
			photosRoute = new ArrayList<WRImage>();
		else
			photosRoute.clear();
		// Photos of one route come in a row; stop once that run has ended
		for (File tmpPhoto: photos){
			// Matches on the route's ID, so setID must be called before loading. Each record's
			// RefID must be non-null, because equals is called on it.
			if (tmpPhoto.getRefID().equals(ID))
				photosRoute.add(new WRImage(tmpPhoto.getID(),tmpPhoto.getRefID(),tmpPhoto.getFileURL()));
			else{
				// The loop breaks only once something has matched. For example, with RefIDs [X, R,
				// R, Y] and ID R, the method keeps two photos and stops at Y. If no record
				// matches, the whole list is scanned and the photo list stays empty.
				if (photosRoute.size() > 0)
					break;
			}
		}
	}

	

}
