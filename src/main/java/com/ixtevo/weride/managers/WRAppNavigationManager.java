/*
 * Singleton that records where the app should navigate after being opened from an Intent.
 * processNavigationIntent sorts intents into deep links and pushes; deep links fill jumpType and
 * routeID, which callers read through the getters and then clear with resetNavigationParameters.
 * Of the enum values, the shown code only ever sets jumpTypeNone and jumpTypeRouteDetail.
 */
package com.ixtevo.weride.managers;

import android.content.Intent;

import com.ixtevo.weride.base.BaseActivity;

public class WRAppNavigationManager extends BaseActivity{

    public JumpType getJumpType() {
        return jumpType;
    }

    public enum JumpType{
        jumpTypeNone,
        jumpTypeForumNewMessage,
        jumpTypeNewWallMessage,
        jumpTypeNewWallImage,
        jumpTypeNewWallRoute,
        jumpTypeWallPostLike,
        jumpTypeWallPostNewComment,
        jumpTypeBackOffice,
        jumpTypeSendGroupMessageRequest,
        jumpTypeSetGroupAdmin,
        jumpTypeActivateWeSpot,
        jumpTypeDeactivateWeSpot,
        jumpTypeShareRouteWithFriend,
        jumpTypeShareRouteWithGroup,
        jumpTypeRouteDetail,
        jumpTypeFriendRequest,
        jumpTypeChatActivateWeSpot,
        jumpTypeChatDeactivateWeSpot,
        jumpTypeChatSendImage,
        jumpTypeChatSendRoute,
        jumpTypeChatSendMessage,
        jumpTypeMassivePush,
        jumpTypeWeShop
    }
    private static final String TAG = "AppNavigation";
    private static WRAppNavigationManager INSTANCE = null;

    /**
     * Meaningful only while jumpType is jumpTypeRouteDetail; otherwise it keeps whatever value it
     * last had.
     */
    private int routeID;

    private JumpType jumpType = JumpType.jumpTypeNone;

    public int getRouteID() {
        return routeID;
    }

    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }

    public static WRAppNavigationManager getInstance(){
        if(INSTANCE == null){
            synchronized (WRAppNavigationManager.class){
                if(INSTANCE == null) //Double-check
                    INSTANCE = new WRAppNavigationManager();
            }
        }
        return INSTANCE;
    }

    /**
     * Intents whose data URI uses the werideapp scheme are treated as deep links; all others,
     * including intents with no data, go to processPush.
     */
    public void processNavigationIntent(Intent intent){
        if(intent.getData()!=null && intent.getData().getScheme().equals("werideapp")){
            processDeepLink(intent);
        } else {
            processPush(intent);
        }
    }

    /**
     * The URI host picks the jump type; for route detail the last path segment must parse as an
     * integer, e.g. host routes with segment 42 gives jumpTypeRouteDetail and routeID 42, while a
     * segment abc falls back to jumpTypeNone.
     */
    private void processDeepLink(Intent intent){
        jumpType = getJumpType(intent.getData().getHost());
        switch (jumpType) {
            case jumpTypeRouteDetail:
                try {
                    routeID = Integer.valueOf(intent.getData().getLastPathSegment());
                } catch (NumberFormatException e) {
                    jumpType = JumpType.jumpTypeNone;
                }
                break;
        }
    }

    private void processPush(Intent intent) {

    }

    /**
     * Host comparison ignores case, so Routes and ROUTES also match; any other host yields
     * jumpTypeNone.
     */
    private JumpType getJumpType(String navigation) {
        return ("routes".equalsIgnoreCase(navigation)?JumpType.jumpTypeRouteDetail:JumpType.jumpTypeNone);
    }

    /**
     * Call after the pending navigation has been handled so the same jump is not repeated.
     */
    public void resetNavigationParameters(){
        jumpType = JumpType.jumpTypeNone;
        routeID = 0;
    }

}
