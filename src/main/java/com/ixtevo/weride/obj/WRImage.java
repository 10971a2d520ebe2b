/*
 * Holds one image's ID, uploader ID and URL, and deletes that image from a group or a route on the
 * server. Each delete method builds a new delete handler, gives it this image's ID and the target,
 * and starts it. The call returns at once, and the outcome reaches the supplied delegate later.
 */
package com.ixtevo.weride.obj;

import android.content.Context;

import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteGroupFile;
import com.ixtevo.weride.sync.SyncHandlerDeleteRouteFile;

public class WRImage extends BaseObject {

    private String uploaderUserID = "";
    private String pictureURL = "";
    private String ID = "";

    // ----------------------------------------------------------------------------
    //region Constructor
    // ----------------------------------------------------------------------------
    public WRImage(String ID, String uploaderUserID, String pictureURL) {
        // The arguments replace the empty-string defaults exactly as given, including null.
        this.ID = ID;
        this.uploaderUserID = uploaderUserID;
        this.pictureURL = pictureURL;

    }
    //endregion

    //region Getters, Setter

    public String getUploaderUserID() {
        return uploaderUserID;
    }

    public void setUploaderUserID(String userID) {
        this.uploaderUserID = userID;
    }

    public String getURL() {
        return this.pictureURL;
    }


    public void setURL(String url) {
        this.pictureURL = url;
    }

    //endregion

    public void deleteImageFromGroup(Context ctx, SyncHandlerDelegate delegate, String group){
        // A new handler is made for each call, so repeated deletes run as independent requests.
        SyncHandlerDeleteGroupFile sh = new SyncHandlerDeleteGroupFile(ctx, delegate);
        sh.setFileID(this.ID);
        sh.setGroup(group);
        sh.start();
    }

    /**
     * The route fragment itself is passed to the handler's constructor as the receiver of the
     * outcome.
     */
    public void deleteImageFromRoute(Context ctx, RouteDetailsFragment delegate, String route){
        SyncHandlerDeleteRouteFile sh = new SyncHandlerDeleteRouteFile(ctx, delegate);
        sh.setFileID(this.ID);
        sh.setRoute(route);
        sh.start();
    }

}
