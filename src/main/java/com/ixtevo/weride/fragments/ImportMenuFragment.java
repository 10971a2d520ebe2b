/*
 * Offers two actions: importing the device address book and inviting friends through a chosen
 * share app. An import tap disables the button, shows a spinner and runs importContacts, which
 * fills the contacts field in the background; showContacts then passes them to a
 * SyncHandlerSearchUserContacts, whose result arrives in syncDone, which closes the spinner,
 * re-enables the button and, on success, opens ImportContactsFragment. An invite tap fills msg and
 * titleMsg, lists apps that accept plain-text sends and routes the pick by package name. Facebook
 * and Twitter outcomes come back through the SocialNetworkListener callbacks.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.ShareIntentListAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.Contact;
import com.ixtevo.weride.obj.FacebookData;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerSearchUserContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

public class ImportMenuFragment extends BaseFragment
implements SyncHandlerDelegate, SocialNetworkListener
{
    private Button btnImport = null;
    private User user;
    /**
     * Built on each invite tap and only read afterwards by the send methods, so those methods rely
     * on the invite click having run first.
     */
    private String msg, titleMsg;
    /**
     * Non-null while an import search is showing its spinner; onPause uses this to decide whether
     * a running search must be cancelled.
     */
    private ProgressDialog progessDialog = null;
    /**
     * Kept so syncDone can tell its own search apart from other handlers, and so onPause can
     * cancel it; cleared once its result is handled.
     */
    private SyncHandlerSearchUserContacts handlerSearchContacts = null;
    /**
     * Written by importContacts on its background thread and read by showContacts only after
     * onPostExecute has run.
     */
    private ArrayList<Contact> contacts;

    /**
     * True once the menu screen view has been reported; onFragmentResume reports it again only
     * while this is false.
     */
    private boolean alreadyTracked = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // A newly built view has not been reported yet, so the next onFragmentResume is allowed to
        // track it.
        alreadyTracked = false;

        View view = inflater.inflate(R.layout.fragment_import_menu, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Setup options
        btnImport = (Button)view.findViewById(R.id.btnImport);
        Button btnInvite = (Button)view.findViewById(R.id.btnInvite);

        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled from here until the search ends, so a second
                // tap cannot start a parallel import while one is running.
                if (btnImport.isEnabled())
                {
                    btnImport.setEnabled(false);
                    progessDialog = Globals.showDialogWithSpinner(getActivity(),  R.string.searching);
                        // Import
                    new importContacts(getActivity()).execute();
                }
            }
        });

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserManagerWeRide userMg =  UserManagerWeRide.getInstance(getActivity());
                // The user is fetched on every tap, so the invite text always carries the current
                // user name.
                user = userMg.getUser_2();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                msg = getString(R.string.inviteFriendsMainMessage);
                // Each placeholder is replaced literally; for a template "Join {username}" and
                // user name "ann" the result is "Join ann".
                msg = msg.replace("{username}",user.getUserName());
                msg = msg.replace("{ASLink}",getString(R.string.weRideAppStoreLink));
                msg = msg.replace("{GPLink}",getString(R.string.weRideGooglePlayLink));

                titleMsg = getString(R.string.inviteFriendsMailTitle);
                titleMsg = titleMsg.replace("{username}",user.getUserName());

                sendIntent.setType("text/plain");

                PackageManager pm = getActivity().getPackageManager();
                // Only apps that accept a plain-text ACTION_SEND are listed; this intent is used
                // just for the query and is never started.
                final List<ResolveInfo> activities = pm.queryIntentActivities(sendIntent, 0);

                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(getString(R.string.shareOn));

                final ShareIntentListAdapter adapter = new ShareIntentListAdapter(getActivity(), R.layout.share_options_listview,
                        activities.toArray());

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo info = (ResolveInfo) adapter.getItem(which);
                        WRLog.e("name","name: " + info.activityInfo.packageName);
                        // Checks run in order, so a package name matching several words takes the
                        // first branch; for example "org.example.mailapp" contains "mail" and gets
                        // the subject line as well as the text.
                        if (info.activityInfo.packageName.contains("mail") || info.activityInfo.packageName.contains("gm")
                                || info.activityInfo.packageName.contains("outlook"))
                        {
                            sendMailInvite(info);
                        }
                        else if (info.activityInfo.packageName.contains("facebook"))
                        {
                            sendFacebookInvite();
                        }
                        else if (info.activityInfo.packageName.contains("twitter"))
                        {
                            sendTwitterInvite();
                        }
                        else
                        {
                            sendStandardInvite(info);
                        }
                    }
                });

                builder.create().show();

                // Resetting the flag lets the next onFragmentResume report the import menu screen
                // again after the invite screen view.
                WRAnalytics.trackScreenView("And_invite-friends");
                alreadyTracked = false;

            }
        });
    }

    public void onResume()
    {
        super.onResume();

        // Setting the flag first stops onFragmentResume from calling back in and tracking the same
        // screen twice.
        alreadyTracked = true;

        WRAnalytics.trackScreenView("And_Import-contacts-menu");
    }

    @Override
    public void onFragmentResume()
    {
        super.onFragmentResume();

        // onResume is called directly here so the screen view is reported when the fragment is
        // shown again without a platform resume.
        if (!alreadyTracked)
        {
            onResume();
        }
    }

    private void sendMailInvite(ResolveInfo info)
    {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        // Targeting the picked activity by package and class name skips a second chooser and sends
        // straight to the chosen app.
        emailIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, titleMsg);
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

        getActivity().startActivity(emailIntent);
        WRAnalytics.trackScreenView("And_Share-invite-mail");
    }

    private void sendStandardInvite(ResolveInfo info)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        getActivity().startActivity(intent);
        WRAnalytics.trackScreenView("And_Share-invite-standard");
    }

    private void sendTwitterInvite()
    {
        // Twitter gets its own message resource rather than msg, so the user name and store links
        // filled in on the invite tap are not part of it.
        WRSocialNetworkManager.getInstance().shareOnTwitter(getActivity(),String.format(getResources().getString(R.string.inviteFriendsMainMessageTwitter)),
                "http://www.share.example/assets/img/logo_w.jpg", null);
    }

    private void sendFacebookInvite()
    {
        WRSocialNetworkManager.getInstance().shareOnFacebook(getActivity(), msg, "http://www.share.example", "http://www.share.example/assets/img/logo_w.jpg", null, this);
    }

    void showContacts()
    {
        final Handler handler = new Handler();

        // The search starts 400 ms after the contacts are read; if the fragment was detached in
        // that time the run does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without this check getActivity() could be null when building the handler or the
                // toast.
                if (!isAdded())
                {
                    return;
                }
                // An empty list shows a toast and starts no search; the spinner closes and the
                // import button is enabled again.
                if (contacts.size() > 0)
                {
                    // The handler gets copies of the references into its own list; syncDone later
                    // reads that same list back from the handler.
                    handlerSearchContacts = new SyncHandlerSearchUserContacts(getActivity(), ImportMenuFragment.this);
                    for (Contact c : contacts)
                    {
                        handlerSearchContacts.getContacts().add(c);
                    }
                    handlerSearchContacts.start();

                }
                else
                {
                    Toast.makeText(getActivity(), R.string.noContactsFound, Toast.LENGTH_SHORT).show();
                    if (progessDialog != null) progessDialog.dismiss();
                    progessDialog = null;
                    btnImport.setEnabled(true);
                }
            }
        }, 400);
    }

    @Override
    public void onPause()
    {
        if (progessDialog != null)
        {
            if (handlerSearchContacts != null)
            {
                // The search is cancelled only while its spinner is up; syncDone checks
                // getCancelled() so no error dialog appears for this cancel.
                handlerSearchContacts.cancel();
            }
            progessDialog.dismiss();
            progessDialog = null;
        }

        super.onPause();
    }

    @Override
    public void onStop()
    {
        // onPause normally dismisses it first; this is a second guard so no dialog outlives the
        // stopped fragment.
        if (progessDialog != null)
        {
            progessDialog.dismiss();
            progessDialog = null;
        }
        super.onStop();
    }

    // SyncHandlerDelegate methods

    @Override
    public void syncDone(boolean success, SyncHandler handler)
    {
        // Results for a detached fragment are dropped, which also leaves btnImport disabled until
        // the view is built again.
        if (isAdded())
        {
            if (progessDialog != null)
            {
                progessDialog.dismiss();
                progessDialog = null;
            }

            if (success == true)
            {
                // Only the search this fragment started opens the results screen; the list passed
                // on is the handler's own, as filled during the search.
                if (handler == handlerSearchContacts)
                {
                    ImportContactsFragment fr = new ImportContactsFragment();
                    fr.setContacts(handlerSearchContacts.getContacts());
                    fr.setFromSearchUsers(true);
                    fr.setGoBackWhenDone(true);
                    WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-import-contacts", true);

                    alreadyTracked = false;
                }
            }
            else
            {
                // A cancelled handler shows nothing; otherwise the handler's own message is used
                // when non-empty, else a generic connection error.
                if (handler.getCancelled() == false)
                {
                    if (null != handler.getErrorMessage() && 0 < handler.getErrorMessage().length())
                    {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    }
                    else
                    {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }

            // The reference is cleared on success and on failure, so a later onPause has nothing
            // left to cancel.
            if (handler == handlerSearchContacts)
            {
                handlerSearchContacts = null;
            }

            btnImport.setEnabled(true);
        }
    }

    // SocialNetworkListener methods

    @Override
    public void onFacebookLogged(FacebookData data)
    {
        // Not used
    }

    @Override
    public void onFacebookLoggedError(RuntimeException exception)
    {
        // Not used
    }

    @Override
    public void onGetFacebookUserPages(List<FacebookData> arr)
    {
        // Not used
    }

    @Override
    public void onGetFacebookUserPagesError(RuntimeException exception)
    {
        // Not used
    }

    @Override
    public void onFacebookShareFinished()
    {
        WRAnalytics.trackScreenView("And_Share-invite-facebook");
        showSharedCorrectlyAlert();
    }

    @Override
    public void onFacebookShareFinishedError(RuntimeException exception)
    {
        // A CancellationException means the share was abandoned, so it ends silently without an
        // error dialog.
        if ((exception instanceof CancellationException) == false) {
            Globals.showDialog(getActivity(), R.string.error, R.string.postOnFacebookErrorMsg);
        }
    }

    @Override
    public void onTwitterLogged(String accessToken, String screenName)
    {
        // Not used
    }

    @Override
    public void onTwitterLoggedError(RuntimeException exception)
    {
        // Not used
    }

    @Override
    public void onTwitterShare()
    {
        WRAnalytics.trackScreenView("And_Share-invite-twitter");
        showSharedCorrectlyAlert();
    }

    @Override
    public void onTwitterShareError(RuntimeException exception)
    {
        if (!(exception instanceof CancellationException))
        {
            Globals.showDialog(getActivity(), R.string.alert, R.string.postOnTwitterErrorMsg);
        }
    }

    private void showSharedCorrectlyAlert()
    {
        Globals.showDialog(getActivity(), R.string.information, R.string.sharedCorrectly);
    }

    /**
     * Reads every device contact in doInBackground and hands control back to the main thread
     * through onPostExecute, which calls showContacts.
     */
    class importContacts extends AsyncTask<Integer,Integer,Integer> {
        private Activity ctx;
        public importContacts(Activity act)
        {
            ctx = act;
        }

        @Override
        protected void onProgressUpdate(Integer ... progress)
        {
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Done all of the contacts
            showContacts();
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            ArrayList<Contact> arr = new ArrayList<>();
            Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            try
            {
                // Identifiers are one-based and count only kept contacts, so they stay gapless
                // even when contacts are skipped.
                int idx = 1;
                Cursor emails;
                Cursor phones2;
                while (cursor.moveToNext())
                {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    // all emails for this id
                    emails = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                    // Every email of one contact is joined with commas; for values a and b the
                    // result is "a,b", and a contact with none gives "".
                    String sEmails = "";
                    try
                    {
                        while (emails.moveToNext())
                        {
                            if (sEmails.length() > 0)
                            {
                                sEmails += ",";
                            }
                            sEmails += emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                    }
                    finally
                    {
                        // Each per-contact cursor is closed in finally so an exception on one
                        // contact does not leave it open.
                        emails.close();
                    }

                    // all phone numbers for this id
                    phones2 = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    String sPhones = "";
                    try
                    {
                        while (phones2.moveToNext())
                        {
                            if (sPhones.length() > 0)
                            {
                                sPhones += ",";
                            }
                            sPhones += phones2.getString(phones2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                    }
                    finally
                    {
                        phones2.close();
                    }

                    // Contacts with neither an email nor a phone are skipped; for contacts A
                    // (nothing), B (one email) and C (one phone), B gets identifier "1" and C gets
                    // "2".
                    if (sEmails.length() > 0 || sPhones.length() > 0)
                    {
                        Contact contact = new Contact();
                        contact.setID(id);
                        contact.setIdentifier(String.format("%d", idx));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        contact.setUserName(name);
                        contact.setEmail(sEmails);
                        // The comma-joined phone numbers are stored with setPhoneName.
                        contact.setPhoneName(sPhones);
                        arr.add(contact);
                        idx++;
                    }
                }
            } finally
            {
                cursor.close();
            }

            // The field is replaced as a whole here, so showContacts sees either the old list or
            // the fully built one.
            contacts = arr;

            return 1;
        }
    }
}
