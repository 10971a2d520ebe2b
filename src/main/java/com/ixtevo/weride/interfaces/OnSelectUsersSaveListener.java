/*
 * Callback delivering the list of selected users when the selection is saved.
 */
package com.ixtevo.weride.interfaces;

import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public interface OnSelectUsersSaveListener {
    public void onSelectUsersSave(ArrayList<User> selectedFriends);
}
