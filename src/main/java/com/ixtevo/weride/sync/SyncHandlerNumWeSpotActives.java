/*
 * Reads the number of active WeSpots from the reply's NumActive field and keeps it for
 * getNumActives.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

public class SyncHandlerNumWeSpotActives extends SyncHandlerAuth {
	/**
	 * 0 until the first response is handled.
	 */
	private int numActives = 0;
	
	public SyncHandlerNumWeSpotActives(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public int getNumActives() {
		return numActives;
	}
	
	@Override
	protected String getMethod() {
		return "/num_wespot_active";
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Replaced on each response; the method always returns true.
		numActives = intFromJSON("NumActive", data);
		
		return true;
	}
}
