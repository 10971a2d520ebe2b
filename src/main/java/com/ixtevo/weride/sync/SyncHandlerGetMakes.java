/*
 * Downloads the list of motorcycle brands and adds no request fields of its own. Unlike the
 * authenticated handlers here, it extends SyncHandler directly. Each element of the reply array
 * becomes a Make, with its identifier taken from "Marca_Url" and its name from "Marca". The list
 * is emptied before each refill.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtevo.weride.obj.Make;

import java.util.ArrayList;

public class SyncHandlerGetMakes extends SyncHandler {
	private ArrayList<Make> makes = new ArrayList<Make>();
	
	public SyncHandlerGetMakes(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public ArrayList<Make> getMakes() {
		return makes;
	}

	@Override
	protected String getMethod() {
		return "/get_moto_brands";
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		makes.clear();
		
		for (JsonNode obj : data) {
			Make make = new Make();
			make.setIdentifier(stringFromJSON("Marca_Url", obj));
			make.setName(stringFromJSON("Marca", obj));
			makes.add(make);
		}
		return true;
	}
}
