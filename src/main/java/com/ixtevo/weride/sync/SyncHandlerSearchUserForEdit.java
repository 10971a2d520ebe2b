/*
 * Queries "/get_users_to_group_add" with a search text, a group ID and an only-friends flag, then
 * rebuilds the users list from the reply. Each entry becomes a User with only its IDs, user name,
 * picture, country and moto fields filled, and setDataDownloaded is not called on it. The caller
 * sets the filters and reads getUsers after the reply is processed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerSearchUserForEdit extends SyncHandlerAuth {

    private String search;
    private String groupID;
    private boolean onlyFriends;
    /**
     * The same list object is kept for the handler's lifetime, so a reference taken from getUsers
     * sees each new result.
     */
    private ArrayList<User> users;

    public SyncHandlerSearchUserForEdit(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        // Every filter starts with a defined value, empty strings and false, so a filter that was
        // never set is still sent.
        search = "";
        groupID = "";
        onlyFriends = false;
        users = new ArrayList<>();
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public boolean getOnlyFriends() {
        return onlyFriends;
    }

    public void setOnlyFriends(boolean onlyFriends) {
        this.onlyFriends = onlyFriends;
    }

    @Override
    protected String getMethod()
    {
        return "/get_users_to_group_add";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);
        root.put("Search", search);
        root.put("GroupID", groupID);
        // The flag is written through setParamBool instead of a plain put, like the other boolean
        // parameters in these requests.
        this.setParamBool("OnlyFriends", onlyFriends, root);
    }

    @Override
    protected boolean processJSON(JsonNode jsonRoot)
    {
        // Cleared first, so only this reply's users remain; an empty reply leaves the list empty.
        users.clear();

        for (JsonNode obj : jsonRoot)
        {
            User user = new User();
            user.setID(this.stringFromJSON("ID",obj));
            user.setUserID(this.stringFromJSON("UserID",obj));
            user.setUserName(this.stringFromJSON("Username",obj));
            user.setPictureURL(this.stringFromJSON("Picture",obj));
            user.setCountry(this.stringFromJSON("CountryName",obj));
            user.setMotoDesc(this.stringFromJSON("Moto",obj));
            user.setHasMoto(this.booleanFromJSON("HasMoto", obj));

            users.add(user);
        }

        return true;
    }
}
