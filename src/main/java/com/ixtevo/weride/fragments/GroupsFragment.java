/*
 * Shows a pull-to-refresh list of groups. The list is either one handed in through setGroups
 * (search results) or the groups of a user, fetched with SyncHandlerSearchGroups. Resume,
 * pull-to-refresh and a finished delete or leave all call loadData, which starts the search
 * request. syncDone tells results apart by comparing the handler instance. For the user's own
 * groups it chains a suggested-groups request and merges those suggestions ahead of the held
 * loadedGroups, and loadGroups then fills the adapter. A long-press stores groupToDelete, which
 * the context menu and the confirmation dialogs read afterwards. Search results page in blocks of
 * 50 through the endless scroll delegate.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.EndlessScrollListener;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.GroupsAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.EndlessScrollListenerDelegate;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteGroup;
import com.ixtevo.weride.sync.SyncHandlerGetSuggestedGroups;
import com.ixtevo.weride.sync.SyncHandlerLeavingGroup;
import com.ixtevo.weride.sync.SyncHandlerSearchGroups;

import java.util.ArrayList;

public class GroupsFragment extends BaseFragment implements SyncHandlerDelegate, EndlessScrollListenerDelegate {

    /**
     * User whose groups are listed. Null stands for the signed-in user: loadData then sends that
     * user's ID, and the title reads as the user's own groups.
     */
    private User user = null;
    /**
     * Only set to true, in onResume, when the listed groups are the user's own. syncDone then
     * fetches suggestions before showing the list.
     */
    private boolean myGroups = false;

    private boolean showTitle = false;
    private TextView tvNoRecordsFound = null;

    private PullToRefreshListView listView = null;
    private GroupsAdapter adapter = null;
    private SyncHandlerSearchGroups handlerSearchGroups = null;
    private SyncHandlerGetSuggestedGroups handlerSuggestedGroups = null;
    /**
     * List supplied from outside. When it is non-null, the fragment shows it as it is, disables
     * pull-to-refresh and skips loading on resume, and an empty result shows the "no groups found"
     * text.
     */
    private ArrayList<Group> groups = null;
    /**
     * Result of the last non-paged search, held until the suggested-groups response arrives and
     * can be merged with it.
     */
    private ArrayList<Group> loadedGroups = null;
    /**
     * Read in onViewCreated to attach the endless scroll listener, so it must be set before the
     * view is created.
     */
    private Boolean isSearchResultsView = false;
    private View mLoadMoreResultsFooter;
    /**
     * Next page number for paged search. It starts at 1 because the first 50 rows are already
     * present, so index 1 gives offset 50 and index 2 gives offset 100. It goes up by one after
     * each successful page.
     */
    private int pageResultsIndex = 1;
    private SyncHandlerLeavingGroup handlerLeaveGroup = null;
    private SyncHandlerDeleteGroup handlerDelGroup = null;

    /**
     * Group picked by the last long-press. The context menu and the dialog callbacks read it, and
     * loadData clears it when rows are replaced.
     */
    private Group groupToDelete;

    /**
     * Spinner shown while a delete or leave request runs. Any call to syncDone cancels it.
     */
    private ProgressDialog progressDialog;

    //----->>>>>>>>>>> SEARCH PARAMETERS <<<<<<<<<<<<-------//
    private String searchGroupName = null;
    /**
     * These search fields are copied into the handler on every searchMoreResults call, so each
     * later page reuses the same criteria.
     */
    private String searchCityID = null;
    private String searchCountryID = null;
    /**
     * A value of 0 or less means no category filter; an empty string is sent instead.
     */
    private int searchCategoryID = 0;

    //----->>>>>>>>>>> USER <<<<<<<<<<<<-------//
    public User getUser() {
        return user;
    }
    public Boolean getIsSearchResultsView() {
        return isSearchResultsView;
    }
    public void setIsSearchResultsView(Boolean isSearchResultsView) {
        this.isSearchResultsView = isSearchResultsView;
    }
    public String getSearchGroupName() {
        return searchGroupName;
    }
    public void setSearchGroupName(String searchGroupName) {
        this.searchGroupName = searchGroupName;
    }

    public String getSearchCityID() {
        return searchCityID;
    }

    public void setSearchCityID(String mSearchCityID) {
        this.searchCityID = mSearchCityID;
    }

    public String getSearchCountryID() {
        return searchCountryID;
    }

    public void setSearchCountryID(String mSearchCountryID) {
        this.searchCountryID = mSearchCountryID;
    }

    public int getSearchCategoryID() {
        return searchCategoryID;
    }

    public void setSearchCategoryID(int mSearchCategoryID) {
        this.searchCategoryID = mSearchCategoryID;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }
    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public boolean isShowTitle() {
        return showTitle;
    }
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    //----->>>>>>>>>>> LIFECYCLE <<<<<<<<<<<<-------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadData uses this handler without a null check, so onCreate must run before any load.
        handlerSearchGroups = new SyncHandlerSearchGroups(getActivity(), this);
        // The adapter is kept when onCreate runs again on the same instance, so rows already
        // loaded survive.
        if (adapter == null) {
            adapter = new GroupsAdapter(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Setting objects
        RelativeLayout top_bar = (RelativeLayout) view.findViewById(R.id.top_bar);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvNoRecordsFound = (TextView) view.findViewById(R.id.tvNoRecordsFound);
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);

        // Only result lists page. Without this listener, searchMoreResults is never triggered.
        if (isSearchResultsView) {
            listView.setOnScrollListener(new EndlessScrollListener(this));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions include one header row before the adapter rows, so position 1
                // maps to adapter item 0. doItemClick rejects anything outside the adapter.
                doItemClick(position - 1);
            }
        });
        //----->>>>>>>>>>> CONTEXT MENU <<<<<<<<<<<<-------//
        registerForContextMenu(listView.getRefreshableView());
        // Long-press opens the context menu by hand below, and only when a real group row was hit.
        listView.getRefreshableView().setLongClickable(true);
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int pos, long id) {
                // The same one-row header offset as in the click listener. Only an index inside
                // the adapter selects a group; any other index clears the selection.
                int index = pos - 1;
                if (index >= 0 && index < adapter.getCount()) {
                    groupToDelete = adapter.getItem(index);
                } else {
                    groupToDelete = null;
                }
                if (groupToDelete != null)
                    getActivity().openContextMenu(listView.getRefreshableView());
                // Returning true consumes the long-press even when no menu is opened.
                return true;
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });


        if (showTitle) {
            // compareTo returning 0 means the shown user is the signed-in one, so the plain "my
            // groups" title is used.
            if (user == null || user.getUserID().compareTo(Globals.getUserID()) == 0) {
                tvTitle.setText(R.string.myGroups);
            } else {
                String strGrupoDe = getString(R.string.groupsGroupsOf);
                // Otherwise the title is the prefix text followed by the user's name in dark gray.
                tvTitle.setText(Globals.getSpannableColor(strGrupoDe, user.getUserName(), getResources().getColor(R.color.xdarkGray), 23));
            }
        } else {
            top_bar.setVisibility(View.GONE);
        }

        // A supplied list cannot be refreshed, because a refresh would replace it with the user's
        // groups.
        if (groups != null) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            loadGroups(groups);
        }
        // The banner is added only for users without a subscription.
        if(!UserManagerWeRide.getInstance().isUserSuscribed()) {
            LinearLayout lay = (LinearLayout) view.findViewById(R.id.mainContent);
            super.loadGoogleAdsBanner(lay, "ca-app-pub-0000000000000000/0000000000");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A supplied list is only redrawn, and the screen is tracked as search results.
        if (groups != null) {
            adapter.notifyDataSetChanged();

            WRAnalytics.trackScreenView("And_group-search-results-list");
        } else {
            loadData();
            // The user IDs are compared case-insensitively. Any other user's list counts as a
            // friend's groups.
            if (user != null && !user.getUserID().equalsIgnoreCase(UserManagerWeRide.getInstance().getUser_2().getUserID())) {
                WRAnalytics.trackScreenView("And_groups-of-friend");
            } else {
                WRAnalytics.trackScreenView("And_my-groups");
                // Set after loadData has started the request. syncDone reads it when the search
                // result comes back.
                myGroups = true;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item is added only for the group list, with group 1 and item 9, which
        // onContextItemSelected matches.
        if (v == listView.getRefreshableView())
            menu.add(1, 9, 0, R.string.groupProfileDeleteGroupOptionButtonTitle);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with other IDs return false so other handlers can take them.
        if (item.getGroupId() == 1) {
            switch (item.getItemId()) {
                case 9:   //delete or leave the group
                    // The selection is null when the press missed a row or a reload cleared it.
                    if (groupToDelete == null)
                        return true;
                    doGroupAbandonProcess();
                    return true;
            }
        }
        return false;
    }

    private void doGroupAbandonProcess() {
        // Three outcomes. An owner of a group with other members (say 3) must hand over admin on a
        // separate screen, and no request is sent here. An owner who is the only member deletes
        // the group. A non-owner leaves it.
        if (groupToDelete.getIsOwner()) {
            if (groupToDelete.getNumMembers() > 1) {
                Globals.showDialogWithTwoButtons(getActivity(), R.string.groupProfileDeleteGroupOptionButtonTitle, R.string.groupProfileGroupOwnerAbandonAlertMsg,
                                                    R.string.continuar, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChangeGroupAdminFragment fr = new ChangeGroupAdminFragment();
                                fr.setGroup(groupToDelete);
                                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr,
                                        "fragment-group-change-admin", true);
                            }
                        }, null);
            } else {
                Globals.showDialogWithTwoButtons(getActivity(), R.string.groupProfileDeleteGroupOptionButtonTitle, R.string.groupProfileDeleteGroupAlertMessage,
                                                    R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner is stored so syncDone can close it when the request
                                // ends.
                                progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
                                // The handler is kept in a field because syncDone recognizes the
                                // delete result by comparing instances.
                                handlerDelGroup = new SyncHandlerDeleteGroup(getActivity(), GroupsFragment.this);
                                handlerDelGroup.setGroupID(groupToDelete.getGroupID());
                                handlerDelGroup.start();
                            }
                        }, null);
            }
        } else {
            // The confirmation text carries a {GroupName} placeholder, which is replaced with the
            // selected group's name.
            Globals.showDialogWithTwoButtons(getActivity(), R.string.groupProfileAbandonGroupOptionButtonTitle,
                                                String.valueOf(getString(R.string.groupAbandonConfirmMessage)).replace("{GroupName}", groupToDelete.getGroupName()),
                                                R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
                                handlerLeaveGroup = new SyncHandlerLeavingGroup(getActivity(), GroupsFragment.this);
                                handlerLeaveGroup.setGroupID(groupToDelete.getGroupID());
                                handlerLeaveGroup.start();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        }
    }

    //----->>>>>>>>>>> DATA <<<<<<<<<<<<-------//
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Loads only when nothing was supplied, the adapter is empty and no refresh is running, so
        // a request already in flight is not started twice.
        if (groups == null && adapter.getCount() == 0 && !listView.isRefreshing()) {
            loadData();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Only an active refresh of the search request is cancelled. syncDone then sees
        // getCancelled and stays silent.
        if (listView.isRefreshing() && handlerSearchGroups != null) {
            handlerSearchGroups.cancel();
        }
        super.onPause();
    }

    @Override
    public void searchMoreResults() {
        //----->>>>>>>>>>> EXECUTE SEARCH REQUEST <<<<<<<<<<<<-------//
        if (adapter.getCount() >= 50) {
            if (handlerSearchGroups == null) {
                handlerSearchGroups = new SyncHandlerSearchGroups(getActivity(), this);
            }
            handlerSearchGroups.setLimit(50);
            // For example, when pageResultsIndex is 2 this asks for rows 100 to 149.
            handlerSearchGroups.setOffset(pageResultsIndex * 50);
            handlerSearchGroups.setSearch(searchGroupName);
            handlerSearchGroups.setCountryID(searchCountryID);
            handlerSearchGroups.setCityID(searchCityID);
            if (searchCategoryID > 0) {
                handlerSearchGroups.setCategoryID(String.valueOf(searchCategoryID));
            } else {
                handlerSearchGroups.setCategoryID("");
            }
            handlerSearchGroups.start();

            // The footer is inflated once and reused. syncDone removes it when the page succeeds
            // or fails.
            if (mLoadMoreResultsFooter == null) {
                mLoadMoreResultsFooter = getActivity().getLayoutInflater().inflate(R.layout.loading_more_results_footer_view, listView.getRefreshableView(), false);
            }
            listView.getRefreshableView().addFooterView(mLoadMoreResultsFooter);
        }
    }

    //----->>>>>>>>>>> DOWNLOAD DATA <<<<<<<<<<<<-------//
    private void loadData() {
        // Rows are about to be replaced, so an old selection could point at a stale group.
        groupToDelete = null;

        // With an empty adapter, a throwaway Group is added before setRefreshing(true) and removed
        // right after, so the list holds a row while the refreshing state is set.
        if (adapter.getCount() == 0) {
            adapter.add(new Group());
            listView.setRefreshing(true);
            adapter.clear();
        } else {
            listView.setRefreshing(true);
        }
        adapter.clear();

        //----->>>>>>>>>>> CALL REQUESTS <<<<<<<<<<<<-------//
        if (user != null) {
            handlerSearchGroups.setGroupUserID(user.getUserID());
        } else {
            handlerSearchGroups.setGroupUserID(UserManagerWeRide.getInstance().getUserID());
        }
        handlerSearchGroups.start();
    }

    private void loadSuggestedGroups() {
        handlerSuggestedGroups = new SyncHandlerGetSuggestedGroups(getActivity(), this);
        handlerSuggestedGroups.setUserID(UserManagerWeRide.getInstance().getUserID());

        // The country comes from the device locale. It is an empty string when the locale has no
        // country.
        String countryCode = getActivity().getResources().getConfiguration().locale.getCountry();
        handlerSuggestedGroups.setCountryCode(countryCode);
        handlerSuggestedGroups.start();
    }

    void doItemClick(int pos) {
        // Rejects header and footer positions, and any position past the adapter's rows.
        if (pos < 0 || pos >= adapter.getCount()) {
            return;
        }

        Group group = adapter.getItem(pos);
        GroupDetailsFragment frDetails = new GroupDetailsFragment();
        frDetails.setGroup(group);

        WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frDetails,
                                                        "fragment-group-details", true);



    }

    /**
     * Replaces every row. Null entries are skipped, and notifications are paused during the bulk
     * add so the list redraws once.
     */
    private void loadGroups(ArrayList<Group> arr) {
        adapter.clear();
        adapter.setNotifyOnChange(false);
        for (Group group : arr) {
            if (group != null) {
                adapter.add(group);
            }
        }
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();

        // The empty text depends on the source: a supplied search list shows "no groups found",
        // while loaded data shows that the user has no groups yet.
        if (adapter.getCount() == 0) {
            tvNoRecordsFound.setVisibility(View.VISIBLE);
            if (groups != null) {
                tvNoRecordsFound.setText(R.string.searchGroupsNoGroupsFound);
            } else {
                tvNoRecordsFound.setText(R.string.groupsYouDontHaveGroupsYet);
            }
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            tvNoRecordsFound.setVisibility(View.GONE);
        }

        // Ends the refresh indicator only if a refresh is running.
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // Results that arrive after the fragment is detached are dropped, because the views and
        // activity may no longer be usable.
        if (!isAdded())
            return;

        // Every finished request closes the spinner, including search requests that never showed
        // one.
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        if (success) {

            //----->>>>>>>>>>> INSERT DATA <<<<<<<<<<<<-------//
            if (handler == handlerSearchGroups) {
                // Paged search appends the new page to the rows already shown instead of replacing
                // them.
                if (isSearchResultsView) {
                    ArrayList<Group> newGroups = handlerSearchGroups.getGroups();
                    listView.getRefreshableView().removeFooterView(mLoadMoreResultsFooter);
                    adapter.addAll(newGroups);
                    adapter.notifyDataSetChanged();
                    pageResultsIndex++; //increment index to calculate the next page query offset
                } else {
                    // loadedGroups is kept so the suggested-groups callback can append it after the
                    // suggestions.
                    loadedGroups = handlerSearchGroups.getGroups();
                    // Own groups wait for suggestions, and that callback calls loadGroups with the
                    // merged list.
                    if (myGroups) {
                        loadSuggestedGroups();
                    } else {
                        loadGroups(loadedGroups);
                    }
                }
            } else if (handler == handlerSuggestedGroups) {
                ArrayList<Group> suggestedGroups = handlerSuggestedGroups.getGroups();
                ArrayList<Group> finalGroupsList = new ArrayList<>();

                // Suggestions go first, between a header entry and a separator entry that are
                // marked only by their group IDs, and the last suggestion is flagged. Two
                // suggestions and five own groups give nine rows: header, s1, s2 (flagged),
                // separator, then the five own groups.
                if (suggestedGroups.size() > 0) {
                    suggestedGroups.get(suggestedGroups.size() - 1).setIsLastSuggested(true);
                    Group groupHeader = new Group();
                    groupHeader.setGroupID("suggested_groups_header");
                    finalGroupsList.add(groupHeader);

                    finalGroupsList.addAll(suggestedGroups);

                    Group separator = new Group();
                    separator.setGroupID("separator");
                    finalGroupsList.add(separator);
                }

                // loadedGroups was set by the search result that started this suggestions request.
                finalGroupsList.addAll(loadedGroups);
                loadGroups(finalGroupsList);

            } else if (handler == handlerDelGroup || handler == handlerLeaveGroup) {
                // After a delete or leave succeeds, the whole list is reloaded from the server.
                loadData();
            }
        } else {
            // A cancelled request shows no error and leaves the list as it is.
            if (handler.getCancelled()) {
                return;
            }
            // A failed page removes its loading footer so the list does not keep showing it.
            if (isSearchResultsView && handler == handlerSearchGroups && mLoadMoreResultsFooter != null) {
                listView.getRefreshableView().removeFooterView(mLoadMoreResultsFooter);
            }
            listView.onRefreshComplete();
            // The handler's own message is shown when it is non-empty; otherwise a generic
            // connection error is shown.
            if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
            } else {
                Globals.showDialog(getActivity(),R.string.error, R.string.connectionErrorMsg);
            }
        }
    }

}
