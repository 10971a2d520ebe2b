/*
 * Builds the request that marks or unmarks another user as a favorite friend. The caller sets the
 * target user ID and the flag, and the inherited sync flow then takes the endpoint path from
 * getMethod and the JSON body from fillRequestParams.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerUpdateFavorite extends SyncHandlerAuth {

    /**
     * Stays an empty string until setToUserID is called, and fillRequestParams sends it without
     * any check.
     */
    private String toUserID = "";
    private boolean favorite = false;

    public SyncHandlerUpdateFavorite(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getToUserID() {
        return toUserID;
    }
    public void setToUserID(String toUserID) {
        this.toUserID = toUserID;
    }

    public boolean isFavorite() {
        return favorite;
    }
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    protected String getMethod() {
        return "/update_favorite_friend";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        data.put("ToUserID", toUserID);
        // Written through the base helper rather than data.put, so the flag is encoded the way
        // setParamBool encodes every boolean.
        setParamBool("Favorite", favorite, data);
    }
}
