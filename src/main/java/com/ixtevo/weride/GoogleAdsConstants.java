/*
 * Holds ad unit identifiers as constants, one banner per screen area plus two interstitials, along
 * with one static counter.
 */
package com.ixtevo.weride;

public class GoogleAdsConstants {
    public static final String GOOGLE_ADS_BANNER_ID_GROUPS = "YOUR_AD_UNIT_ID_BANNER_GROUPS";
    public static final String GOOGLE_ADS_BANNER_ID_USERS = "YOUR_AD_UNIT_ID_BANNER_USERS";
    public static final String GOOGLE_ADS_BANNER_ID_NEAR_ROUTES = "YOUR_AD_UNIT_ID_BANNER_NEAR_ROUTES";
    public static final String GOOGLE_ADS_BANNER_ID_FAVOURITE_ROUTES = "YOUR_AD_UNIT_ID_BANNER_FAVOURITE_ROUTES";
    public static final String GOOGLE_ADS_BANNER_ID_SEARCH_ROUTES_RESULT = "YOUR_AD_UNIT_ID_BANNER_SEARCH_ROUTES_RESULT";
    public static final String GOOGLE_ADS_BANNER_ID_USER_PROFILE = "YOUR_AD_UNIT_ID_BANNER_USER_PROFILE";
    public static final String GOOGLE_ADS_BANNER_ID_MY_BIKES = "YOUR_AD_UNIT_ID_BANNER_MY_BIKES";
    public static final String GOOGLE_ADS_BANNER_ID_WECHAT = "YOUR_AD_UNIT_ID_BANNER_WECHAT";
    public static final String GOOGLE_ADS_BANNER_ID_ACTIVITY = "YOUR_AD_UNIT_ID_BANNER_ACTIVITY";

    public static final String GOOGLE_ADS_INTERSTITIAL_ID_ACTIVITY = "YOUR_AD_UNIT_ID_INTERSTITIAL_ACTIVITY";
    public static final String GOOGLE_ADS_INTERSTITIAL_ID_GROUPS_MAP = "YOUR_AD_UNIT_ID_INTERSTITIAL_GROUPS_MAP";

    /**
     * Because this field is static and non-final, a single count is shared by every reader and
     * writer in the process. It starts at 0, and nothing here resets it, so it returns to 0 only
     * when the process is recreated.
     */
    public static int groupsMapInterstitialCounter = 0;
}
