/*
 * Downloads the models for one motorcycle brand, extending SyncHandler directly. The identifier
 * set through setMakeID is sent as "Brand". Each reply element becomes a Model, with its
 * identifier from "Modelo_Url" and its name from "nom_model", and replaces the list's previous
 * contents.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Model;

import java.util.ArrayList;

public class SyncHandlerGetModels extends SyncHandler {
	/**
	 * Empty by default, so a request built before setMakeID sends an empty "Brand" value.
	 */
	private String makeID = "";
	private ArrayList<Model> models = new ArrayList<Model>();
	
	public SyncHandlerGetModels(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getMakeID() {
		return makeID;
	}
	
	public void setMakeID(String makeID) {
		this.makeID = makeID;
	}
		
	public ArrayList<Model> getModels() {
		return models;
	}
	
	@Override
	protected String getMethod() {
		return "/get_moto_models";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("Brand", makeID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		models.clear();
		for (JsonNode obj : data) {
			Model model = new Model();
			model.setIdentifier(stringFromJSON("Modelo_Url", obj));
			model.setName(stringFromJSON("nom_model", obj));
			models.add(model);
		}
		return true;
	}
}
