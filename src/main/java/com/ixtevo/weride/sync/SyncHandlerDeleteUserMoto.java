/*
 * Sends an authenticated request that deletes one of the user's motorcycles. The body carries the
 * parent's parameters plus only the ID of the Moto held here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Moto;

public class SyncHandlerDeleteUserMoto extends SyncHandlerAuth {
	
	/**
	 * Starts as an empty Moto, so building the request never reads a null reference when setMoto
	 * was not called; callers must also pass a non-null value.
	 */
	private Moto moto = new Moto();
	
	public SyncHandlerDeleteUserMoto(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public Moto getMoto() { return moto; }
	public void setMoto(Moto moto) { this.moto = moto; }
	
	@Override
	protected String getMethod() {
		return "/del_user_moto";
	}

    @Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("MotoID", moto.getID());
	}
}
