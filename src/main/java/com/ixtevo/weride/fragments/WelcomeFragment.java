/*
 * Shows the welcome screen, which offers to import device contacts or skip straight to
 * MainFragment. The import button disables itself, shows a spinner and runs importContacts, which
 * reads every contact that has an email or phone into contacts on a background thread.
 * onPostExecute calls showContacts, which hands that list to a SyncHandlerSearchUserContacts with
 * this fragment as delegate. syncDone keeps the contacts flagged getIsWeRide and opens
 * ImportContactsFragment with them, goes to MainFragment when none match, or shows an error.
 * onPause cancels a running search and drops the spinner, and syncDone re-enables the button.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.Contact;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerSearchUserContacts;

import java.util.ArrayList;

public class WelcomeFragment extends BaseFragment implements SyncHandlerDelegate {
	
	/**
	 * Also acts as the busy flag: disabled while an import runs and re-enabled at the end of
	 * syncDone.
	 */
	private Button btnImportarContactos;
	/**
	 * Non-null while an import or search is running; onPause acts only in that case.
	 */
	private ProgressDialog progessDialog;
	/**
	 * Set by showContacts and cleared after a successful result; syncDone compares incoming
	 * handlers against it.
	 */
	private SyncHandlerSearchUserContacts handlerSearchContacts;
	/**
	 * Written on the background thread in doInBackground and read on the UI thread by showContacts
	 * after the task finishes.
	 */
	private ArrayList<Contact> contacts;

	public WelcomeFragment() {
		btnImportarContactos = null;
		progessDialog = null;
		handlerSearchContacts = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Welcome-view"); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_welcome, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		btnImportarContactos = (Button) view.findViewById(R.id.btnImportarContactos);
				
		TextView tvImportarContactosMasTarde = (TextView) view.findViewById(R.id.tvImportarContactosMasTarde);
		tvImportarContactosMasTarde.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
				
			}
		});
		
		
		btnImportarContactos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Checking isEnabled makes repeated taps do nothing until syncDone enables the
				// button again.
				if (btnImportarContactos.isEnabled()){
					btnImportarContactos.setEnabled(false);

					progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.searching);
					importContacts importContactsAsync = new importContacts(getActivity());
					importContactsAsync.execute();
					
				}
				
			}
		});
	
		TextView tvImportarContactosMasTarde1 = (TextView) view.findViewById(R.id.tvImportarContactosMasTarde);
		// The same view as above, so this listener replaces the earlier one; both open
		// MainFragment.
		tvImportarContactosMasTarde1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
				
			}
		});
	}
	
	
		// Class with extends AsyncTask class
		class importContacts extends AsyncTask<Integer, Integer, Integer>{  
		    
		    private Activity ctx;
			
			public importContacts(Activity act){
				this.ctx = act;
			}
			

		     // This method is called to recive the progress updates from backgound task
		    @Override
		    protected void onProgressUpdate(Integer... progress){
		    }  
		    
		    // This method is called after the backgound task is finished or after background work done
		    @Override
		    protected void onPostExecute(Integer result){
		    	
		    	// The fragment may have been detached while the task ran, and showContacts needs
		    	// getActivity.
		    	if(!isAdded()) {
		    		return;
		    	}
		    	showContacts();
		    	
		    }
		    
			@Override
			protected Integer doInBackground(Integer... params) {
				// For each contact row, its emails and phone numbers are queried by contact ID and
				// joined with commas; only contacts with at least one of either are kept.
				ArrayList<Contact> arr = new ArrayList<Contact>();
				
				ContentResolver cr = ctx.getContentResolver();
				Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				        new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				        null,
				        null,
				        null);
				
				
				 try {
			            // Numbers kept contacts consecutively from 1: for rows A (no email or
			            // phone), B and C, B gets "1" and C gets "2".
			            int idx = 1;
					
			            while (cur.moveToNext()) {
			                String id = cur.getString( cur.getColumnIndex( ContactsContract.Contacts._ID ) );
			                
			                // Email Info
			                
			                ContentResolver cr2 = ctx.getContentResolver();
							Cursor cur2 = cr2.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id, null, null);
							
							ContentResolver cr3 = ctx.getContentResolver();
							Cursor cur3 = cr3.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
							
							String sEmails = "";
							try {
								while (cur2.moveToNext()) {
									if (sEmails.length() > 0) sEmails += ",";
									sEmails += cur2.getString(
										cur2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								}
							}
							finally {
								// Closing in finally frees the cursor even if reading a row
								// throws.
								cur2.close();
							}
							
							String sPhones = "";
							try {
								while (cur3.moveToNext()) {
									if (sPhones.length() > 0) sPhones += ",";
									sPhones += cur3.getString(
										cur3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								}
							}
							finally {
								cur3.close();
							}
					
							
							if (sEmails.length() > 0 || sPhones.length() > 0 ) {
								Contact contact = new Contact();
								contact.setID(id);
								contact.setIdentifier(String.format("%d", idx));
								
								String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
								contact.setUserName(name);
								contact.setEmail(sEmails);
								contact.setPhoneName(sPhones);
								
								arr.add(contact);
								
								++idx;
								
							}
			            }
				}  finally {
		            cur.close();
				}


				// The result code is always 1, and onPostExecute ignores it.
				contacts = arr;

				return 1;
			}		
		}


		private void showContacts(){
			
			// An empty list skips the server search and shows an alert whose button leads to
			// MainFragment.
			if(contacts.size() > 0){
				
				// Passing this as delegate routes the search result to syncDone.
				handlerSearchContacts = new SyncHandlerSearchUserContacts(getActivity(), this);
				for (Contact c : contacts){
					handlerSearchContacts.getContacts().add(c);
				}
				
				handlerSearchContacts.start();
				
				
			}else{
				Globals.showDialogWithButton(getActivity(), R.string.alert, R.string.noContactsFound, R.string.continuar, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
						
					}
				});
			}
		}
	
	
	@Override
	public void onPause() {
		// Acts only when an import is in progress; syncDone shows no error for a handler whose
		// getCancelled is true.
		if(progessDialog != null) {
			if(handlerSearchContacts != null) {
				handlerSearchContacts.cancel();
			}
			
			if(progessDialog != null) {
				progessDialog.dismiss();
			}
			
			progessDialog = null;
		}
		super.onPause();
	}

	@Override
	public void syncDone(boolean status, SyncHandler handler) {
		
		// The result can arrive after the fragment is detached, when getActivity and the dialogs
		// cannot be used.
		if(!isAdded()) {
			return;
		}
		
		if(progessDialog != null) {
			progessDialog.dismiss();
			progessDialog = null;
		}
		
		if (status == true) {

			// Compares by reference, so results from any other handler skip this branch.
			if(handler == handlerSearchContacts) {
				
				ArrayList<Contact> contacts = new ArrayList<Contact>();
				
				for(Contact c : handlerSearchContacts.getContacts()) {
					// Only contacts the search marked with getIsWeRide are passed on to
					// ImportContactsFragment.
					if(c.getIsWeRide()) {
						contacts.add(c);
					}
				}
				
				if(contacts.size() > 0) {

					ImportContactsFragment fr = new ImportContactsFragment();
					fr.setContacts(contacts);
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-import-contacts", false);
					
				} else {
					if(getActivity() != null) {
						Toast.makeText(getActivity(), R.string.noContactsFound, Toast.LENGTH_SHORT).show();
						WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
					}
				}
				handlerSearchContacts = null;
			}
		} else {
			// Shows the handler's own error text when it is non-empty, otherwise a generic
			// connection error.
			if(!handler.getCancelled()) {
				if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
					Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
				} else {
					Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}
		}
		// Runs for every result that passes the isAdded check, so a failed or cancelled import can
		// be retried.
		btnImportarContactos.setEnabled(true);
	}

	

}
