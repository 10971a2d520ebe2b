/*
 * Asks /check_username whether a user name already exists, and also reads the server's Is_facebook
 * flag for it. setUsername supplies the name, and fillRequestParams sends it with
 * SyncHandlerAuth's UserID. processJSON stores both flags for the getters to read once the
 * delegate is told the call finished.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerCheckUsername extends SyncHandlerAuth {

   private boolean userNameAlreadyExists = false;
   /**
    * Null until setUsername is called; if left so, Jackson's put writes a JSON null for UserName.
    */
   private String userName = null;
   private boolean isFacebookAccount = false;

    public SyncHandlerCheckUsername(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    @Override
    protected String getMethod()
    {
        return "/check_username";
    }

    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data)
    {
        super.fillRequestParams(mapper, data);
        
        data.put("UserName", userName);
    }
    
    public void setUsername(String nick){
    	userName = nick;
    }
    
    
    public boolean getUserNameAlreadyExists()
    {
        return userNameAlreadyExists;
    }
    void setUserNameAlreadyExists(boolean bUserNameAlreadyExists)
    {
    	userNameAlreadyExists = bUserNameAlreadyExists;
    }

    public boolean isFacebookAccount() {
        return isFacebookAccount;
    }

    @Override
    protected boolean processJSON(JsonNode json) {

    	setUserNameAlreadyExists(booleanFromJSON("exists", json));
        isFacebookAccount = booleanFromJSON("Is_facebook", json);
    	return true;
    }

}
