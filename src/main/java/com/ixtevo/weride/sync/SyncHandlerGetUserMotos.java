/*
 * Fetches motorcycles from /get_user_motos and maps each reply element to a Moto. All of them go
 * into one list, which getMotos returns and each reply rebuilds.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtevo.weride.obj.Moto;

import java.util.ArrayList;

public class SyncHandlerGetUserMotos extends SyncHandlerAuth {
    private ArrayList<Moto> motos = new ArrayList<>();

    public SyncHandlerGetUserMotos(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public ArrayList<Moto> getMotos() {
        return this.motos;
    }

    @Override
    protected String getMethod() {
        return "/get_user_motos";
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Clearing first leaves the list holding only this reply's motorcycles, in reply order.
        this.motos.clear();
        Moto m;

        for(JsonNode obj : data ) {
            m = new Moto();
            m.setID(this.stringFromJSON("ID", obj));
            m.setMotoID(this.stringFromJSON("MotoID", obj));
            m.setIsDefault(this.booleanFromJSON("Default",obj));
            // Here the user ID comes from each element's UserID key, whereas the config handler
            // copies the parent user's ID.
            m.setUserID(this.stringFromJSON("UserID", obj));
            m.setPictureURL(this.stringFromJSON("MotoPicture", obj));
            m.setUserName(this.stringFromJSON("UserName", obj));
            // MotoBrand fills the make and MotoModel fills the model.
            m.setMake(this.stringFromJSON("MotoBrand", obj));
            m.setModel(this.stringFromJSON("MotoModel", obj));
            m.setYear(this.stringFromJSON("MotoYear", obj));
            m.setMarcaUrl( this.stringFromJSON("MarcaUrl", obj) );
            m.setModelUrl( this.stringFromJSON("ModelUrl", obj) );
            m.setVerified( this.booleanFromJSON("Verified", obj) );
            this.motos.add(m);
        }

        return true;
    }
}
