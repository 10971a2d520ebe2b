/*
 * Sends the caller's contacts to "/get_contacts_list" as objects holding ContactID, Mail and
 * Telephone, with "Type" fixed to "2", then marks the contacts that the reply matches. The same
 * list serves as both input and output. The caller fills it through getContacts before the
 * request, and processJSON updates the matching entries in place. Contacts the reply does not
 * mention are left unchanged.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Contact;

import java.util.ArrayList;

public class SyncHandlerSearchUserContacts extends SyncHandlerAuth {

    private ArrayList<Contact> contacts;

    public SyncHandlerSearchUserContacts(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);

        contacts = new ArrayList<>();
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    @Override
    protected String getMethod()
    {
        return "/get_contacts_list";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);

        // "Type" is sent as the string "2", not the number 2.
        root.put("Type", "2");

        ArrayNode arr = mapper.createArrayNode();
        for (Contact con : contacts)
        {
            ObjectNode obj = mapper.createObjectNode();
            obj.put("ContactID", con.getIdentifier());
            obj.put("Mail", con.getEmail());
            obj.put("Telephone", con.getPhoneName());
            arr.add(obj);
        }
        root.set("Contacts", arr);
    }

    @Override
    protected boolean processJSON(JsonNode jsonRoot)
    {
        // Each reply entry is matched by its ContactID against getIdentifier with a linear scan.
        // The break stops at the first match, so a later contact with the same identifier is not
        // updated. Example: an entry with ContactID "7" fills the first local contact whose
        // identifier is "7" with the reply's IDs, user name, picture and mail, and sets isWeRide
        // to true. An entry with no match is ignored.
        for (JsonNode obj : jsonRoot)
        {
            String email = this.stringFromJSON("Mail",obj);
            String crmID = this.stringFromJSON("ContactID",obj);

            for (Contact con : this.contacts)
            {
                if (con.getIdentifier().equals(crmID)) {
                    con.setID(this.stringFromJSON("ID",obj));
                    con.setUserID(this.stringFromJSON("UserID",obj));
                    con.setUserName(this.stringFromJSON("Username",obj));
                    con.setImageURL(this.stringFromJSON("Picture",obj));
                    con.setEmail(email);
                    con.setIsWeRide(true);
                    break;
                }
            }
        }

        return true;
    }
}
