/*
 * Sends a new motorcycle's make, model, year and picture to /add_new_user_moto and keeps the
 * server's reply. Callers set the fields before the request. fillRequestParams copies them in
 * after SyncHandlerAuth has added UserID. processJSON later overwrites the same fields with the
 * values the server returns, so after completion the getters read the server's version.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddMoto extends SyncHandlerAuth {
	
	private String marca = "";
	private String model = "";
	private String year = "";
    private String picture = "";
    private boolean isAddUserMoto = false;

	/**
	 * Only set from the response in processJSON; it stays empty until a reply has been processed.
	 */
	private String motoID = "";
	private String ID = "";

    private boolean verified = false;
	
	public SyncHandlerAddMoto (Context ctx, SyncHandlerDelegate delegate){
		super(ctx, delegate);
	}
	public String getMarca() {
		return marca;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	
	 public String getMotoID(){
        return motoID;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public boolean isAddUserMoto() {
        return isAddUserMoto;
    }

    public void setAddUserMoto(boolean isAddUserMoto) {
        this.isAddUserMoto = isAddUserMoto;
    }

    public boolean getIsVerified(){
        return verified;
    }

    public String getID(){
        return ID;
    }
	@Override
	protected String getMethod() {
		return "/add_new_user_moto";
	}
	
	 @Override
	    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		 	super.fillRequestParams(mapper, data);
	        data.put("Marca", marca);
	        data.put("Model", model);	        
	        data.put("Any", year);
            data.put("Picture", picture);
            // The flag goes through setParamBool rather than data.put, so its form in the request
            // is whatever that helper writes.
            setParamBool("AddUserMoto", isAddUserMoto, data);
	    }
	
	@Override
    protected boolean processJSON(JsonNode json) {

        motoID = stringFromJSON("MotoID", json);
        ID = stringFromJSON("ID", json);
        // From here on the request inputs are replaced by the server's values, so sending again
        // reuses what the server returned rather than what the caller set.
        picture = stringFromJSON( "MotoPicture", json);
        marca = stringFromJSON("MotoBrand", json);
        model = stringFromJSON("MotoModel", json);
        year = stringFromJSON("MotoYear", json);
        verified = booleanFromJSON("Verified", json);

	    return true;
	}

}
