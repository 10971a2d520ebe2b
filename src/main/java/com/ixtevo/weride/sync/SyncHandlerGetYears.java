/*
 * Requests the years available for one model. setModelID supplies the value sent under Model, and
 * processJSON rebuilds the years list from the response, one Year per element, taking its ID and
 * Anio fields. Unlike most handlers here it extends SyncHandler rather than SyncHandlerAuth.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Year;

import java.util.ArrayList;

public class SyncHandlerGetYears extends SyncHandler {
	private String modelID = "";
	private ArrayList<Year> years = new ArrayList<Year>();
	
	public SyncHandlerGetYears(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public String getModelID() {
		return modelID;
	}

	public void setModelID(String modelID) {
		this.modelID = modelID;
	}
	
	public ArrayList<Year> getYears() {
		return years;
	}

	@Override
	protected String getMethod() {
		return "/get_moto_years";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("Model", modelID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Emptied before parsing so that repeated calls replace the list rather than extend it.
		years.clear();
		
		// Jackson's JsonNode iteration yields array elements for an array, field values for an
		// object and nothing for a scalar, so a scalar response leaves the list empty.
		for (JsonNode obj : data) {
			Year y = new Year();
			y.setIdentifier(stringFromJSON("ID", obj));
			y.setName(stringFromJSON("Anio", obj));
			
			years.add(y);
        }
		
		return true;
	}
}
