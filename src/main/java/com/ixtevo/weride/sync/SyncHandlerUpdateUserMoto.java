/*
 * Updates one of the user's motorcycles. The caller sets a Moto, and fillRequestParams sends its
 * two IDs together with its picture and default flag.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Moto;

public class SyncHandlerUpdateUserMoto extends SyncHandlerAuth {
    private Moto moto = new Moto();

    public SyncHandlerUpdateUserMoto(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public Moto getMoto() {
        return moto;
    }
    public void setMoto(Moto moto) {
        this.moto = moto;
    }


    @Override
    protected String getMethod() {
        return "/update_user_moto";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        // getID goes out as UserMotoID and getMotoID goes out as MotoID. The connect handler fills
        // these from the reply's ID and MotoID fields, so keep the pairs matched.
        data.put("UserMotoID", moto.getID());
        data.put("MotoID", moto.getMotoID());
        data.put("Picture", moto.getPictureURL());
        setParamBool("Default", moto.getIsDefault(), data);
    }

}
