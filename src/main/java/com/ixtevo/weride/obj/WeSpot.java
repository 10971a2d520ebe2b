/*
 * Holds a spot's active flag, its active count and the list of its users.
 */
package com.ixtevo.weride.obj;

import java.util.ArrayList;

public class WeSpot extends BaseObject {

    private boolean active = false;
    private int numActives = 0;
    private ArrayList<WeSpotUser> weSpotUsers = new ArrayList<>();

    // ----------------------------------------------------------------------------
    //region Getters, Setter
    // ----------------------------------------------------------------------------

    public boolean getActive(){
        return this.active;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    public int getNumActives(){
        return this.numActives;
    }

    /**
     * Stored as given; nothing here ties it to the size of the user list.
     */
    public void setNumActives(int numActives){
        this.numActives = numActives;
    }

    /**
     * Recreates the list if it is null, so callers always get a list they can add to. The count
     * method reports 0 instead and does not create one.
     */
    public ArrayList<WeSpotUser> GetWeSpotUsers(){
        if(weSpotUsers == null){
            weSpotUsers = new ArrayList<>();
        }
        return weSpotUsers;
    }

    public int GetWeSpotUsersCount(){
        return this.weSpotUsers == null? 0:this.weSpotUsers.size();
    }
    //endregion
}
