/*
 * Runs a two-stage contact flow: first it lists contacts flagged as WeRide users so the user can
 * send them relation requests, then it switches the same list to contacts not using WeRide so they
 * can be invited. On view creation the adapter is filled from the contacts list set beforehand,
 * and a friends fetch starts whose result later filters the second stage. doInvitar picks the
 * request or invite handler by the importing flag. syncDone routes each handler's completion: a
 * successful request moves to the invite stage through goToInvite, and a successful invite leaves
 * the screen. A single progress dialog field is shared by all handlers and is cleared in syncDone
 * and onStop.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.ImportAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Contact;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetFriends;
import com.ixtevo.weride.sync.SyncHandlerInviteContacts;
import com.ixtevo.weride.sync.SyncHandlerRequestRelation;

import java.util.ArrayList;

public class ImportContactsFragment extends BaseFragment implements SyncHandlerDelegate {
    private TextView tvTitle = null;
    private TextView tvInfo = null;
    private Button btnInvitar = null;
    private TextView tvImportarContactosMasTarde = null;

    private SyncHandlerGetFriends handlerGetFriends = null;
    /**
     * Must be set before onViewCreated runs; if it is null or empty, the first stage shows an
     * empty list.
     */
    private ArrayList<Contact> contacts = null;
    private ImportAdapter adapter = null;
    private SyncHandlerRequestRelation handlerReqRel = null;
    private SyncHandlerInviteContacts handlerInvite = null;
    /**
     * True during the relation-request stage and false once goToInvite switches to invitations; it
     * selects the handler in doInvitar and what the later link does.
     */
    private boolean importing = true;
    private boolean fromSearchUsers = false;
    /**
     * When true, finishing pops the back stack instead of replacing the container with
     * MainFragment.
     */
    private boolean goBackWhenDone = false;
    /**
     * Stays empty until the get-friends sync succeeds, so isMyFriend only filters known friends
     * after that call has finished.
     */
    private ArrayList<User> myFriends = new ArrayList<>();

    /**
     * Holds whichever spinner is current; each new spinner overwrites the reference, and syncDone
     * and onStop dismiss it and set it to null.
     */
    private ProgressDialog progressDialog = null;

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public boolean getFromSearchUsers() {
        return fromSearchUsers;
    }

    public void setFromSearchUsers(boolean fromSearchUsers) {
        this.fromSearchUsers = fromSearchUsers;
    }

    public boolean isGoBackWhenDone() {
        return goBackWhenDone;
    }

    public void setGoBackWhenDone(boolean goBackWhenDone) {
        this.goBackWhenDone = goBackWhenDone;
    }

    //<editor-fold desc="Override Methods">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_contacts, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvInfo = (TextView) view.findViewById(R.id.tvInfoAdicional);
        ListView lstContactos = (ListView) view.findViewById(R.id.lstContactos);
        btnInvitar = (Button) view.findViewById(R.id.btnInvitar);
        tvImportarContactosMasTarde = (TextView) view.findViewById(R.id.tvImportarContactosMasTarde);

        // Coming from user search only changes the label; the click handler below decides the
        // behaviour.
        if (fromSearchUsers) {
            tvImportarContactosMasTarde.setText(R.string.importContactsSeeFriendsNotUsingWeRide);
        }

        tvImportarContactosMasTarde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In search mode the link advances to the invite stage while importing and leaves
                // only once that stage is reached; otherwise it skips both stages and goes
                // straight to MainFragment.
                if (fromSearchUsers) {
                    if (!importing) {
                        getFragmentManager().popBackStack();
                    } else {
                        goToInvite();
                    }
                } else {
                    WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
                }
            }
        });

        btnInvitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInvitar();
            }
        });

        adapter = new ImportAdapter(getActivity());
        // Automatic refresh is turned off so the adds below don't each redraw the list; one
        // notifyDataSetChanged follows once the adapter is attached.
        adapter.setNotifyOnChange(false);
        if (contacts != null && contacts.size() > 0) {
            for (Contact c : contacts) {
                // The first stage shows only contacts already using WeRide; the others are added
                // later by loadContactsNoWeRide.
                if (c.getIsWeRide()) {
                    adapter.add(c);
                }
            }
        }
        lstContactos.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        lstContactos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Contact c = adapter.getItem(position);
                // The checked flag lives on the Contact model, and only the clicked row's icon is
                // redrawn, without notifying the adapter.
                c.setIsChecked(!c.getIsChecked());
                TextView tvText = (TextView) view.findViewById(R.id.tvText);
                if (c.getIsChecked()) {
                    tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_checked, 0);
                } else {
                    tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_unchecked, 0);
                }
            }
        });

        handlerGetFriends = new SyncHandlerGetFriends(getActivity(), this);
        handlerGetFriends.start();

        // The friends fetch and spinner start together; syncDone cancels the spinner when the
        // fetch reports back.
        progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
    }

    @Override
    public void onResume() {
        super.onResume();

        WRAnalytics.trackScreenView("And_import-contacts");
    }

    @Override
    public void onStop() {
        // A non-null dialog marks an operation still showing progress; only the invite handler is
        // cancelled here, and the dialog is dismissed so it doesn't outlive the visible fragment.
        if (progressDialog != null) {
            if (handlerInvite != null) {
                handlerInvite.cancel();
            }
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }
    //</editor-fold>

    void loadContactsNoWeRide() {
        // Appends contacts that don't use WeRide, have at least one email, and are neither the
        // current user nor a known friend. It neither clears nor notifies the adapter; goToInvite
        // does both around this call.
        if (contacts != null) {
            for (Contact c : contacts) {
                if (!c.getIsWeRide() && c.getEmail().length() > 0 && !isMyFriend(c)) {
                    adapter.add(c);
                    // One list entry per email address
                    String[] emails = c.getEmail().split(",");
                    if (emails.length > 1) {
                        c.setEmail(emails[0]);
                        for (int i = 1; i < emails.length; i++) {
                            Contact c2 = new Contact();
                            c2.setEmail(emails[i]);
                            c2.setUserName(c.getUserName());
                            adapter.add(c2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if any of the contact's comma-separated emails exactly equals the current
     * user's mail or any friend's mail; the comparison is case-sensitive.
     */
    private boolean isMyFriend(Contact c) {
        User me = UserManagerWeRide.getInstance().getUser_2();
        for (String email : c.getEmail().split(",")) {
            if (me != null && email.equals(me.getMail()))
                return true;
            for (User u : myFriends) {
                if (u.getMail().equals(email))
                    return true;
            }
        }
        return false;
    }

    /**
     * Queries every contact's ID and display name, then runs two more queries per contact to
     * collect its email and phone rows into comma-separated strings.
     */
    public static ArrayList<Contact> loadContacts(Context ctx) {
        ArrayList<Contact> arr = new ArrayList<>();

        // Query contacts
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI // All contacts stored on the device
                , new String[]{ContactsContract.Contacts._ID
                , ContactsContract.Contacts.DISPLAY_NAME} //Get all the contats
                , null, null, null);

        // idx is increased only for kept contacts, so identifiers run 1, 2, 3 without gaps even
        // when contacts are skipped.
        try {
            // Loop over cursor
            int idx = 1;

            while (cursor.moveToNext()) {
                // Get contact details
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                // Get all email addresses for contact
                Cursor emails = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI
                        , null
                        , ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId
                        , null, null);
                String sEmails = "";
                Cursor phones;

                try {
                    // Process elements in cursor
                    while (emails.moveToNext()) {
                        if (sEmails.length() > 0) {
                            sEmails += ",";
                        }

                        sEmails += emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                } finally {
                    // Close cursor
                    emails.close();
                }

                phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                        , null
                        , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId
                        , null, null);
                String sPhones = "";
                try {
                    // Process elements in cursor
                    while (phones.moveToNext()) {
                        if (sPhones.length() > 0) {
                            sPhones += ",";
                        }

                        sPhones += phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    }
                } finally {
                    // Close cursor
                    phones.close();
                }
                // A contact with neither an email nor a phone is dropped and does not use up an
                // identifier.
                if (sEmails.length() > 0 || sPhones.length() > 0) {
                    Contact contact = new Contact();
                    contact.setID(contactId);
                    // Formats the counter as a decimal string, for example "3".
                    String contactIdentifier = String.format("%d", idx);
                    contact.setIdentifier(contactIdentifier);

                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contact.setUserName(displayName);

                    contact.setEmail(sEmails);

                    // The joined phone numbers are stored through setPhoneName.
                    contact.setPhoneName(sPhones);

                    // Add contact details to array
                    arr.add(contact);
                    idx++;
                }
            }
        } finally {
            // The outer cursor is closed even if one of the nested queries throws.
            cursor.close();
        }

        return arr;
    }

    /**
     * Gathers the checked rows into the handler that matches the current stage. A handler that
     * already exists is reused after its list is cleared, so an earlier selection doesn't carry
     * over. An empty selection shows an error and sends nothing.
     */
    private void doInvitar() {
        if (importing) {
            if (handlerReqRel == null) {
                handlerReqRel = new SyncHandlerRequestRelation(getActivity(), this);
            } else {
                handlerReqRel.getContacts().clear();
            }

            for (int i = 0; i < adapter.getCount(); i++) {
                Contact c = adapter.getItem(i);
                if (c.getIsChecked()) {
                    handlerReqRel.getContacts().add(c);
                }
            }

            if (handlerReqRel.getContacts().isEmpty()) {
                Globals.showDialog(getActivity(), R.string.error, R.string.youMustSelectAtLeastOneUserAlertMessage);
            } else {
                // The spinner stays until syncDone reports this handler's result.
                progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
                handlerReqRel.start();
            }
        } else {
            if (handlerInvite == null) {
                handlerInvite = new SyncHandlerInviteContacts(getActivity(), this);
            } else {
                handlerInvite.getContacts().clear();
            }

            for (int i = 0; i < adapter.getCount(); i++) {
                Contact c = adapter.getItem(i);
                if (c.getIsChecked()) {
                    handlerInvite.getContacts().add(c);
                }
            }

            if (handlerInvite.getContacts().isEmpty()) {
                Globals.showDialog(getActivity(), R.string.error, R.string.youMustSelectAtLeastOneUserAlertMessage);
            } else {
                // Same spinner pattern as the request branch; onStop cancels this invite handler
                // if the fragment stops while the spinner is showing.
                progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
                handlerInvite.start();
            }
        }
    }

    /**
     * Refills the adapter with non-WeRide contacts. If none qualify, it leaves the screen the same
     * way a finished invite does; otherwise it sets importing to false and relabels the title,
     * info, button and link for the invite stage.
     */
    private void goToInvite() {
        adapter.clear();
        loadContactsNoWeRide();
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            if (goBackWhenDone) {
                getFragmentManager().popBackStack();
            } else {
                WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
            }
        } else {
            importing = false;
            tvTitle.setText(R.string.inviteFriendsToGroupNavigationTitle);
            tvInfo.setText(R.string.importContactsInfoContactsThatDontUseWeRide);
            btnInvitar.setText(R.string.importContactsInvitarAmigosAWeRide);
            tvImportarContactosMasTarde.setText(R.string.importContactsInviteLaterButtonTitle);
        }
    }

    /**
     * Ignores results once the fragment is detached. Handlers are matched by identity against the
     * fields. On failure, a cancelled handler shows nothing; otherwise the server's message is
     * shown, or a generic connection error if there is none.
     */
    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        if (isAdded()) {
            if (progressDialog != null)
                progressDialog.cancel();
            if (success) {
                if (handler == handlerReqRel) {
                    Toast.makeText(getActivity(), R.string.importContactsApplicationsSent, Toast.LENGTH_SHORT).show();
                    goToInvite();
                } else if (handler == handlerInvite) {
                    Toast.makeText(getActivity(), R.string.importContactsInvitationsSent, Toast.LENGTH_SHORT).show();
                    if (goBackWhenDone) {
                        getFragmentManager().popBackStack();
                    } else {
                        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
                    }
                } else if (handler == handlerGetFriends) {
                    // Replaces the friends list. If goToInvite runs before this arrives, its
                    // filter only excludes the current user.
                    myFriends = handlerGetFriends.getUsers();
                }
            } else if (!handler.getCancelled()) {
                if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                    AndroidUtils.showDialogError(getActivity(), getString(R.string.error), handler.getErrorMessage(), getString(R.string.ok));
                } else {
                    Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                }
            }
            // Completed request and invite handlers are dropped so the next doInvitar builds a
            // fresh one; the friends handler reference is kept.
            if (handler == handlerReqRel)
                handlerReqRel = null;
            else if (handler == handlerInvite)
                handlerInvite = null;
            // The dialog was already cancelled above; dismissing it and setting it to null makes
            // onStop skip the invite cancellation afterwards.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
