/*
 * Links a motorcycle to the user through /add_user_moto, using one Moto object for both the
 * request values and the reply. fillRequestParams reads the Moto's IDs, picture and default flag
 * after SyncHandlerAuth adds UserID. processJSON then writes the server's fields back into that
 * same object.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Moto;

public class SyncHandlerAddUserMoto extends SyncHandlerAuth {

    /**
     * setMoto swaps in the caller's object, which processJSON then changes in place. A caller that
     * kept the reference sees the server's values without calling getMoto.
     */
    private Moto moto = new Moto();

    public SyncHandlerAddUserMoto(Context ctx, SyncHandlerDelegate delegate){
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
        return "/add_user_moto";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("UserMotoID", moto.getID());
        data.put("MotoID", moto.getMotoID());
        data.put("Picture", moto.getPictureURL());
        setParamBool("Default", moto.getIsDefault(), data);
    }

    @Override
    protected boolean processJSON(JsonNode json) {

        moto.setID(stringFromJSON("ID", json));
        moto.setPictureURL(stringFromJSON("MotoPicture", json));
        moto.setMake(stringFromJSON("MotoBrand", json));
        moto.setModel(stringFromJSON("MotoModel", json));
        moto.setYear(stringFromJSON("MotoYear", json));
        moto.setMarcaUrl(stringFromJSON("MarcaUrl", json));
        moto.setModelUrl(stringFromJSON("ModelUrl", json));
        moto.setVerified(booleanFromJSON("Verified", json));
        moto.setIsDefault(booleanFromJSON("Default", json));

        return true;
    }

}
