/*
 * Sends an invitation request for the contacts placed in the list from getContacts. Only each
 * contact's email is sent, as a JSON array under Contacts. No response fields are parsed here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Contact;

import java.util.ArrayList;

public class SyncHandlerInviteContacts extends SyncHandlerAuth {
	/**
	 * Has no setter; callers add to the list returned by getContacts before the request is built.
	 */
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	
	public SyncHandlerInviteContacts(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}
	
	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	@Override
	protected String getMethod() {
		return "/invite";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		ArrayNode arr = mapper.createArrayNode();
		
		// An empty list still sends Contacts, as an empty array; contacts keep their list order.
		for (Contact contact : contacts) {
			arr.add(contact.getEmail());
		}
		
		data.set("Contacts", arr);
	}
}
