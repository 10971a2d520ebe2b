/*
 * Shows a list of users from one source, chosen by which field is set before the view is created.
 * The source is a preset users list, the members of group, the users who like route, or the
 * friends of user, falling back to the current user when user is unset. A preset list is shown
 * as-is with pull-to-refresh turned off. The other sources load through one sync handler each, and
 * syncDone puts the result in the adapter and drops that handler, so the next load builds a fresh
 * one. In search-results mode, an EndlessScrollListener calls searchMoreResults to append pages of
 * 50 users, counted by pageResultsIndex. Tapping a row opens the user's details, which can call
 * RefreshData back.
 */
package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.ixtevo.weride.adapters.FriendsAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.EndlessScrollListenerDelegate;
import com.ixtevo.weride.interfaces.LoadDataInterface;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetFriends;
import com.ixtevo.weride.sync.SyncHandlerGetRouteLikeUsers;
import com.ixtevo.weride.sync.SyncHandlerMemebersOfGroup;
import com.ixtevo.weride.sync.SyncHandlerSearchUser;

import java.util.ArrayList;

public class FriendsFragment extends BaseFragment implements SyncHandlerDelegate, LoadDataInterface, EndlessScrollListenerDelegate {
	
	
	private TextView tvNoRecordsFound = null;
	private PullToRefreshListView listView = null;
	private FriendsAdapter adapter = null;
	private SyncHandlerGetFriends handlerGetFriends = null;
	private SyncHandlerMemebersOfGroup handlerGroupMembers = null;
	private SyncHandlerGetRouteLikeUsers handlerRouteLikeUsers = null;
	private SyncHandlerSearchUser handlerSearchUser = null;
	/**
	 * When non-null, these rows are shown directly and onResume makes no request.
	 */
	private ArrayList<User> users = null;
	/**
	 * Whose friends are listed. onCreate also uses it, through isAppUser, to configure the
	 * adapter, so it must be set before the fragment is created.
	 */
	private User user = null;
	private Group group = null;
	private Route route = null;
	private boolean showTitle = false;
	
	private View mLoadMoreResultsFooter;
	private MainFriendsFragment mainFriendsFr;
	/**
	 * Read only in onViewCreated, so it must be set before the view exists for endless scrolling
	 * to be attached.
	 */
	private Boolean isSearchResultsView = false;
	/**
	 * Counts the 50-user pages already shown; it starts at 1, so the first extra request asks for
	 * offset 50.
	 */
	private int pageResultsIndex = 1;
	private String searchUserName = null;
	private String searchFirstName = null;
	private String searchCityName = null;
	private String searchCountryID = null;
	private String searchProvinceID = null;
	private String searchMakeID = null;
	private String searchModelID = null;
	
	public MainFriendsFragment getMainFriendsFr() {
		return mainFriendsFr;
	}

	public void setMainFriendsFr(MainFriendsFragment mainFriendsFr) {
		this.mainFriendsFr = mainFriendsFr;
	}

	public Boolean getIsSearchResultsView() {
		return isSearchResultsView;
	}

	public void setIsSearchResultsView(Boolean isSearchResultsView) {
		this.isSearchResultsView = isSearchResultsView;
	}

	public int getPageResultsIndex() {
		return pageResultsIndex;
	}

	public void setPageResultsIndex(int pageResultsIndex) {
		this.pageResultsIndex = pageResultsIndex;
	}

	public void setSearchUserName(String searchUserName) {
		this.searchUserName = searchUserName;
	}

	public void setSearchFirstName(String searchFirstName) {
		this.searchFirstName = searchFirstName;
	}

	public void setSearchCityName(String searchCityName) {
		this.searchCityName = searchCityName;
	}

	public void setSearchCountryID(String searchCountryID) {
		this.searchCountryID = searchCountryID;
	}

	public void setSearchProvinceID(String searchProvinceID) {
		this.searchProvinceID = searchProvinceID;
	}

	public void setSearchMakeID(String searchMakeID) {
		this.searchMakeID = searchMakeID;
	}

	public void setSearchModelID(String searchModelID) {
		this.searchModelID = searchModelID;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ArrayList<User> getUsers() {
		return users;
	}
	
	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}
	
	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public Group getGroup() {
		return group;
	}
	
	public void setGroup(Group group) {
		this.group = group;
	}
	
	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (adapter == null) {
			// isAppUser is evaluated once here, so changing user afterwards does not reconfigure
			// the adapter.
			adapter = new FriendsAdapter(getActivity(), false, true, isAppUser());
		}
		
		// Created eagerly; loadData recreates it after syncDone or onPause has set it to null.
		handlerGetFriends = new SyncHandlerGetFriends(getActivity(), this);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_friends, container, false);		
		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		RelativeLayout top_bar = (RelativeLayout) view.findViewById(R.id.top_bar);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvNoRecordsFound = (TextView) view.findViewById(R.id.tvNoRecordsFound);		
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        
        if (isSearchResultsView){
        	listView.setOnScrollListener(new EndlessScrollListener(this));
        }
        
		listView.setAdapter(adapter);
		// The "no records" text shows whenever the adapter is empty, and loadUsers picks its
		// wording.
		listView.setEmptyView(tvNoRecordsFound);
		
		//OnItemClick listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// ListView includes a header view, so we will reduce one item.
				doItemClick(position-1);
			}
		});
		
		//OnRefresh listener.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});

		
		if (showTitle) {
			// compareTo != 0 means user is someone other than the signed-in user; the signed-in
			// user falls through to the group, route or "My friends" titles.
			if (user != null && user.getUserID().compareTo(Globals.getUserID()) != 0) {
				//Friends of userX.
				tvTitle.setText(Globals.getSpannableColor(getString(R.string.usersListFriendsOfNavigationTitle), user.getUserName(), getResources().getColor(R.color.xdarkGray), 23));
			} else if (group != null) {
				//Group members.
				tvTitle.setText(Globals.getSpannableColor(getString(R.string.usersListMembersOfNavigationTitle), group.getGroupName(), getResources().getColor(R.color.xdarkGray), 23));
			} else if (route != null) {	
				//Users that like route.
				tvTitle.setText(Globals.getSpannableColor(getString(R.string.heLikes), route.getRouteName(), getResources().getColor(R.color.xdarkGray), 23));
			} else {
				//"My friends" on current user's friends list.                    	
				tvTitle.setText(R.string.myFriends);
			}
		} else {
			//Hide the top bar when no title is shown.
			top_bar.setVisibility(View.GONE);
		}

		// A preset list turns off pull-to-refresh and fills the adapter at once.
		if (users != null) {
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			loadUsers(users);
		}
		
		// Users without a subscription get an ad banner inside the main content layout.
		if (!UserManagerWeRide.getInstance().isUserSuscribed()) {
			LinearLayout mainContent = (LinearLayout) view.findViewById(R.id.mainContent);
			
			// Load Google Ads.
			super.loadGoogleAdsBanner(mainContent, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The screen name follows the title's priority, with an extra case for a preset
		// search-results list.
		if ( user != null && user.getUserID().compareTo(Globals.getUserID()) != 0) {
			WRAnalytics.trackScreenView("And_friends-list-of-friend");
		} else if (group != null) {
			WRAnalytics.trackScreenView("And_group-members-list");
		}  else if (route != null) {
			WRAnalytics.trackScreenView("And_Users-that-like-route");
		}  else if (users != null) {
			WRAnalytics.trackScreenView("And_friends-search-results-list");
		} else {
			WRAnalytics.trackScreenView("And_My-friends");
		}
		
		// A load runs only for a source that needs fetching and only while the list is empty;
		// otherwise the kept rows are redrawn.
		if (users == null && adapter.getCount() == 0) {
			loadData();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// While a refresh runs, the three load handlers are cancelled and dropped, but the search
		// handler is left alone. With the fields now null, a late callback from one of them
		// matches no branch in syncDone.
		if (listView.isRefreshing()) {
			if (handlerGetFriends != null) {
				handlerGetFriends.cancel();
				handlerGetFriends = null;
			}
			
			if (handlerGroupMembers != null) {
				handlerGroupMembers.cancel();
				handlerGroupMembers = null;
			}
			
			if (handlerRouteLikeUsers != null) {
				handlerRouteLikeUsers.cancel();
				handlerRouteLikeUsers = null;
			}
		}
		
		super.onPause();
	}
	
	
	@Override
	public void searchMoreResults() {
		// Further pages are requested only when at least one full page of 50 is shown. Example:
		// pageResultsIndex 1 gives offset 50; after that page succeeds the index becomes 2, so the
		// next request uses offset 100.
		if(adapter.getCount() >= 50) {

			if (handlerSearchUser == null) {
				handlerSearchUser = new SyncHandlerSearchUser(getActivity(), this);
			}
			
			handlerSearchUser.setLimit(50);
			handlerSearchUser.setOffset(pageResultsIndex*50);
			// Every filter is set again on each call, so each page is fetched with the same
			// criteria as the first.
			handlerSearchUser.setUserName(searchUserName);
			handlerSearchUser.setFirstName(searchFirstName);
			handlerSearchUser.setCityName(searchCityName);
			handlerSearchUser.setCountryID(searchCountryID);
			handlerSearchUser.setProvinceID(searchProvinceID);
			handlerSearchUser.setMakeID(searchMakeID);
			handlerSearchUser.setModelID(searchModelID);
			handlerSearchUser.start();
			
			// The footer is inflated once and reused. syncDone removes it when the request
			// ends.
			if(mLoadMoreResultsFooter == null)
				mLoadMoreResultsFooter = getActivity().getLayoutInflater().inflate(R.layout.loading_more_results_footer_view, listView.getRefreshableView(), false);
			// A loading footer is added per request, and syncDone removes it.
			listView.getRefreshableView().addFooterView(mLoadMoreResultsFooter);
		}
	}
	
	
	private boolean isAppUser() {
		boolean isAppUser = true;
		// With no user set the list is the current user's own, so the result stays true. Otherwise
		// it is true only when the app user is known and both IDs match, ignoring case.
		if (user != null) {
			User appUser = UserManagerWeRide.getInstance().getUser_2();
			
			if (appUser == null || !appUser.getID().equalsIgnoreCase(user.getID())) {
				isAppUser = false;
			}
		}
		
		return isAppUser;
	}
	
	
	// *******************************************************************************
	// Load data.
	// *******************************************************************************
	private void loadData() {
		// group wins over route, which wins over friends; the users list is not consulted here.
		if (group != null) {
			
			//Group members.
			if(handlerGroupMembers == null)
				handlerGroupMembers = new SyncHandlerMemebersOfGroup(getActivity(), this);
			
			handlerGroupMembers.setGroupID(group.getGroupID());
			handlerGroupMembers.start();
			
		} else if (route != null) {
			
			//Users that like route.
			if(handlerRouteLikeUsers == null)
				handlerRouteLikeUsers = new SyncHandlerGetRouteLikeUsers(getActivity(), this);
			
			handlerRouteLikeUsers.setRouteID(route.getID());
			handlerRouteLikeUsers.start();
			
		} else {
			
			//Friends list.
			if(handlerGetFriends == null)
				handlerGetFriends = new SyncHandlerGetFriends(getActivity(), this);
					
			// On an empty list, a placeholder User is added before setRefreshing(true) and cleared
			// right after. So the list holds one row at the moment refreshing starts and is empty
			// again before the result arrives. Only this branch turns the refresh indicator on.
			if (adapter.getCount() == 0) {
				adapter.add(new User());	
				listView.setRefreshing(true);
				adapter.clear();
			} else {
				listView.setRefreshing(true);
			}
			
			// Without user, no friend ID is set on the handler here.
			if (user != null) {
				handlerGetFriends.setUserFriendID(user.getUserID());
			}
			
			handlerGetFriends.start();
		}
	}
	
	
	void doItemClick(int pos) {
		// pos is header-adjusted, so the header yields -1 and is ignored.
		if (pos >= 0 && pos < adapter.getCount()) {			
			User user = adapter.getItem(pos);

			UserDetailsFragment frDetails = new UserDetailsFragment();
			frDetails.setUser(user);
			// Lets the details screen call RefreshData to reload this list.
			frDetails.setListenerLoadData(this);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frDetails, "fragment-user-details", true);
		}
	}

	
	/**
	 * Replaces all rows with arr in one redraw. When arr is empty, the message depends on the
	 * source: members for a group, users for a preset list, otherwise friends.
	 */
	private void loadUsers(ArrayList<User> arr) {	
		adapter.clear();
		adapter.setNotifyOnChange(false);
		for (User user : arr) {
			adapter.add(user);
		}
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		
		if (adapter.getCount() == 0) {
			if (group != null) {
				tvNoRecordsFound.setText(R.string.usersListNoMembersFound);
			} else if (users != null) {
				tvNoRecordsFound.setText(R.string.usersListNoUsersFound);
			} else {
				tvNoRecordsFound.setText(R.string.usersListNoFriendsFound);
			}
		}
	}
	
	@Override
	public void RefreshData() {
		loadData();
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Each load handler is set to null after use, so loadData builds a new one next time.
		if (success) {
			if (handler == handlerGetFriends) {
				loadUsers(handlerGetFriends.getUsers());
				handlerGetFriends = null;
			} else if (handler == handlerGroupMembers) {
				loadUsers(handlerGroupMembers.getUsers());
				handlerGroupMembers = null;
			} else if (handler == handlerRouteLikeUsers) {
				loadUsers(handlerRouteLikeUsers.getUsers());
				handlerRouteLikeUsers = null;
			}
			
			// Search results are appended rather than replacing rows. pageResultsIndex advances
			// only on success, so a failed page is asked for again with the same offset on the
			// next scroll.
			if (handler == handlerSearchUser) {
				ArrayList<User> newusers = handlerSearchUser.getUsers();
				
				adapter.addAll(newusers);
				adapter.notifyDataSetChanged();
				pageResultsIndex ++;
			}
		}
		else if(handler.getCancelled() == false){
			if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0){
				Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
			}
			else{
				Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
			}
		}
		
		// The footer is removed on success and failure alike, so it never outlives its request.
		if (handler == handlerSearchUser) {
			listView.getRefreshableView().removeFooterView(mLoadMoreResultsFooter);
		}
		
		// Runs for every result, ending the refresh indicator even when no handler field matched.
		listView.onRefreshComplete();
	}
}
