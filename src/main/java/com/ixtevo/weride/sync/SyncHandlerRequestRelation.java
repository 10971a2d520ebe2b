/*
 * Sends an "/add_relations" request listing the IDs of the contacts the caller has placed in the
 * list from getContacts; no reply is parsed here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Contact;

import java.util.ArrayList;

public class SyncHandlerRequestRelation extends SyncHandlerAuth {

    /**
     * The caller fills this list through getContacts; the handler never clears it.
     */
    private ArrayList<Contact> contacts;

    public SyncHandlerRequestRelation(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);

        contacts = new ArrayList<>();
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    @Override
    protected String getMethod()
    {
        return "/add_relations";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);

        // Each contact adds its ID in list order, so two contacts give a two-element "ToUsersID"
        // array, and an empty list still sends an empty array.
        ArrayNode arr = mapper.createArrayNode();
        for (Contact con : contacts)
        {
            arr.add(con.getID());
        }
        root.set("ToUsersID", arr);
    }
}
