/*
 * Lets the user pick users from a pull-to-refresh list and hands the picks to a listener when Save
 * is tapped. The list comes from one of three sources: the friends list, friends not yet in a
 * given group, or a name search. onResume and pull-to-refresh call loadData, which clears the
 * adapter and starts the matching sync handler. That handler reports back through syncDone, which
 * fills the list via loadUsers and clears the handler field. Row taps toggle each user's checked
 * flag and its membership in newUsers, which is never cleared, so checks survive reloads.
 */
package com.ixtevo.weride.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.adapters.FriendsAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectUsersSaveListener;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetFriends;
import com.ixtevo.weride.sync.SyncHandlerSearchUser;
import com.ixtevo.weride.sync.SyncHandlerSearchUserForEdit;

import java.util.ArrayList;

/**
 * Fragment to create users selector activity (ask for friends, group members etc..).
 */
public class SelectUsersFragment extends BaseFragment implements SyncHandlerDelegate {

    // Controls
    private EditText etSearch = null;
    private TextView tvNoRecordsFound = null;
    private PullToRefreshListView listView = null;

    // Adapter used to display users.
    private FriendsAdapter adapter = null;

    // This handler is used to load friends.
    private SyncHandlerGetFriends handlerGetFriends = null;

    // This handler is used to search users.
    private SyncHandlerSearchUser handlerSearch = null;

    // This is used to get group friends not in current group yet.
    private SyncHandlerSearchUserForEdit handlerSearchUserForEdit = null;

    // Listener used to notify activity that user is done selecting users.
    private OnSelectUsersSaveListener listener = null;

    // Optional list of already selected users.
    private ArrayList<User> currUsers = null;

    // List with newly selected users.
    private ArrayList<User> newUsers = new ArrayList<User>();

    // Modifiable activity title.
    private String title = "";

    // Define this if you are selecting for a limited amount.
    private int maxUsers = 0; // 0 = not limited.

    // By default, this fragment will first load friends unless a search is made.
    private boolean loadFriends = true;

    // Send value here so that only groups friends who are not in group yet will be displayed.
    private String onlyFriendsForGroupID = "";

    // Set to true, if you want to show users that are already selected.
    private boolean showCurrent = false;

    // Hide the search field.
    private boolean hideSearch = false;

    // Modifiable save button text.
    private int saveTextResId = 0; // 0 = Default.

    // Listener for selection of users
    public void setOnVauleSelectedListener(OnSelectUsersSaveListener listener) {
        // Only one listener is held; a later call replaces it, and with null doSave does nothing.
        this.listener = listener;
    }

    //region Public fields

    // Get current selected list of users.
    public ArrayList<User> getCurrUsers() {
        // Returns the stored reference itself, which doItemClick may shrink when showCurrent is
        // true.
        return currUsers;
    }

    // Set current selected list of users.
    public void setCurrUsers(ArrayList<User> currUsers) {
        // Kept by reference; loadUsers uses it to skip or pre-check users, and doItemClick counts
        // its size toward maxUsers.
        this.currUsers = currUsers;
    }

    // Get new selected list of users.
    @SuppressWarnings("WeakerAccess")
    public ArrayList<User> getNewUsers() {
        // newUsers is created with the fragment and never reassigned, so this never returns null.
        return newUsers;
    }

    // Get modifiable activity title.
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Get select limit
    public int getMaxUsers() {
        return maxUsers;
    }

    // Set select limit
    public void setMaxUsers(int maxUsers) {
        // Checked only when a row is tapped, against newUsers plus currUsers; zero or negative
        // means unlimited.
        this.maxUsers = maxUsers;
    }

    // Get whether or not current selected users will be shown (and checked).
    public boolean isShowCurrent() {
        return showCurrent;
    }

    // Set whether or not current selected users will be shown (and checked).
    public void setShowCurrent(boolean showCurrent) {
        // When false, users found in currUsers are dropped from loaded results; when true they
        // appear checked, and unchecking one also removes it from currUsers.
        this.showCurrent = showCurrent;
    }

    @SuppressWarnings("unused")
    public boolean getHideSearch() {
        return hideSearch;
    }

    /**
     * Read only in onViewCreated, so it must be set before the view is built.
     */
    public void setHideSearch(boolean hideSearch) {
        this.hideSearch = hideSearch;
    }

    public int getSaveTextResId() {
        return saveTextResId;
    }

    public void setSaveTextResId(int saveTextResId) {
        // Only positive values are applied, so 0 keeps the layout's button text.
        this.saveTextResId = saveTextResId;
    }

    public String getOnlyFriendsForGroupID() {
        return onlyFriendsForGroupID;
    }

    public void setOnlyFriendsForGroupID(String onlyFriendsForGroupID) {
        // A non-empty ID makes friend loading use the group search handler in only-friends mode;
        // it is ignored once a search has set loadFriends to false.
        this.onlyFriendsForGroupID = onlyFriendsForGroupID;
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check keeps an existing adapter, and the users it holds, if onCreate runs again
        // on the same instance.
        if (adapter == null) {
            adapter = new FriendsAdapter(getActivity(), true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_users, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        etSearch = view.findViewById(R.id.etSearch);
        tvNoRecordsFound =  view.findViewById(R.id.tvNoRecordsFound);
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        Button btnSave = view.findViewById(R.id.btnSave);

        // With auto-notify off, clear in loadData and each add in loadUsers do not redraw;
        // loadUsers redraws once with notifyDataSetChanged.
        adapter.setNotifyOnChange(false); // Don't notify on changes.

        if (hideSearch) {
            etSearch.setVisibility(View.GONE);
        }

        if (saveTextResId > 0) {
            btnSave.setText(saveTextResId);
        }

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Any non-empty text is searched, including text that is only spaces.
                    if (etSearch.getText().toString().length() == 0) {
                        Globals.showDialog(getActivity(), R.string.error, R.string.enterTextToSearchErrorMessage);
                    } else {
                        // loadFriends is never set back to true, so later refreshes and resumes
                        // repeat the search instead of loading friends.
                        loadFriends = false;
                        loadData();
                    }
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });

        // List view item click listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the header gives -1, which doItemClick rejects.
                doItemClick(position - 1, view); // -1 because of listview header.
            }
        });

        // List view pull to refresh listener.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        // An empty title keeps the layout's own title text.
        if (title.length() > 0) {
            tvTitle.setText(title);
        }

        // Set on key listener to catch back button.
        view.setFocusableInTouchMode(true);
        // The root view must hold focus to receive key events, so the back key reaches the
        // listener below.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                WRLog.i("Select Users Fragment", "keyCode: " + keyCode);
                boolean handled = false;

                // Key down only, so that it would not get triggered twice.
                if (keyCode == KeyEvent.KEYCODE_BACK &&  event.getAction() == KeyEvent.ACTION_DOWN) {

                    // With unsaved picks, the user confirms: "no" just closes the dialog, "yes"
                    // lets the activity go back.
                    if (newUsers.size() > 0) {
                        Globals.showDialogWithTwoButtons(getActivity(), R.string.alert, R.string.groupsNonSentInvitationsAlertMessage, R.string.no, R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getActivity().onBackPressed();
                            }
                        });
                    } else {
                        getActivity().onBackPressed();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        WRAnalytics.trackScreenView("And_Select-users");
        // Runs on every resume, rebuilding the list from scratch while newUsers keeps earlier
        // checks.
        loadData();
    }

    @Override
    public void onPause() {

        // Handlers are cancelled only while a load is in progress. Their fields are nulled, so if
        // a cancelled handler still calls syncDone, it matches no field and its users are not
        // loaded.
        if (listView.isRefreshing()) {
            if (handlerGetFriends != null) {
                handlerGetFriends.cancel();
                handlerGetFriends = null;
            }
            if (handlerSearch != null) {
                handlerSearch.cancel();
                handlerSearch = null;
            }
            if (handlerSearchUserForEdit != null) {
                handlerSearchUserForEdit.cancel();
                handlerSearchUserForEdit = null;
            }
        }

        super.onPause();
    }

    private void loadData() {

        // Shows the refresh spinner; syncDone hides it with onRefreshComplete.
        listView.setRefreshing(true);
        adapter.clear();
        if (etSearch.isFocused()) {
            etSearch.clearFocus();
            AndroidUtils.hideKeyboard(getActivity(), etSearch);
        }

        if (loadFriends) {

            if (onlyFriendsForGroupID.length() > 0) {
                // Built lazily; syncDone nulls the field after each load, so the next load usually
                // builds a fresh handler.
                if (handlerSearchUserForEdit == null) {
                    handlerSearchUserForEdit = new SyncHandlerSearchUserForEdit(getActivity(), this);
                }
                handlerSearchUserForEdit.setGroupID(onlyFriendsForGroupID);
                handlerSearchUserForEdit.setOnlyFriends(true);
                handlerSearchUserForEdit.start();
            } else {
                if (handlerGetFriends == null) {
                    handlerGetFriends = new SyncHandlerGetFriends(getActivity(), this);
                }
                handlerGetFriends.start();
            }

        } else {
            if (handlerSearch == null) {
                handlerSearch = new SyncHandlerSearchUser(getActivity(), this);
            }
            // The query is read when the load starts, so edits typed afterwards do not affect this
            // load.
            handlerSearch.setUserName(etSearch.getText().toString());
            handlerSearch.start();
        }
    }

    void doItemClick(int pos, View v) {

        // Guards against the header row (-1) and positions past the end of the adapter.
        if (pos < 0 || pos >= adapter.getCount()) {
            return; // Invalid item pos.
        }

        User user = adapter.getItem(pos);
        // A null currUsers counts as zero toward the limit.
        int currCnt = currUsers != null ? currUsers.size() : 0;

        // Unchecking is always allowed; checking needs no limit or room left. Example: maxUsers 3,
        // one current user and two new ones gives 2 + 1 < 3, which is false, so the limit dialog
        // shows.
        if (user.getChecked() || (maxUsers <= 0 || newUsers.size() + currCnt < maxUsers)) {

            user.setChecked(!user.getChecked());
            ImageView ivCheck = v.findViewById(R.id.ivCheck);

            if (user.getChecked()) {
                newUsers.add(user);
                ivCheck.setImageResource(R.drawable.check_checked);
            } else {
                newUsers.remove(user);
                // Dropping the user from currUsers frees its slot toward maxUsers and makes the
                // next reload show it unchecked.
                if (showCurrent && Globals.isUserInArray(currUsers, user.getUserID())) {
                    Globals.removeUserInArray(currUsers, user.getUserID());
                }
                ivCheck.setImageResource(R.drawable.check_unchecked);
            }
        } else {
            Globals.showDialog(getActivity(), R.string.error, R.string.maxUserLimitReachedErrorMessage);
        }
    }

    private void doSave() {
        if (listener != null) {
            // Only newly picked users are passed, as the live list rather than a copy.
            listener.onSelectUsersSave(newUsers);
        }
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // Results arriving after the fragment is detached are ignored, including the spinner
        // reset.
        if (isAdded()) {

            if (success) {

                // Handlers are matched by identity to find which field produced the result.
                if (handler == handlerGetFriends) {
                    loadUsers(handlerGetFriends.getUsers());
                } else if (handler == handlerSearch) {
                    loadUsers(handlerSearch.getUsers());
                } else if (handler == handlerSearchUserForEdit) {
                    loadUsers(handlerSearchUserForEdit.getUsers());
                }

            } else {
                // Cancelled loads show no dialog; otherwise the handler's own message is shown, or
                // a generic connection error if it has none.
                if (!handler.getCancelled()) {
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }

            // Nulling the finished handler makes the next loadData create a new one.
            if (handler == handlerGetFriends) {
                handlerGetFriends = null;
            } else if (handler == handlerSearch) {
                handlerSearch = null;
            } else if (handler == handlerSearchUserForEdit) {
                handlerSearchUserForEdit = null;
            }
            listView.onRefreshComplete();
        }
    }

    private void loadUsers(ArrayList<User> arr) {

        // arr must be non-null; the for-each loop would throw on null.
        for (User user : arr) {

            boolean isCurrent = Globals.isUserInArray(currUsers, user.getUserID());

            // With showCurrent false, a result that is already in currUsers is left out of the
            // list entirely.
            if (!showCurrent && isCurrent) {
                continue; // Skip. Should be in current array.
            }

            // Current users (when shown) and newly selected users are checked.
            user.setChecked(isCurrent || Globals.isUserInArray(newUsers, user.getUserID()));

            adapter.add(user);
        }
        // This is the single redraw for the whole batch, since auto-notify is off.
        adapter.notifyDataSetChanged();

        // No results hides the list and shows the no-users message; any later non-empty load
        // reverses this.
        if (adapter.getCount() == 0) {
            tvNoRecordsFound.setVisibility(View.VISIBLE);
            tvNoRecordsFound.setText(R.string.noUsersFound);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            tvNoRecordsFound.setVisibility(View.GONE);
        }
    }
}
